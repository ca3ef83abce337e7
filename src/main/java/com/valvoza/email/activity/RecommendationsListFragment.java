/*
 * Shows cached recommendations as a swipeable list under a row of category tabs, with data from
 * the shared SphereManager instance. onViewCreated builds the tabs, list, footer and adapter;
 * onActivityCreated then restores or picks the selected category, registers the cache listener and
 * fills tabs and list from the cache, asking the manager to load whatever is missing. Cache-update
 * callbacks run on the main thread and only swap in data for the selected category. Swiping a row
 * inflates a back view on demand: a right swipe shows like, dislike, share and close buttons, and
 * a dismiss hides the item. Tapping the footer requests more items and shows progress until a
 * matching cache update arrives.
 */
package com.valvoza.email.activity;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fortysevendeg.android.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.valvoza.email.Email;
import com.valvoza.email.R;
import com.valvoza.emailcommon.Logging;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.outbrain.SphereManager;
import com.valvoza.emailcommon.outbrain.model.Category;
import com.valvoza.emailcommon.outbrain.model.Recommendation;
import com.valvoza.emailcommon.report.ReportConstants;
import com.valvoza.emailcommon.report.context.BaseListFragment;
import com.valvoza.emailcommon.utility.Utility;
import com.valvoza.ui.slidingtabs.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the listener for tabs, swipes, adapter votes and cache updates through the listener
 * fields below, all of which share the fragment's state.
 */
public class RecommendationsListFragment extends BaseListFragment {

    public static final RecommendationsListFragment newInstance() {
        RecommendationsListFragment fragment = new RecommendationsListFragment();
        return fragment;
    }

    private static final String SELECTED_TAB_INDEX_KEY = "SelectedTabIndex";
    private View mFooterView;
    /**
     * Id of the category whose list is shown; it is saved across recreation, and written back to
     * the manager as the last shown category when a tab is picked.
     */
    private String mSelectedCategoryId;
    /**
     * While true, footer taps are ignored, so only one load-more request is outstanding; it is
     * cleared by a cache update for the selected category or by a tab change.
     */
    private boolean mIsLoadMoreInProgress;
    private View mLoadMoreView;
    private ProgressBar mLoadMoreProgress;
    /**
     * Starts as a no-op so item taps do nothing until the host calls setCallback; the null check
     * where it is used covers setCallback(null).
     */
    private Callback mCallback = new EmptyCallback();
    private SlidingTabLayout mSlidingTabs;
    private SwipeListView mListView;
    private int mTabTextColor;
    private int mSelectedTabTextColor;
    private int mSelectedTabIndicatorColor;

    /**
     * One final instance, so every register and unregister call refers to the same listener
     * object.
     */
    private final SphereManager.CacheUpdatedCallback OUTBRAIN_LISTENER = new SphereManager.CacheUpdatedCallback() {

        @Override
        public void onCategoriesCacheUpdated() {

            //This partiticular callback can be called from a background thread, so in order to
            //minimize the risk a bit, we post here on the UI an action
            final Runnable runable = new Runnable() {
                public void run() {
                    initTabsData();
                }
            };

            // Posted even when already on the main thread, so the tab rebuild always runs after
            // the current call returns.
            Utility.getMainThreadHandler().post(runable);
        }

        @Override
        public void onRecommendationsCacheUpdated(final String categoryId) {
            // This callback can be called on the UI thread or from a background thread,
            // so the update always runs on the UI thread
            final Runnable runable = new Runnable() {
                public void run() {
                    // When we receive this notification we check if we should update the list
                    // if the category is different then the currently displayed list, then
                    // there is no need to update the list.
                    if( categoryId == null ) { // refresh the currently selected category
                        // A null id means a general refresh: the selected list is redrawn, but the
                        // load-more state is kept and no list-seen report is sent.
                        swapData(mSphereManager.getUnhiddenRecommendations (mSelectedCategoryId));
                    } else if( categoryId.equals(mSelectedCategoryId) ) {
                        swapData(mSphereManager.getUnhiddenRecommendations(categoryId));
                        // Only an update for the shown category reports the list as seen and ends
                        // a pending load-more; updates for other categories, such as a prefetch of
                        // "all", leave the list untouched.
                        mSphereManager.reportListSeen(categoryId);
                        setLoadMoreState(false);
                    }
                }
            };
            // Runs inline on the main thread so the list updates without waiting a loop turn; from
            // any other thread it is posted to the main handler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runable.run();
            } else {
                Utility.getMainThreadHandler().post(runable);
            }
        }

		@Override
		public void onSiteCacheUpdated() {
			
		}
    };

    /**
     * Passed to the adapter in onViewCreated; each like or unlike logs an event with the matching
     * numeric action type, then forwards the topic id or site name to the manager.
     */
    public RecommendationsListAdapter.Callback ADAPTER_CALBACK = new RecommendationsListAdapter.Callback() {

        @Override
        public void onTopicLiked(String topicId) {
            logEvent("sphere", "sphere_view_topic_like_toggle_ACT", ReportConstants.SPHERE_ACTION_TYPE_LIKE_NUMERIC);
            mSphereManager.likeTopic(topicId);
        }

        @Override
        public void onTopicUnLiked(String topicId) {
            logEvent("sphere", "sphere_view_topic_like_toggle_ACT", ReportConstants.SPHERE_ACTION_TYPE_UNLIKE_NUMERIC);
            mSphereManager.unlikeTopic(topicId);
        }

        @Override
        public void onSiteLiked(String siteName) {
            logEvent("sphere", "sphere_view_site_like_toggle_ACT", siteName ,ReportConstants.SPHERE_ACTION_TYPE_LIKE_NUMERIC);
            mSphereManager.likeSite(siteName);
        }

        @Override
        public void onSiteUnLiked(String siteName) {
            logEvent("sphere", "sphere_view_site_like_toggle_ACT", siteName, ReportConstants.SPHERE_ACTION_TYPE_UNLIKE_NUMERIC);
            mSphereManager.unlikeSite(siteName);
        }
    };

    /**
     * Shows the pressed button's content description as a short toast; nothing is shown when no
     * description is set.
     */
    View.OnLongClickListener BACKVIEW_LONG_CLICK_LISTENER = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            String description = (String) v.getContentDescription();
            if (description != null) {
                if( Logging.DEBUG_LIFECYCLE && Email.DEBUG ) {
                    Log.d("Email", "onLongClick - "+description);
                }
                Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    };

    private SphereManager mSphereManager;

    private final SlidingTabLayout.Callback TAB_SELECTED_LISTENER = new SlidingTabLayout.Callback() {

        @Override
        public void onTabSelected(
                int position) {
            // The position maps to a category id through the tab data built in initTabsData.
            mSelectedCategoryId = mSlidingTabs.getTabId(position);

            // update the default selected category.
            mSphereManager.setLastShownCategoryId(mSelectedCategoryId);

            logEvent("sphere", "sphere_view_category_tab_clicked_ACT", mSelectedCategoryId);

            // finally swap data
            List<Recommendation> data = mSphereManager.getUnhiddenRecommendations(mSelectedCategoryId);
            // A cached list is shown at once; otherwise the list is cleared and a load is
            // requested, whose result arrives through onRecommendationsCacheUpdated with this
            // category id.
            if( data != null ) {
                swapData(data);
            } else {
                swapData (null);
                mSphereManager.loadRecommendations(mSelectedCategoryId);
            }
            // Open rows and a pending load-more belong to the previous category, so both are
            // reset.
            closeAllItems();
            setLoadMoreState(false);
        }
    };

    private RecommendationsListAdapter mListAdapter;

    private final BaseSwipeListViewListener SWIPE_LISTENER = new BaseSwipeListViewListener() {

        @Override
        public void onClickFrontView(View view, int pos) {
            // The footer follows the adapter's rows: with 5 recommendations, positions 0 to 4 are
            // items and position 5 is the footer.
            int footerPosition = mListAdapter.getCount();
            if( pos == footerPosition ) {
                doFooterClick();
            } else {
                // A null item ends the click without logging or opening anything.
                Recommendation recommendation = (Recommendation) mListView.getItemAtPosition(pos);
                if( recommendation == null ) {
                    return;
                }
                logRecommendationOpenEvent(recommendation);

                if( mCallback != null ) {
                    mCallback.openOutbrainItem (recommendation);
                }
            }
        }

        // Reports the opened item as promoted or non_promoted.
        private void logRecommendationOpenEvent(Recommendation recommendation) {
            String status = "non_promoted";
            if( recommendation.isPromoted() ) {
                status = "promoted";
            }
            logEvent( "sphere", "sphere_web_view_recommendation_open_ACT", status );
        }

        @Override
        public void onOpened(View view, int pos, boolean toRight) {
            
        }

        @Override
        public void onStartOpen(View v, View backView, int pos, int action, boolean toRight) {
            // Only one row stays open: others are closed before this row gets the back view for
            // its swipe direction.
            closeAllItems();
            createBackView(v, pos, toRight);
        }

        @Override
        public void onDismiss(View v, int pos, boolean swapRight) {
            // The row is not removed here; the id is only logged and passed to the manager to
            // hide.
            Recommendation recommendation = (Recommendation) mListView.getItemAtPosition(pos);
            String recId = recommendation.getId();
            
            hideRecommendation(recId);
        }

        @Override
        public void onMove(View v, int pos, float x, boolean directionSwitch, boolean newDirectionRight) {

            // A drag that reverses direction needs the other side's back view, so it is rebuilt
            // for the new direction.
            if( directionSwitch ) {
                createBackView(v, pos, newDirectionRight);
            }
        }

        // Keeps at most one temporary back view per row, tagged temp_rec_back_view: any old one is
        // removed, then the layout for the direction is inflated, given that id and inserted at
        // child index 1.
        private void createBackView(View v, int pos, boolean right) {
            final int layoutId = getBackViewId(right);

            // first look for existing temporary back view
            View tempBackView = v.findViewById(R.id.temp_rec_back_view);
            if (tempBackView != null) {
                // remove the back view
                ((FrameLayout) v).removeView(tempBackView);
            }

            // Inflated with a null parent, so its root layout params are not applied and addView
            // uses defaults.
            tempBackView = LayoutInflater.from(RecommendationsListFragment.this.getActivity()).inflate(layoutId, null);

            tempBackView.setId(R.id.temp_rec_back_view);

            ((FrameLayout) v).addView(tempBackView, 1);

            // Binds against the whole row v, so button lookups search the row including the new
            // back view.
            bindBackView(v, pos, right);
        }

        private void bindBackView(View backView, int pos, boolean isRight) {
            if( isRight ) {
                bindRightBackView(backView, pos);
            } else {
                bindLeftBackView(backView, pos);
            }
        }

        private void bindLeftBackView(View backView, int pos) {
        }

        private void bindRightBackView(View backView, int pos) {

            // Captured per bind, so the click listener below acts on this item even if the row
            // view is later reused.
            final Recommendation recommendation = (Recommendation) mListView.getItemAtPosition(pos);

            // this is a closure!
            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The clicked button's id selects the action in onMenuItemClick.
                    final int id = v.getId();
                    onMenuItemClick(id,recommendation);
                }
            };

            // All four buttons share one click listener and the same long-click toast listener.
            Button interestedButton = (Button) UiUtilities.getView(backView, R.id.interested_button);
            interestedButton.setOnClickListener(onClickListener);
            interestedButton.setOnLongClickListener(BACKVIEW_LONG_CLICK_LISTENER);

            Button notInterestedButton = (Button) UiUtilities.getView(backView, R.id.not_interested_button);
            notInterestedButton.setOnClickListener(onClickListener);
            notInterestedButton.setOnLongClickListener(BACKVIEW_LONG_CLICK_LISTENER);

            Button shareButton = (Button) UiUtilities.getView(backView, R.id.share_button);
            shareButton.setOnClickListener(onClickListener);
            shareButton.setOnLongClickListener(BACKVIEW_LONG_CLICK_LISTENER);

            Button closeButton = (Button) UiUtilities.getView(backView, R.id.close_button);
            closeButton.setOnClickListener(onClickListener);
            closeButton.setOnLongClickListener(BACKVIEW_LONG_CLICK_LISTENER);

            // Both color selectors are parsed from XML; the finally block closes whichever parsers
            // were opened, whether or not parsing succeeded.
            XmlResourceParser offColorParser = null;
            XmlResourceParser onColorParser = null;
            try {
                offColorParser = getResources().getXml(R.drawable.sphere_off_button_color_selector);
                onColorParser = getResources().getXml(R.drawable.sphere_on_button_color_selector);

                // first create the color state lists
                ColorStateList offColors = ColorStateList.createFromXml(getResources(), offColorParser);
                ColorStateList onColors = ColorStateList.createFromXml(getResources(), onColorParser);

                // update the text colors.
                Boolean isInterested = recommendation.isInterested();

                // Tri-state vote: null lights neither button, true lights interested, false lights
                // not-interested; after a like, isInterested is true and only the interested
                // button gets the on colors.
                if( isInterested == null ) {
                    interestedButton.setTextColor(offColors);
                    notInterestedButton.setTextColor(offColors);
                } else if( isInterested ){
                    interestedButton.setTextColor(onColors);
                    notInterestedButton.setTextColor(offColors);
                } else {
                    interestedButton.setTextColor(offColors);
                    notInterestedButton.setTextColor(onColors);
                }
            } catch (Exception e) {
                // intentionally ignored
            } finally {
                if( offColorParser != null ) {
                    offColorParser.close();
                }
                if( onColorParser != null ) {
                    onColorParser.close();
                }
            }
        }

        // Right swipes use the actions layout, left swipes the delete layout, which
        // bindLeftBackView leaves unbound.
        private int getBackViewId(boolean right) {
            if( right ) {
                return R.layout.recommendation_list_item_backview_actions;
            } else {
                return R.layout.recommendation_list_item_backview_delete;
            }
        }

        // Removing the temporary back view on close leaves the row with only its own children for
        // the next swipe.
        @Override
        public void onClosed(View v, int position, boolean fromRight) {
            ((FrameLayout) v).removeView(((FrameLayout)v).findViewById(R.id.temp_rec_back_view));
        }
    };

    /**
     * Every tab uses the same colors, read in initSlidingTabs; the position is ignored.
     */
    private SlidingTabLayout.TabColorizer TAB_COLORIZER = new SlidingTabLayout.TabColorizer() {

        @Override
        public int getTextColor(
                int position) {
            return mTabTextColor;
        }

        @Override
        public int getSelectedTextColor(
                int position) {
            return mSelectedTabTextColor;
        }

        @Override
        public int getIndicatorColor(
                int position) {
            return mSelectedTabIndicatorColor;
        }

        @Override
        public int getDividerColor(
                int position) {
            return 4095;
        }
    };

    @Override
    public void onActivityCreated(
            Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before registerOutbrainCallback and initOutbrain, which read it; register
        // and unregister do nothing while it is null.
        mSphereManager = SphereManager.getInstance(getActivity());
        if( savedInstanceState != null ) {
            // A saved category wins; without one, the manager's last shown category is used.
            mSelectedCategoryId = savedInstanceState.getString (SELECTED_TAB_INDEX_KEY);
            // A load-more from before recreation is not carried over, since its answer may have
            // arrived while unregistered; the footer starts ready to load more.
        }
        if( mSelectedCategoryId == null ) {
            mSelectedCategoryId = mSphereManager.getLastShownCategoryId();
        }

        // Registered before initOutbrain requests the first load, whose answer may come before
        // onStart; onStart registering again is harmless (the callbacks are a set).
        registerOutbrainCallback(OUTBRAIN_LISTENER);
        initOutbrain ();

        UiUtilities.installFragment(this);

    }

    @Override
    public void onDestroyView() {
        UiUtilities.uninstallFragment(this);

        super.onDestroyView();

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.recommendations_list_fragment, container, false);

        // Runs on every view creation, so the tutorial checks repeat each time the view is
        // rebuilt.
        displayTutorialsIfNeeded();

        return root;

    }

    /**
     * The two checks are independent, so both tutorials can be started in one call; the first-time
     * flag is only read here.
     */
    private void displayTutorialsIfNeeded() {
        // check if first time
        boolean firstTime = Preferences.getPreferences(getActivity().getApplicationContext()).isOutBrainFirstTime();

        //display short tutorial
        if (firstTime) {
            ContainerFragmentActivity.startContainerFragmentActivity(getActivity(), ContainerFragmentActivity.FIRST_TUTORIAL);
        }

        //second time, we should present full tutorial
        int sphereViewCounter = Preferences.getPreferences(getActivity()).getSphereViewCounter();
        if (sphereViewCounter == 2) {
            ContainerFragmentActivity.startContainerFragmentActivity(getActivity(), ContainerFragmentActivity.SECOND_TUTORIAL);
            // Pre-increment stores 3 after reading 2, so the full tutorial is not started from
            // here again.
            Preferences.getPreferences(getActivity()).setSphereViewCounter(++sphereViewCounter);
        }
    }

    @Override
    public void onViewCreated(
            View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSlidingTabs = (SlidingTabLayout) UiUtilities.getView(view, R.id.sliding_tabs);
        // Tabs get their selection callback and colors here; their data is filled later by
        // initTabsData.
        mSlidingTabs.setCallback(TAB_SELECTED_LISTENER);
        initSlidingTabs();

        // The cast requires the fragment's list view to be a SwipeListView.
        mListView = (SwipeListView) getListView();
        mListView.setSwipeListViewListener(SWIPE_LISTENER);
        mListView.setItemsCanFocus(false);

        // add the loading footer view
        initFooterView();

        // The footer was added before setListAdapter, which older ListView versions require for
        // footers.
        mListAdapter= new RecommendationsListAdapter (getActivity(), ADAPTER_CALBACK);
        setListAdapter(mListAdapter);
    }

    private void initSlidingTabs() {
        Resources r = getActivity().getResources();

        // Selected text and indicator share one color resource; unselected text uses another.
        mSelectedTabTextColor = r.getColor(R.color.recommendation_conversation_list_selected_tab_color);
        mSelectedTabIndicatorColor = r.getColor(R.color.recommendation_conversation_list_selected_tab_color);
        mTabTextColor = r.getColor(R.color.recommendation_conversation_list_tab_color);

        mSlidingTabs.setCustomTabColorizer(TAB_COLORIZER);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so updates arrive while the fragment is started and
        // after the early register in onActivityCreated.
        registerOutbrainCallback(OUTBRAIN_LISTENER);
    }

    @Override
    public void onSaveInstanceState(
            Bundle outState) {
        super.onSaveInstanceState(outState);

        // The value stored under this key is the category id.
        outState.putString (SELECTED_TAB_INDEX_KEY, mSelectedCategoryId);
    }

    @Override
    public void onStop() {
        unregisterOutbrainCallback (OUTBRAIN_LISTENER);
        super.onStop();
    }

    /**
     * Shaped like a swipe row, a FrameLayout with a placeholder back view and the footer layout as
     * front view under the row's back and front ids; onClickFrontView treats its position as a
     * load-more tap.
     */
    private void initFooterView() {

        FrameLayout fl = new FrameLayout (getActivity());

        // back view - empty placeholder
        View view = new View (getActivity());
        view.setId(R.id.rec_back_view);
        fl.addView(view);

        // front view
        view = getActivity().getLayoutInflater().inflate(R.layout.recommendations_list_footer, mListView, false);
        view.setId(R.id.rec_front_view);
        fl.addView(view);

        mLoadMoreView = UiUtilities.getView(view, R.id.load_more_view);
        mLoadMoreProgress = (ProgressBar) UiUtilities.getView(view, R.id.progress_bar);

        Button sphereLogoButton = (Button) UiUtilities.getView(view, R.id.sphere_logo_button);
        sphereLogoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSphereLogoClick();
            }
        });

        mFooterView = fl;

        mListView.addFooterView(mFooterView);

        // Reapplies the flag so a view rebuilt during a pending load-more still shows progress.
        setLoadMoreState(mIsLoadMoreInProgress);
    }

    private void doSphereLogoClick() {
        SphereHelper.openSphereLandingPage(getActivity());
        logEvent("sphere", "sphere_view_sphere_logo_clicked_ACT", "");
    }

    private void doFooterClick() {
        // Repeat taps are dropped until the flag is cleared by a cache update or tab change.
        if( !mIsLoadMoreInProgress ) {
            logEvent("sphere", "sphere_view_load_more_ACT", mSelectedCategoryId);
            mSphereManager.loadMoreRecommendations(mSelectedCategoryId);

            setLoadMoreState(true);
        }
    }

    private void registerOutbrainCallback(SphereManager.CacheUpdatedCallback callback) {
        if( mSphereManager == null ) {
            return;
        }
        mSphereManager.registerCallback(callback);
    }

    private void unregisterOutbrainCallback(SphereManager.CacheUpdatedCallback callback) {
        if( mSphereManager == null ) {
            return;
        }
        mSphereManager.unregisterCallback(callback);
    }

    /**
     * May pass null, which happens when a category has no cached list yet.
     */
    private void swapData(List<Recommendation> recommendations) {
        mListAdapter.swapData(recommendations);
    }

    public void setCallback(Callback cb){
        mCallback = cb;
    }

    /**
     * Within this class only openOutbrainItem is called.
     */
    public interface Callback {
        void openOutbrainItem(Recommendation item);
        SphereManager getOutbrainManager();
    }

    public final class EmptyCallback implements Callback {

        @Override
        public SphereManager getOutbrainManager() {
            return null;
        }

        @Override
        public void openOutbrainItem(Recommendation item) {
        }
    }

    /**
     * Open rows are closed first for every id, so the close button needs nothing more and unknown
     * ids only close.
     */
    private void onMenuItemClick( int id, Recommendation item ) {
        // Note: All actions, always closes.
        
        closeAllItems();

        switch (id) {
            case R.id.close_button:
                closeAllItems();
                break;
            case R.id.interested_button:
                interestedInRecommendationAction (item);
                break;
            case R.id.not_interested_button:
                notInterestedInRecommendationAction(item);
                break;
            case R.id.share_button:
                shareAction(item);
                break;
            default:
                break;
        }
    }

    /**
     * Needs mSelectedCategoryId set and the tabs and adapter already created in onViewCreated.
     */
    private void initOutbrain() {
        // prepare the tabs first
        initTabsData();

        // fill in the items
        List<Recommendation> data = mSphereManager.getUnhiddenRecommendations(mSelectedCategoryId);
        if( data != null ) {
            // A cached list counts as seen at once; otherwise the load result comes back through
            // onRecommendationsCacheUpdated.
            mSphereManager.reportListSeen(mSelectedCategoryId);
        } else {
            mSphereManager.loadRecommendations(mSelectedCategoryId);
        }

        // Clear all / or prefetch categories (logic inside).
        List<Category> cat = mSphereManager.getCacheCategories();
        // A category cache of exactly one entry starts loading categories and sites, and
        // prefetches "all" unless it is already selected; with one cached category and another id
        // selected, all three loads start.
        if( cat.size() == 1 ) {
            // cache is clear - start reload
            mSphereManager.loadRecommendedCategories();
            // prefetch sites - no worries.
            mSphereManager.loadRecommendedSites();

            if( ! mSelectedCategoryId.equals("all")) {
                // start caching all by default. (Ahead of user.
                mSphereManager.loadRecommendations("all");
            }
        }

        // reset / clear adapter init and show list.
        swapData(data);
    }

    private void interestedInRecommendationAction( Recommendation item ) {
        // The helper returns false when a second tap clears an earlier like, which is logged as
        // unlike.
        boolean newValue = SphereBackViewActionsHelper.toggleInterestedInRecommendation(mSphereManager, item);
        String action = "like";
        if(newValue == false){
            //interested was set to null (when "interested was already true and we click again on the interested button")
            action = "unlike";
        }
        logEvent("sphere", "sphere_view_recommendation_ACT", action);
    }

    private void notInterestedInRecommendationAction( Recommendation item ) {
        // The helper returns false when a second tap clears an earlier dislike, which is logged as
        // undislike.
        boolean newValue = SphereBackViewActionsHelper.toggleUnInterestedInRecommendation(mSphereManager, item);
        String action = "dislike";
        if(newValue == false){
            //interested was set to null (when "interested was already false and we click again on the not interested button")
            action = "undislike";
        }
        logEvent("sphere", "sphere_view_recommendation_ACT", action);
    }

    /**
     * Only logs and forwards the id; the list is refreshed through the manager's cache callbacks,
     * not here.
     */
    private void hideRecommendation (String recommendationId){
        logEvent("sphere", "sphere_view_recommendation_ACT", "hide");
        mSphereManager.hideRecommendation(recommendationId);
    }

    /**
     * Sharing is handled by the manager given only the item's id.
     */
    private void shareAction(Recommendation item){
        logEvent("sphere", "sphere_view_recommendation_ACT", "share_clicked");
        mSphereManager.shareRecommendation(item.getId());
    }

    /**
     * Builds (id, display name) pairs in cache order and selects the tab matching the selected
     * category; with no match the last tab is chosen, so three categories give index 2, and an
     * empty cache gives -1.
     */
    private void initTabsData() {
        List<Category> items = mSphereManager.getCacheCategories ();

        // determine the selected position and build the lists.
        int index = -1;

        List<Pair<String, String>> tabsData = new ArrayList<Pair<String, String>>();
        Pair<String, String> tabData;

        for(int i = 0; i < items.size(); i++) {
            Category cat = items.get(i);
            tabData = new Pair<String, String>(cat.getId(), cat.getDisplayName());
            if( cat.getId().equals(mSelectedCategoryId)) {
                index = i;
            }
            tabsData.add(tabData);
        }

        if( index == -1 ) {
            // select the last tab.
            index = items.size() - 1;
        }

        mSlidingTabs.setTabsData(tabsData, index);

    }

    private void closeAllItems() {
        // Closes rows opened by swiping, through the list's touch listener.
        mListView.getTouchListener().closeOpenedItems();
    }

    /**
     * Exactly one of the spinner and the load-more label is visible at a time, chosen by the flag.
     */
    private void setLoadMoreState(
            boolean isLoadingMore) {
        mIsLoadMoreInProgress = isLoadingMore;

        mLoadMoreProgress.setVisibility( isLoadingMore ? View.VISIBLE : View.GONE);
        mLoadMoreView.setVisibility(  isLoadingMore ? View.GONE : View.VISIBLE );
    }

    @Override
    public String getBaseReportId() {
        return "sphere_view_SCR";
    }

}
