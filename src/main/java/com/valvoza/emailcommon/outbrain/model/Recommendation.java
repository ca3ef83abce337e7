/*
 * Holds one recommendation's links, text, image, categories, topics and site, plus state that can
 * change: hidden, interested, and whether it has been reported to analytics as viewed. Objects
 * built with assignUniqueId take the next value of a static counter shared by all recommendations.
 * Those ids therefore run 0, 1, 2… in order of construction; all other objects get -1.
 */
package com.valvoza.emailcommon.outbrain.model;

import java.util.List;

public class Recommendation {
    private long mUniqueId;
    private String mDocHref;
    private String mBody;
    private String mClickUrl;
    private String mUrl;
    private String mImageUrl;
    private List<Category> mCategories;
    private Site mSite;
    private List<Topic> mTopics;
    private String mInterestedUrl;
    /**
     * A boxed Boolean, so it can be null; setIsInteresting accepts null as well.
     */
    private Boolean mIsInterested;
    private boolean mIsHidden;
    private static long sUniqueIdCounter = 0; //Static counter for all recommendations
    private boolean mIsPromoted;
    private boolean mHasBeenReportedToAnalyticsAsViewed;

    public Recommendation(String href, String clickUrl, String url, String body, String image, List<Category> categories,
            Site site, List<Topic> topics, String interestedUrl, Boolean isInteresting, Boolean isRecomendationHidden,
            boolean isPromoted, boolean assignUniqueId) {
        if (assignUniqueId) {
            // Post-increment: the first recommendation built with an id gets 0, and the counter
            // moves on to 1.
            mUniqueId = sUniqueIdCounter++;
        } else {
            mUniqueId = -1; //Dummy ID
        }
        mDocHref = href;
        mClickUrl = clickUrl;
        mUrl = url;
        mBody = body;
        mImageUrl = image;
        mCategories = categories;
        mTopics = topics;
        mSite = site;
        mInterestedUrl = interestedUrl;
        mIsInterested = isInteresting;
        // isRecomendationHidden is a Boolean unboxed into a primitive field, so passing null
        // throws a NullPointerException.
        mIsHidden = isRecomendationHidden;
        mIsPromoted = isPromoted;
        // Every new object starts as not reported; callers set the flag through
        // setHasBeenReportedToAnalyticsAsViewed.
        mHasBeenReportedToAnalyticsAsViewed = false;
    }

    // This is each sphere's recommendation ID
    public String getId() { 
        // Returns the same value as getDocHref.
        return mDocHref;
    }
    
    // This is our own locally assigned unique ID
    public long getUniqueId() { 
        return mUniqueId;
    }
    
    public String getImageURL() {
        return mImageUrl;
    }

    public String getBody() {
        return mBody;
    }
    
    public String getClickUrl() {
        return mClickUrl;
    }
    public String getUrl() {
        return mUrl;
    }
    
    public List<Category> getCategories() {
        return mCategories;
    }
    
    public Site getSite() {
        return mSite;
    }
    
    public String getInteresedUrl() {
        return mInterestedUrl;
    }
    
    public List<Topic>  getTopics() {
        return mTopics;
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public void setIsHidden(boolean value) {
        mIsHidden = value;
    }
    
    public void setIsInteresting(Boolean value) {
        mIsInterested = value;
    }
    
    public Boolean isInterested() {
        return mIsInterested;
    }

    public String getDocHref() {
        return mDocHref;
    }

    public Boolean isPromoted() {
        // Boxes the primitive field, so it never returns null.
        return mIsPromoted;
    }

    public boolean getHasBeenReportedToAnalyticsAsViewed() {
        return mHasBeenReportedToAnalyticsAsViewed;
    }

    public void setHasBeenReportedToAnalyticsAsViewed(boolean mIsReportedToAnalyticsAsViewed) {
        this.mHasBeenReportedToAnalyticsAsViewed = mIsReportedToAnalyticsAsViewed;
    }

}
