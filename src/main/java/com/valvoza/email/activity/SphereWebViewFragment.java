/*
 * Shows a recommendation's page in a web view, adds menu actions to like, dislike, share or
 * discover, and fills a banner with a different recommendation. newInstance stores the click URL
 * and the recommendation id in the arguments. onAttach obtains the SphereManager, and onCreate
 * then uses it to look the recommendation up again by that id, so these lifecycle steps must keep
 * their order. Like and dislike toggle interest, log the action and redraw the menu icons from the
 * recommendation's three-state interest value. Discover clicks and banner item clicks go to a
 * Callback that defaults to a no-op.
 */
package com.valvoza.email.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvoza.email.R;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.outbrain.SphereManager;
import com.valvoza.emailcommon.outbrain.model.Recommendation;

/**
 * This class extends the CustomWebViewFragment class by adding Like / Unlike, Share and Discover buttons
 */
public class SphereWebViewFragment extends CustomWebViewFragment implements RecommendationsBannerHelper.IRecommendationBannerCallback {

    private static final String RECOMMENDATION_ID_KEY = "SphereWebViewFragment.Recommnedation";
    /**
     * No-op Callback, so mCallback can be called without null checks before or after
     * setCallback(null).
     */
    public final Callback EMPTY_CALLBACK = new Callback() {
        @Override
        public void onOutbrainDiscoverClickedInWebView() {
        }

        @Override
        public void onOutbrainItemClickInWebView(Recommendation clickedRecommendation) {
        }
    };


    public interface Callback {
        public void onOutbrainDiscoverClickedInWebView();

        public void onOutbrainItemClickInWebView(Recommendation clickedRecommendation);

    }

    /**
     * Null when the fragment had no arguments or the id lookup failed; every like, dislike and
     * share action checks it first.
     */
    private Recommendation mRecommendation;

    private MenuItem mLikeMenuItem;
    private MenuItem mUnLikeMenuItem;

    private static final int LIKE_ICON = R.drawable.sphere_like_button_unselected;
    private static final int LIKE_HIGHLIGHTED_ICON = R.drawable.sphere_like_button_selected;

    private static final int UNLIKE_ICON = R.drawable.sphere_unlike_button_unselected;
    private static final int UNLIKE_HIGHLIGHTED_ICON = R.drawable.sphere_unlike_button_selected;
    private FrameLayout mAdsBannerHolder;
    private SphereManager mSphereManager;
    private Callback mCallback = EMPTY_CALLBACK;


    /**
     * A null recommendation yields a fragment with no arguments, so onCreate leaves
     * mRecommendation null and like, dislike and share do nothing.
     */
    public static final SphereWebViewFragment newInstance(Recommendation recommendation) {
        SphereWebViewFragment fargment = new SphereWebViewFragment();

        if(recommendation == null)
            return fargment;

        Bundle args = new Bundle();
        args.putString("url", recommendation.getClickUrl());
        // Only the id is stored, not the object; onCreate re-fetches the recommendation from
        // SphereManager.
        args.putString(RECOMMENDATION_ID_KEY, recommendation.getId());
        fargment.setArguments(args);

        return fargment;

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu items are cached here and are reused by initSphereLikeUnlikeButtons when an
        // item is selected later.
        mLikeMenuItem = menu.findItem(R.id.web_view_like);
        mUnLikeMenuItem = menu.findItem(R.id.web_view_dislike);

        if(mRecommendation != null)
        {
            Boolean isInterested = mRecommendation.isInterested();

            initSphereLikeUnlikeButtons(isInterested);
        }

    }

    /**
     * Maps the three-state interest to icons: null highlights neither, true highlights only like,
     * false highlights only unlike. For example, Boolean.FALSE sets LIKE_ICON and
     * UNLIKE_HIGHLIGHTED_ICON. It requires onPrepareOptionsMenu to have set both menu items first.
     */
    private void initSphereLikeUnlikeButtons(Boolean isInterested) {

        if(isInterested == null){
            mLikeMenuItem.setIcon(LIKE_ICON);
            mUnLikeMenuItem.setIcon(UNLIKE_ICON);
        }
        else if(isInterested){
            mLikeMenuItem.setIcon(LIKE_HIGHLIGHTED_ICON);
            mUnLikeMenuItem.setIcon(UNLIKE_ICON);
        }
        else {
            mLikeMenuItem.setIcon(LIKE_ICON);
            mUnLikeMenuItem.setIcon(UNLIKE_HIGHLIGHTED_ICON);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case R.id.web_view_discover:
                mCallback.onOutbrainDiscoverClickedInWebView();
                break;

            case R.id.web_view_like:
                if(mRecommendation != null){
                    interestedInRecommendationAction();
                    // The icons are read again from the recommendation after the toggle, so they
                    // show its updated interest rather than assuming a flip.
                    initSphereLikeUnlikeButtons(mRecommendation.isInterested());
                }
                break;
            case R.id.web_view_dislike:
                if(mRecommendation != null){
                    notInterestedInRecommendationAction();
                    initSphereLikeUnlikeButtons(mRecommendation.isInterested());
                }
                break;
            case R.id.web_view_share:
                if(mRecommendation != null){
                    shareAction();
                }
                break;
        }

        // Every case, handled or not, still reaches the superclass handler, and its return value
        // is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    private void interestedInRecommendationAction() {
        // The helper's boolean decides the logged label: true logs "like" and false logs "unlike".
        boolean isValueSet = SphereBackViewActionsHelper.toggleInterestedInRecommendation(mSphereManager, mRecommendation);

        String actionType = isValueSet ? "like" : "unlike";
        logEvent("sphere", "sphere_web_view_recommendation_ACT", actionType);
    }

    private void notInterestedInRecommendationAction() {
        // true logs "dislike" and false logs "undislike".
        boolean isValueSet = SphereBackViewActionsHelper.toggleUnInterestedInRecommendation(mSphereManager, mRecommendation);

        String actionType = isValueSet ? "dislike" : "undislike";
        logEvent("sphere", "sphere_web_view_recommendation_ACT", actionType);
    }


    private void shareAction() {
        logEvent("sphere", "sphere_web_view_recommendation_ACT", "share_clicked");
        mSphereManager.shareRecommendation(mRecommendation.getId());

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreate in the fragment lifecycle, so mSphereManager is ready for the id
        // lookup there.
        mSphereManager = SphereManager.getInstance(this.getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if(args != null) {
            String id = args.getString(RECOMMENDATION_ID_KEY);
            mRecommendation = mSphereManager.getRecommendationById(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sphere_web_view_fragment, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdsBannerHolder = (FrameLayout) UiUtilities.getView(view, R.id.ads_holder);
        // Because a root is passed, inflate attaches the layout to mAdsBannerHolder and returns
        // that root, so adsView and the id set below refer to the holder.
        View adsView = LayoutInflater.from(getActivity()).inflate(R.layout.recommendation_conversation_list_item, mAdsBannerHolder);

        adsView.setId(R.id.ads_container_view);
        Recommendation bestRecommendation = mSphereManager.getBestRecommendation(SphereManager.BestRecommendationType.SphereWebView);
        // Avoid showing the currently opened recommendation in the banner
        if(bestRecommendation != null && mRecommendation != null && TextUtils.equals(bestRecommendation.getId(), mRecommendation.getId())){
            // Refreshes and re-reads only once. If the current recommendation has id "a" and the
            // best one is also "a", a new best one is fetched, and that result is bound even if it
            // is null or still "a".
            mSphereManager.refreshBestRecommendation(SphereManager.BestRecommendationType.SphereWebView);
            bestRecommendation = mSphereManager.getBestRecommendation(SphereManager.BestRecommendationType.SphereWebView);
        }
        RecommendationsBannerHelper.bindRecommendationsBannerInWebView(getActivity(), adsView, bestRecommendation,
                this);

    }

    @Override
    public void onResume() {
        // While the preference reports a first run, each resume starts the tutorial and sets the
        // default interested sites before the superclass resumes.
        boolean first = Preferences.getPreferences(getActivity().getApplicationContext()).isOutBrainFirstTime();
        if(first)
        {
            ContainerFragmentActivity.startContainerFragmentActivity(getActivity(), ContainerFragmentActivity.FIRST_TUTORIAL);
            SphereManager.getInstance(getActivity()).setDefaultInterestedSites();
        }
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with uninstallFragment in onDestroyView, so installation spans from activity
        // creation to view destruction.
        UiUtilities.installFragment(this);
    }

    @Override
    public void onDestroyView() {
        UiUtilities.uninstallFragment(this);
        super.onDestroyView();
    }

    public void setCallback(Callback callback) {
        // Null is replaced by EMPTY_CALLBACK so that mCallback is never null.
        if(callback == null)
            callback = EMPTY_CALLBACK;

        mCallback = callback;
    }

    @Override
    public void onOutbrainDiscoverClicked(Recommendation clickedRecommendation) {
        //No need to handle it here
    }

    @Override
    public void onOutbrainItemClick(Recommendation clickedRecommendation) {
        // The host is notified before the open event is logged, and the log label depends on
        // isPromoted.
        mCallback.onOutbrainItemClickInWebView(clickedRecommendation);
        logRecommendationOpenEvent(clickedRecommendation);
    }

    private void logRecommendationOpenEvent(Recommendation clickedRecommendation) {
        String promotedReportStr = clickedRecommendation.isPromoted()? "promoted" : "non_promoted";
        logEvent("sphere", "sphere_view_recommendation_open_ACT", promotedReportStr);
    }

    @Override
    public String getBaseReportId() {
        // Fixed screen identifier returned to the superclass for reporting.
        return "sphere_document_SCR";

    }

}
