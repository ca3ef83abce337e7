/*
 * Shows a grid of preloaded sites that the user taps to mark or unmark as interesting, and reports
 * each change as an analytics event. Arguments set in newInstance choose the analytics action name
 * and which of two layouts is inflated. A cache callback is registered with the shared
 * SphereManager in onCreate and removed in onDestroy. Whenever the site cache updates, the sorted
 * list is fetched again and swapped into the adapter on the UI thread. A tap also flips the site's
 * flag locally, so the heart changes colour at once.
 */
package com.valvoza.email.activity.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.outbrain.SphereManager;
import com.valvoza.emailcommon.outbrain.model.Site;
import com.valvoza.emailcommon.report.ReportConstants;
import com.valvoza.emailcommon.report.context.BaseV4Fragment;

import java.util.List;

public class OutbrainSitesConfigFragment extends BaseV4Fragment {
	
	private static final String FAVORITE_SITE_ACTION_ANALYTICS_NAME_BUNDLE_KEY = "FAVORITE_SITE_ACTION_ANALYTICS_NAME_BUNDLE_KEY";
	private static final String IS_INSIDE_TUTORIAL_KEY = "IsInsideTutorialFragment";

	private SphereManager mSphereManager;
	
	private OutbrainSitesConfigAdapter mAdapter;
	
	private GridView mGridView;
	//The Analytics action to report when a favourite site is liked/un-liked
	private String mFavoriteSiteActionAnalyticsName;	
	
	private boolean mIsInsideTutorial;
	
	/**
	 * Settings go into the arguments bundle, which the framework restores when it re-creates the
	 * fragment.
	 */
	public static OutbrainSitesConfigFragment newInstance(String favoriteSiteActionAnalyticsName, boolean isInsideTutorail) {
		Bundle bundle = new Bundle();
		bundle.putString(FAVORITE_SITE_ACTION_ANALYTICS_NAME_BUNDLE_KEY, favoriteSiteActionAnalyticsName);
		bundle.putBoolean(IS_INSIDE_TUTORIAL_KEY, isInsideTutorail);
		OutbrainSitesConfigFragment fragment = new OutbrainSitesConfigFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// getArguments is used without a null check, so the fragment must be built through
		// newInstance.
		mFavoriteSiteActionAnalyticsName = bundle.getString(FAVORITE_SITE_ACTION_ANALYTICS_NAME_BUNDLE_KEY);
		mIsInsideTutorial = bundle.getBoolean(IS_INSIDE_TUTORIAL_KEY);
		mSphereManager = SphereManager.getInstance(getActivity());
		// The callback stays registered from onCreate to onDestroy, not only while the view
		// exists.
		mSphereManager.registerCallback(SPHERE_CALLBACK);
	}
	
	@Override
	public void onDestroy() {
		mSphereManager.unregisterCallback(SPHERE_CALLBACK);
		super.onDestroy();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        View v;
        // Both layouts must contain a GridView with id gridview, which onViewCreated looks up.
        if (!mIsInsideTutorial) {
            v = inflater.inflate(R.layout.outbrain_config_fragment, container, false);
        } else {
            v = inflater.inflate(R.layout.outbrain_site_config_in_tutorial, container, false);
        } 
        
        
    	return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		mGridView = (GridView) UiUtilities.getView(view, R.id.gridview);
        mAdapter = new OutbrainSitesConfigAdapter(getActivity());
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(LIST_CLICK_LISTENER);
        
    	// Initial fill from what the manager already holds; later changes arrive through
    	// SPHERE_CALLBACK.
    	List<Site> sites = mSphereManager.getSoretedByInteresetPreloadedSites();	
		mAdapter.swap(sites);
    }
    
	/**
	 * Only site cache updates are acted on; the recommendation and category callbacks are left
	 * empty.
	 */
	private SphereManager.CacheUpdatedCallback SPHERE_CALLBACK = new SphereManager.CacheUpdatedCallback() {
		@Override
		public void onSiteCacheUpdated() {
			// The list is read on whichever thread delivers the callback, and only the adapter
			// swap is moved to the UI thread, where adapter changes must happen.
			final List<Site> sites = mSphereManager.getSoretedByInteresetPreloadedSites();	
			UiUtilities.runOnUiThreadIfNeeded(new Runnable() {
				@Override
				public void run() {
					mAdapter.swap(sites);
				}
			});
		}
		
		@Override
		public void onRecommendationsCacheUpdated(String categoryId) {
		}
		
		@Override
		public void onCategoriesCacheUpdated() {
		}
	};
	
	private AdapterView.OnItemClickListener LIST_CLICK_LISTENER = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// The tag was set by the adapter's newView, and mSite is the site from the latest
			// bindView, so it matches the tapped cell.
			OutbrainSitesConfigAdapter.ViewHolder holder = (OutbrainSitesConfigAdapter.ViewHolder) view.getTag();
			Site site = holder.mSite;
			// Captured before the toggle so the logged action type and the manager call both match
			// what the tap did.
			final boolean isInterested = site.isInterested();
			//Reporting the event according to the like/unlike action
			if (isInterested) {
				//Site is un-liked
				logEvent("sphere", mFavoriteSiteActionAnalyticsName, site.getId(),
						ReportConstants.SPHERE_ACTION_TYPE_UNLIKE_NUMERIC);
				mSphereManager.unlikeSite(site.getId());
			} else {
				//Site is liked
				logEvent("sphere", mFavoriteSiteActionAnalyticsName, site.getId(),
						ReportConstants.SPHERE_ACTION_TYPE_LIKE_NUMERIC);				
				mSphereManager.likeSite(site.getId());
			}
			
			// Updating the in-memory Site and notifying the adapter redraws the heart without
			// waiting for a cache update.
			site.setInterested(!isInterested);		
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public String getBaseReportId() {
		return null;
	}
}
