/*
 * A process-wide singleton between UI code and the sphere loader. It owns the SphereDataCache,
 * builds one SphereDataLoader over it, and turns the loader's Callback events into
 * CacheUpdatedCallback notifications for the registered listeners. Methods that return lists
 * return copies of the cached data. Feedback methods change the cached model object first and then
 * queue the matching network task. Loading more recommendations takes its offset from the cached
 * count and falls back to a first load when nothing usable is cached. Preference flags limit
 * default site likes to one successful run and remember the last category shown.
 */
package com.valvoza.emailcommon.outbrain;

import android.content.Context;
import android.widget.Toast;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.outbrain.model.Category;
import com.valvoza.emailcommon.outbrain.model.Recommendation;
import com.valvoza.emailcommon.outbrain.model.Site;
import com.valvoza.emailcommon.outbrain.model.Topic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/*
 * Holds the cache for the Sphere data.
 * 
 */
public class SphereManager {
	private static final Logger LOG = Logger.getLogger(SphereManager.class);
	/**
	 * Created by the first getInstance call and kept for the process; the Context from that first
	 * call is the one retained, and later Context arguments are ignored.
	 */
	private static SphereManager sInstance;
	
	/**
	 * Liked by setDefaultInterestedSites through likeSite, which silently skips any id the cache
	 * does not know or whose site has no alt name.
	 */
	private static final String [] DEFAULT_FAVOURITE_SITES_IDS = new String[] {"forbes" , "espn", "popsci"};

	private SphereDataCache mDataCache;
	private Context mContext;

	/**
	 * The loader invokes these on its pool threads, so registered CacheUpdatedCallbacks are also
	 * notified off the caller's thread.
	 */
	private final SphereDataLoader.Callback OUTBRAIN_DATA_LOADER_LISTENER = new SphereDataLoader.Callback() {
		
		@Override
		public void onRecommendationsLoaded(String categoryId) {
			invokeRecommendationsCacheUpdated(categoryId);
		}
		
		@Override
		public void onMoreRecommendationsLoaded(String categoryId) {
			invokeRecommendationsCacheUpdated(categoryId);
		}
		
		@Override
		public void onRecommendedCategoriesLoaded() {
			invokeCategoriesChacheUpdate();			
		}
		@Override
		public void onRecommendedSitesLoaded() {
			invokeSitesCacheUpdated();
		}
	};

	private SphereDataLoader mSphereDataLoader;
	/**
	 * A copy-on-write set iterates over a snapshot, so a listener may register or unregister
	 * during a notification without affecting that pass; adding the same callback twice keeps one
	 * entry.
	 */
	private Set<CacheUpdatedCallback> mCallbacks = new CopyOnWriteArraySet<SphereManager.CacheUpdatedCallback>();

	private SphereManager(Context context) {
		mContext = context;
		mDataCache = new SphereDataCache(Preferences.getPreferences(mContext));
		mSphereDataLoader = new SphereDataLoader(context, OUTBRAIN_DATA_LOADER_LISTENER, mDataCache);
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized SphereManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SphereManager(context);
		}
		return sInstance;
	}

	public void initIfNeeded() {
		mSphereDataLoader.initSphereLoaderIfNeeded();
	}

	public void resetRecommendations() {
		LogMF.info(LOG, "About to reset the recommendations", null);
		mDataCache.resetRecommendations();
	}
	
	public GetUserIdResponse.UserAdsTrackingStatus getAdsTrackingStatus() {
		return mSphereDataLoader.getAdsTrackingStatus();
	}

	/**
	 * Keeps null (nothing cached) apart from an empty list, and copies the list so callers can
	 * change their result without touching the cache.
	 */
	private List<Recommendation> getCachedRecommendations(String categoryId) {
		List<Recommendation> cashedResult = mDataCache.getRecommendations(categoryId);
		if (cashedResult == null) {
			return null;
		}
		return new ArrayList<Recommendation>(cashedResult);
	}
	
	/**
	 * @return HIDDEN recommendation items will not be part of the result
	 */
	public List<Recommendation> getUnhiddenRecommendations(String categoryId) {
		List<Recommendation> cashedResult = mDataCache.getRecommendations(categoryId);
		if (cashedResult == null) {
			return null;
		}
		List<Recommendation> copy = new ArrayList<Recommendation>(cashedResult);
		List<Recommendation> result = new ArrayList<Recommendation>();
		
		for (Recommendation rec : copy) {
			if (!rec.isHidden()) {
				result.add(rec);
			}
		}		
		return result;
	}
	
	public List<Site> getPreloadedSites() {
		Collection<Site> cashedResult = mDataCache.getPreloadedSites();
		if (cashedResult == null) {
			return null;
		}
		return new ArrayList<Site>(cashedResult);
	}
	
	public List<Site> getSoretedByInteresetPreloadedSites() {
		Collection<Site> cashedResult = mDataCache.getSortedByInterestPreloadedSites();
		if (cashedResult == null) {
			return null;
		}
		return new ArrayList<Site>(cashedResult);
	}

	public void loadRecommendedSites() {
		LogMF.info(LOG, "About to load recommended sites", null);
		mSphereDataLoader.loadRecommendedSites();
	}
	
	public void prefetchRecommendedSites() {
		LogMF.info(LOG, "About to prefetch recommended sites", null);
		mSphereDataLoader.prefetchRecommendedSites();
	}

	public void loadRecommendedCategories() {
		LogMF.info(LOG, "About to load categories", null);
		mSphereDataLoader.loadRecommendedCategories();
	}

	/**
	 * A missing list counts as 0, which loadMoreRecommendations treats as nothing cached.
	 */
	private int getRecommendationsCount(String categoryId) {
		List<Recommendation> localRecommendations = mDataCache.getRecommendations(categoryId);
		return localRecommendations == null ? 0 : localRecommendations.size();
	}

	public void loadRecommendations(String categoryId) {
		LogMF.info(LOG, "About to load recommendations: {0}", categoryId);
		mSphereDataLoader.loadRecommendations(categoryId);
	}

	public void loadMoreRecommendations(String categoryId) {
		LogMF.info(LOG, "About to load recommendations: {0}", categoryId);
		// The cached count becomes the next page's offset: with 20 items cached for "news", the
		// request asks for offset=20 along with the cached context id.
		int offset = getRecommendationsCount(categoryId);
		String contextId = mDataCache.getCategoryContextId(categoryId);

		//nothing cached for this category yet. load it instead
		if (offset == 0 || contextId == null) {
			loadRecommendations(categoryId);
			return;
		}
		mSphereDataLoader.loadMoreRecommendations(categoryId, offset, contextId);
	}

	/**
	 * True only for a non-empty cached list; hidden items still count toward the size.
	 */
	public boolean isRecommendationLoaded(String categoryId) {
		List<Recommendation> recommendations = getCachedRecommendations(categoryId);
		return (recommendations != null && recommendations.size() != 0);
	}

	public Recommendation getBestRecommendation(BestRecommendationType typeId) {
		return mDataCache.getBestRecommendation(typeId);
	}
		
	public void refreshBestRecommendation(BestRecommendationType typeId) {
		mDataCache.refreshBestRecommendation(typeId);
	}

	/**
	 * Three-state value: null resets the feedback, true marks interested, false marks not
	 * interested. Unknown ids are ignored. The cached object is updated before the request is
	 * queued, and no listener is notified here.
	 */
	public void setInteresetdInRecommendation(String recommendationId, Boolean value) {
		Recommendation recommendation = mDataCache.getRecommendationById(recommendationId);
		if (recommendation == null) {
			return;
		}
		recommendation.setIsInteresting(value);

		if (value == null) {
			mSphereDataLoader.resetInterestedInRecommendation(recommendation);
		} else {
			if (value) {
				mSphereDataLoader.interestedInRecommendation(recommendation);
			} else {
				mSphereDataLoader.notInterestedInRecommendation(recommendation);
			}
		}
	}

	public Recommendation getRecommendationById(String id) {
		return mDataCache.getRecommendationById(id);
	}

	public void hideRecommendation(String recommendationId) {
		// Listeners are notified, with a null category id, only when the cache reports that
		// something changed.
		boolean isChanged = mDataCache.hideRecommendation(recommendationId);
		if (isChanged) {
			invokeRecommendationsCacheUpdated(null);
		}
	}
	
	
	public void shareRecommendation(String recommendationId) {
		//not supported
		Toast.makeText(mContext, R.string.sphere_share_not_supported, Toast.LENGTH_LONG).show();
	}
	
	public void likeSite(String id) {
		Site site = mDataCache.getSiteById(id);
		// Sites without an alt name are skipped along with unknown ids, so no request is sent for
		// them.
		if (site == null || site.getAltName() == null) {
			return;
		}
		site.setInterested(true);
		// Listeners hear about the change from the cached object before the network request is
		// even queued.
		invokeRecommendationsCacheUpdated(null);
		mSphereDataLoader.likeSite(site);
	}
	
	public void unlikeSite(String id) {
		Site site = mDataCache.getSiteById(id);
		if (site == null || site.getAltName() == null) {
			return;
		}		

		site.setInterested(false);

		invokeRecommendationsCacheUpdated(null);
		mSphereDataLoader.unlikeSite(site);
	}
	
	public void likeTopic(String id) {
		Topic topic = mDataCache.getTopicById(id);
		// Unlike sites, topics need no alt name; only an unknown id is skipped.
		if (topic == null) {
			return;
		}
		
		topic.setInterested(true);
		invokeRecommendationsCacheUpdated(null);
		mSphereDataLoader.likeTopic(topic);
	}
	
	public void unlikeTopic(String id) {
		Topic topic = mDataCache.getTopicById(id);
		if (topic == null) {
			return;
		}		

		topic.setInterested(false);

		invokeRecommendationsCacheUpdated(null);
		mSphereDataLoader.unlikeTopic(topic);
	}
	

	public void reportListSeen(String categoryId) {
		String reportUrl = mDataCache.getCategoryViewedUrl(categoryId);
		// The report URL comes from the cached category data, so nothing is reported until that
		// category has been loaded.
		if (reportUrl == null) {
			//no cached report url yet, so return without reporting
			return;
		}
		
		mSphereDataLoader.reportListViewed(reportUrl);
	}

	/**
	 * A null categoryId tells listeners that the change is not tied to one category, as with
	 * hiding or liking.
	 */
	private void invokeRecommendationsCacheUpdated(String categoryId) {
		Iterator<CacheUpdatedCallback> iterator = mCallbacks.iterator();
		while (iterator.hasNext()) {
			CacheUpdatedCallback callback = iterator.next();
			callback.onRecommendationsCacheUpdated(categoryId);
		}
	}
	
	private void invokeCategoriesChacheUpdate() {
		Iterator<CacheUpdatedCallback> iterator = mCallbacks.iterator();
		while (iterator.hasNext()) {
			CacheUpdatedCallback callback = iterator.next();
			callback.onCategoriesCacheUpdated();
		}
	}
	
	private void invokeSitesCacheUpdated() {
		Iterator<CacheUpdatedCallback> iterator = mCallbacks.iterator();
		while (iterator.hasNext()) {
			CacheUpdatedCallback callback = iterator.next();
			callback.onSiteCacheUpdated();
		}		
	}

	public void registerCallback(CacheUpdatedCallback callback) {
		mCallbacks.add(callback);
	}
	
	public void unregisterCallback(CacheUpdatedCallback callback) {
		mCallbacks.remove(callback);
	}
	
	public void setDefaultInterestedSites() {
		//only done once
		if (Preferences.getPreferences(mContext).getDefaultInterestingSitesSelected()) {
			return;
		}		
		
		List<Site> sites = mDataCache.getSortedByInterestPreloadedSites();
		if (sites.size() == 0 ) {
			//must have the sites, so dont even try setting anything by default
			return;
		}		
		
		//a site is already liked, so keep the user's selection
		if (sites.get(0).isInterested()) {
			Preferences.getPreferences(mContext).setDefaultInterestingSitesSelected(true);
			return;
		}
		
		for (String siteId : DEFAULT_FAVOURITE_SITES_IDS) {
			// Each likeSite call notifies listeners separately, so up to three notifications are
			// sent here.
			likeSite(siteId);
		}
		
		Preferences.getPreferences(mContext).setDefaultInterestingSitesSelected(true);
	}
	
	/**
	 * Reverses the cached order and appends a synthetic "all" entry last; for example, cached [a,
	 * b, c] becomes [c, b, a, All]. The "all" id is the one the request helper sends without a
	 * category filter.
	 */
	public List<Category> getCacheCategories() {
		List<Category> results = getCachedCategoriesInternal();
		Collections.reverse(results);
		results.add(new Category("all", "All"));
		return results;
	}
	
	public String getLastShownCategoryId() {
		return Preferences.getPreferences(mContext).getSphereLastCategoryShownId();
	}
	
	public void setLastShownCategoryId(String value) {
		Preferences.getPreferences(mContext).setSphereLastCategoryShownId(value);
	}

	private List<Category> getCachedCategoriesInternal() {
		return new ArrayList<Category>(mDataCache.getCategories());
	}

	/**
	 * Selects which cached best recommendation getBestRecommendation and refreshBestRecommendation
	 * work with.
	 */
	public enum BestRecommendationType {
		/**
		 * This is the sphere row recommendation in the list of email conversations
		 */
		ConversationList,
		/**
		 * This is shown on all the sphere web views screens
		 */
		SphereWebView
	}
	
	/**
	 * Called from loader pool threads for completed loads, and on the caller's thread for local
	 * changes such as hiding or liking.
	 */
	public interface CacheUpdatedCallback {
		/**
		 * @param categoryId - may be null if called when hiding an item or disliking a site for example
		 */
		void onRecommendationsCacheUpdated(String categoryId);

		void onCategoriesCacheUpdated();

		void onSiteCacheUpdated();
	}

}
