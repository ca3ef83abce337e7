package com.valvoza.email.activity.view;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.report.context.BaseV4Fragment;

/** First page inside the {@link AddMoreAccountsDialog} - contains text only */
public class AddMoreAccountsFirstFragment extends BaseV4Fragment {

	private static final String TEXT_KEY = "add_more_accounts_text";
	private static final String FONT_KEY = "add_more_accounts_font";

	private String mText;
	private int mFontSize;

	public static AddMoreAccountsFirstFragment newInstance(String text, int fontSize) {
		AddMoreAccountsFirstFragment f = new AddMoreAccountsFirstFragment();
		Bundle args = new Bundle();
		args.putString(TEXT_KEY, text);
		args.putInt(FONT_KEY, fontSize);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mText = args.getString(TEXT_KEY);
			mFontSize = args.getInt(FONT_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_more_account_first, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView bodyView = (TextView) UiUtilities.getView(view, R.id.body);
		bodyView.setText(mText);
		if (mFontSize > 0) {
			bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
		}
	}

	@Override
	public String getBaseReportId() {
		return "add_more_accounts_dialog_page1_SCR";
	}
}
