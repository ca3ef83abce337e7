package com.valvoza.email.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valvoza.email.R;
import com.valvoza.emailcommon.report.context.BaseFragment;

/**
 * Shows the page of its "url" argument in a WebView (the view custom_web_view of the layout),
 * following the page's links inside.
 */
public abstract class CustomWebViewFragment extends BaseFragment {

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custom_web_view_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = UiUtilities.getView(view, R.id.custom_web_view);
        mWebView.setWebViewClient(new CustomWebClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else if (getArguments() != null) {
            mWebView.loadUrl(getArguments().getString("url"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    /**
     * @return true when the page went back in its own history
     */
    public boolean goBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    public String getUrl() {
        return getArguments() == null ? null : getArguments().getString("url");
    }
}
