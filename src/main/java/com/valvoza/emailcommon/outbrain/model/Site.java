/*
 * Describes a site: its name, alt name, href, interest flag, interest URL and preload flag. The
 * main constructor assigns a unique id from a static counter shared by all sites. The copy
 * constructor copies that id instead of drawing a new one, so a copy and its original report the
 * same unique id.
 */
package com.valvoza.emailcommon.outbrain.model;

public class Site {

    private String mSiteName;
    private String mAltName;
    private boolean mIsInterested;
    private String mInterestedUrl;
    private long mUniqueId;
    private static long sUniqueIdCounter = 0; // Unique running ID for all
                                                // objects of this kind
    private boolean mIsPreloaded;
    private String mHref;

    public Site(Site site) {
        set(site);
    }

    /**
     * Copies every field, the unique id included, and leaves the counter unchanged.
     */
    private void set(Site site) {
        mAltName = site.mAltName;
        mSiteName = site.mSiteName;
        mIsInterested = site.mIsInterested;
        mInterestedUrl = site.mInterestedUrl;
        mUniqueId = site.mUniqueId;
        mIsPreloaded = site.mIsPreloaded;
        mHref = site.mHref;
    }

    /**
     * The parameter named id is stored as the href; getId instead derives the id from the two
     * names.
     */
    public Site(String altName, String name, String id, boolean isIntereseted, String interestedUrl, boolean isPreloaded) {
        mAltName = altName;
        mSiteName = name;
        mIsInterested = isIntereseted;
        mInterestedUrl = interestedUrl;
        mUniqueId = sUniqueIdCounter++;
        mIsPreloaded = isPreloaded;
        mHref = id;
    }

    public boolean isInterested() {
        return mIsInterested;
    }

    public void setInterested(boolean value) {
        mIsInterested = value;
    }

    public String getSiteName() {
        return mSiteName;
    }

    public String getAltName() {
        return mAltName;
    }
    
    /**
     * Prefers the alt name and falls back to the site name; for example, a null alt name with name
     * "News" gives "News".
     */
    public String getId() {
        String altName = getAltName();
        if (null != altName) {
            return altName;
        }
        return getSiteName();
    }
    
    public long getUniqueId()  {
        return mUniqueId;
    }
    public String getInteresedUrl() {
        return mInterestedUrl;
    }
    
    public boolean isPreloaded() {
        return mIsPreloaded;
    }
    
    public String getHref() {
        return mHref;
    }
    
}
