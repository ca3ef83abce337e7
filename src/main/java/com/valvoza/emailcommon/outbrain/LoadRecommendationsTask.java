/*
 * Fetches recommendations for one category and stores them in the data cache reached through
 * mTaskContext. getHttpRequest builds the request from the factory and the category id. parse
 * turns a JSON body that holds an items array into Recommendation objects, each with its optional
 * Site and its Topic list, and adds them one by one to the cache under mCategoryId. After the loop
 * it also records the category's context id and its viewed-report url in the cache, including when
 * parsing failed.
 */
package com.valvoza.emailcommon.outbrain;

import com.valvoza.emailcommon.outbrain.model.Recommendation;
import com.valvoza.emailcommon.outbrain.model.Site;
import com.valvoza.emailcommon.outbrain.model.Topic;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoadRecommendationsTask extends BaseTask<Void> {
	private final static Logger LOG = Logger.getLogger(LoadRecommendationsTask.class);
	
	protected SphereRequestFactory mFactory;

    private final String JSON_ROOT_NODE = "items"; // NOI18N
    private final String JSON_DOCUMENT_NODE = "document";
    private final String JSON_SITE_NODE = "site";
    private final String JSON_TOPICS_NODE = "topics";
	protected String mCategoryId;

	public LoadRecommendationsTask(TaskContext taskContext,
			                       SphereRequestFactory factory,
			                       String categoryId) {
		super(taskContext);
		mFactory = factory;
		mCategoryId = categoryId;
	}

	/**
	 * Equality rests on the category id alone, so two tasks for the same category compare equal
	 * even when their factories or contexts differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (! (o instanceof LoadRecommendationsTask)){
			return false;
		}
		return ((LoadRecommendationsTask)o).mCategoryId.equals(mCategoryId);
	}

	@Override
	protected HttpRequestBase getHttpRequest() {
		return SphereRecommendationsRequestHelper.getRecommendationsRequest(mFactory, mCategoryId);
	}

	/**
	 * The top-level contextId and _actions.reportViewed are read before the items. If either is
	 * missing, the JSONException jumps past the whole loop, so no item is stored. For example, a
	 * body with contextId but no _actions stores the context id, leaves the viewed url null and
	 * adds no recommendations.
	 */
	@Override
	protected Void parse(String json) {
	    String contextId = null;
	    String shownUrl = null; //Url used to report that the items were viewed
		try {
			JSONObject root = new JSONObject(json);
            contextId = root.getString("contextId");
            shownUrl = root.getJSONObject("_actions").getString("reportViewed");
			JSONArray docsArray = root.getJSONArray(JSON_ROOT_NODE);
			int docsLength = docsArray.length();
			for (int i = 0; i < docsLength; i++) {
                // The inner catch takes any Exception, so one malformed item is logged and dropped
                // while the items after it are still parsed. A missing thumbnail, promoted flag,
                // click action, document field or topic field all count as malformed.
                try {
                    //A failure skips only the current item
    			    JSONObject item = docsArray.getJSONObject(i);
    			    // Thumbnail
                    String imageUrl = item.getString("thumbnail");
    
                    // Promoted
                    boolean isPromoted = item.getBoolean("promoted");
    
                    //Click Url
                    String clickUrl = item.getJSONObject("_actions").getString("click");
    
                    //Document
                    JSONObject doc = item.getJSONObject(JSON_DOCUMENT_NODE);
                    String userUrl = doc.getString("url");
                    String title = doc.getString("title");
                    
    				String docHref = doc.getString("_href");
    
                    // The interest flag has three states: null when the key is absent or JSON
                    // null, otherwise the stored boolean.
                    Boolean isDocInterested = null;
                    if (!doc.isNull("interested")){
                        isDocInterested = doc.getBoolean("interested");
                    }
    
                    JSONObject actions = doc.getJSONObject("_actions");
                    String interestUrl =  actions.getString("setInterest");
                    
                    //Site
                    Site site = null;
                    // A document without a site node, or with a null one, leaves site null, and
                    // the recommendation is stored with no site.
                    boolean isSiteExists = !doc.isNull(JSON_SITE_NODE);
                    if (isSiteExists ) {
                        JSONObject siteObj = doc.getJSONObject(JSON_SITE_NODE);
                        String siteHref = siteObj.getString("_href");
                        String siteName = siteObj.getString("name");
                        String siteAltName = siteObj.getString("alternateName");
                        
                        // Without site actions the Site keeps only its name; the alternate name,
                        // href and interest action are dropped, and interest is false.
                        if (!siteObj.isNull("_actions")){
                            String siteInterestedAction = siteObj.getJSONObject("_actions").getString("setInterest");
                            // optBoolean yields false when the key is absent or not a boolean, so
                            // a missing flag reads as not interested.
                            boolean isSiteInterested = siteObj.optBoolean("interested"); 
                            site = new Site(siteAltName, siteName, siteHref, isSiteInterested, siteInterestedAction, false);
                        }
                        else {
                            //Log an occurrence where we have no action for site
                            LogMF.debug(LOG, "Shphere item {0} from site {1} is missing site action", title, siteName);
                            //Site without an interest action
                            site = new Site(null, siteName, null, false, null, false);
                        }
                    }
    
                    //Topics
                    JSONArray topicsArray = doc.getJSONArray(JSON_TOPICS_NODE);
                    List<Topic> topics = new ArrayList<Topic>();
                    {
                       // The topics array is required, and one topic lacking a name or
                       // _actions.setInterest aborts the whole item. The topic name is passed as
                       // both of the first two Topic arguments.
                       int topicsLength = topicsArray.length();
                       for (int j = 0; j < topicsLength; j++) {
                           JSONObject topicObj = topicsArray.getJSONObject(j);
                           String topicName = topicObj.getString("name");
                           String topicInterestedAction = topicObj.getJSONObject("_actions").getString("setInterest");
                           boolean isTopicInterested = topicObj.optBoolean("interested");
                           Topic topic = new Topic(topicName, topicName, isTopicInterested, topicInterestedAction);
                           topics.add(topic);
                       }
                    }
    
                    // The cache either reuses an already cached recommendation with the same id or
                    // stores a copy, then appends it to this category's list.
                    Recommendation rec = new Recommendation(docHref, clickUrl, userUrl, title, imageUrl, null, site, topics, interestUrl, isDocInterested, false, isPromoted, false);
                    mTaskContext.getDataCache().addRecommendation(mCategoryId, rec);
                }
                catch (Exception e){
                    LOG.error("Failed to parse recommendation", e);
                }			    
			}
		} catch (JSONException e) {
            LOG.error("Failed to parse recommendations", e);
		}
		
		// These two writes run after any parse failure too, so a failed response can overwrite an
		// earlier context id or viewed url with null.
		mTaskContext.getDataCache().setCategoryContextId(mCategoryId, contextId);
		mTaskContext.getDataCache().setCategoryViewedUrl(mCategoryId, shownUrl);
		return null;
	}
}
