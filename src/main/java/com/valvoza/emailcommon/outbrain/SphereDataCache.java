/*
 * Holds categories, recommendations, sites and topics in memory for the loading tasks, and each
 * public method synchronizes on the instance. Sites and topics are deduplicated by id, so
 * recommendations that name the same site share one Site object. Ids of hidden recommendations are
 * read from Preferences at construction and written back on each hide. The maps are
 * LinkedHashMaps, so the getters return items in arrival order. resetRecommendations drops the
 * recommendation and category state but keeps the sites, topics and hidden ids.
 */
package com.valvoza.emailcommon.outbrain;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.outbrain.model.Category;
import com.valvoza.emailcommon.outbrain.model.Recommendation;
import com.valvoza.emailcommon.outbrain.model.Site;
import com.valvoza.emailcommon.outbrain.model.Topic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SphereDataCache {
    /**
     * A category list can hold the same Recommendation object more than once, and so can several
     * lists, since all of them share the single instance per id kept in the map below.
     */
    private Map<String, List<Recommendation>> mCategoryIdToRecommendations = new LinkedHashMap<String, List<Recommendation>>();
    private Map<String, Recommendation> mRecommendationIdToRecommendations = new LinkedHashMap<String, Recommendation>();
    private Map<String, String> mCategoryIdToContextId = new LinkedHashMap<String, String>();
    /**
     * Maps a category id to its viewed-report url.
     */
    private Map<String, String> mCategoryIdViewedReport = new LinkedHashMap<String, String>();
    private Map<String, Category> mCategories = new LinkedHashMap<String, Category>();
    private Map<String, Topic> mTopcis = new LinkedHashMap<String, Topic>();
    private Map<String, Site> mSites = new LinkedHashMap<String, Site>();
    private Preferences mPreferences;
    /**
     * This is the same set handed back to Preferences on each hide, so it always holds every
     * hidden id seen so far.
     */
    private Set<String> mHiddenRecomendationsIds;
    /**
     * The manager gets this cache, and its calls run under this cache's lock through
     * getBestRecommendation and refreshBestRecommendation.
     */
    private final BestRecommendationsManager mBestRecommendationsManager;

    public SphereDataCache(Preferences preferences) {
        mPreferences = preferences;
        mHiddenRecomendationsIds = mPreferences.getHiddenSphereRecommendations();
        mBestRecommendationsManager = new BestRecommendationsManager(this);
    }

    /**
     * Returns the map's live values view, not a copy, so it reflects later additions and resets.
     */
    public synchronized Collection<Category> getCategories() {
        return mCategories.values();
    }
    
    public synchronized List<Recommendation> getRecommendations(String categoryId) {
        return mCategoryIdToRecommendations.get(categoryId);
    }

    /**
     * Returns null when the category was never loaded, and an empty list when it was loaded with
     * nothing promoted. For example, three recommendations with one promoted yield a one-item
     * list.
     */
    public synchronized List<Recommendation> getSponsoredRecommendations(String categoryId) {
        List<Recommendation> recs = getRecommendations(categoryId);
        if (recs == null) {
            //We'll handle nulls
            return null;
        }
        List<Recommendation> result = new ArrayList<Recommendation>();
        for (Recommendation item : recs) {
            if (item.isPromoted()){
                result.add(item);
            }
        }
        return result;
    }


    public synchronized Collection<Site> getSites() {
        return mSites.values();
    }
    
    /**
     * The first Site or Topic seen for an id is copied into the cache. Later recommendations with
     * that id link to the cached copy, and any differing interest values they carry are ignored.
     */
    public synchronized void addRecommendation(String requestCategoryId, Recommendation rec) {
        Site site = rec.getSite();
        List<Topic> topics = rec.getTopics();
        
        Site savedSite = null;
        if (site != null) {
            savedSite = mSites.get(site.getId());
            if (savedSite == null){
                //Copy the site properties into a new updated instance
                savedSite = new Site(site); 
                mSites.put(savedSite.getId(), savedSite);
            }
        }
        List<Topic> savedTopicList = new ArrayList<Topic>();
        for (Topic topic : topics) {
            Topic savedTopic = mTopcis.get(topic.getId());
            if (savedTopic == null) {
                savedTopic = new Topic(topic);
                mTopcis.put(savedTopic.getId(), savedTopic);
            }
            savedTopicList.add(savedTopic);
        }
        List<Recommendation> savedRecommendationsList = mCategoryIdToRecommendations.get(requestCategoryId);
        if (savedRecommendationsList == null){
            savedRecommendationsList = new ArrayList<Recommendation>();
            mCategoryIdToRecommendations.put(requestCategoryId, savedRecommendationsList);
        }
        // The hidden flag is taken from the persisted set only when a recommendation is first
        // cached.
        Boolean isRecomendationHidden = mHiddenRecomendationsIds.contains(rec.getId());
        // When the id is already cached, the incoming object's fields are ignored and the existing
        // instance is appended. So a document returned for both category A and category B is one
        // shared object in both lists.
        Recommendation savedRecommendation = mRecommendationIdToRecommendations.get(rec.getId());
        if (savedRecommendation == null){
            savedRecommendation = new Recommendation(rec.getDocHref(), rec.getClickUrl(), rec.getUrl(), rec.getBody(), rec.getImageURL(), rec.getCategories(), savedSite, savedTopicList, rec.getInteresedUrl(), rec.isInterested(), isRecomendationHidden, rec.isPromoted(), true);
            mRecommendationIdToRecommendations.put(savedRecommendation.getId(), savedRecommendation);
        }
        savedRecommendationsList.add(savedRecommendation);
    }

    /**
     * The first category stored for an id wins, and later ones with the same id are ignored.
     */
    public synchronized void addCategory(Category category) {
        if (!mCategories.containsKey(category.getId())){
            Category savedCategory = new Category(category); 
            mCategories.put(savedCategory.getId(), savedCategory);
        }
    }
    
    public synchronized void addSite(Site site, boolean isForce) {
        //Replace an existing site only when forced
        Site savedSite = mSites.get(site.getId());
        // A forced add swaps in a new copy in the map, but recommendations that already hold the
        // previous Site instance still refer to it.
        if (savedSite == null || isForce){
            savedSite = new Site(site);
            mSites.put(savedSite.getId(), savedSite);
        }
    }

    public synchronized void setCategoryContextId(String categoryId, String contextId) {
        mCategoryIdToContextId.put(categoryId, contextId);
    }

    public synchronized void setCategoryViewedUrl(String categoryId, String contextId) {
        mCategoryIdViewedReport.put(categoryId, contextId);
    }


    public synchronized String getCategoryContextId(String categoryId) {
        return mCategoryIdToContextId.get(categoryId);
    }

    public synchronized String getCategoryViewedUrl(String categoryId) {
        return mCategoryIdViewedReport.get(categoryId);
    }

	public synchronized Recommendation getBestRecommendation(SphereManager.BestRecommendationType typeId) {
		return mBestRecommendationsManager.getBestRecommendation(typeId);
	}
	
    public synchronized void refreshBestRecommendation(SphereManager.BestRecommendationType typeId) {
        mBestRecommendationsManager.refreshBestRecommendation(typeId);
    }

	public synchronized Recommendation getRecommendationById(String recommendationId) {
		return  mRecommendationIdToRecommendations.get(recommendationId);
	}

    public synchronized Site getSiteById(String id) {
        return mSites.get(id);
    }

    public synchronized Topic getTopicById(String id) {
        return mTopcis.get(id);
    }

    /**
     * For an unknown id it returns false and persists nothing. Otherwise it marks the cached
     * object and writes the whole hidden set to Preferences on every call.
     */
    public synchronized boolean hideRecommendation(String recommendationId) {
        Recommendation rec = getRecommendationById(recommendationId);
        if (rec != null) {
            rec.setIsHidden(true);
            mHiddenRecomendationsIds.add(recommendationId);
            mPreferences.setHiddenSphereRecommendations(mHiddenRecomendationsIds);
            return true;
        }
        return false;
    }

    /**
     * The best-recommendation manager is reset first. Sites, topics and hidden ids survive, so the
     * next addRecommendation reuses the cached Site and Topic objects.
     */
    public synchronized void resetRecommendations() {
        mBestRecommendationsManager.resetAll();

        mCategoryIdToRecommendations.clear();
        mCategoryIdToContextId.clear();
        mCategoryIdViewedReport.clear();
        mCategories.clear();
        mRecommendationIdToRecommendations.clear();
    }

    public synchronized List<Site> getPreloadedSites(){
        Collection<Site> sites = getSites();
        List<Site> result = new ArrayList<Site>();
        for (Site site : sites) {
            if (site.isPreloaded()){
                result.add(site);
            }
        }
        return result;
    }

    /**
     * Interested sites sort before the others. Collections.sort is stable, so sites with equal
     * interest keep their insertion order; for example [A no, B yes, C no] becomes [B, A, C].
     */
    public synchronized List<Site> getSortedByInterestPreloadedSites() {
        List<Site> sites = getPreloadedSites();
        Comparator<Site> comparator = new Comparator<Site>(){
            @Override
            public int compare(Site s1, Site s2) {
                if (s1.isInterested() == s2.isInterested()) {
                    return 0;
                }
                if ( s1.isInterested() && !s2.isInterested()) {
                    return -1;
                }
                if ( !s1.isInterested() && s2.isInterested()) {
                    return 1;
                }
                return 0;
            }
        };
        Collections.sort(sites, comparator);
        return sites;
    }
}
