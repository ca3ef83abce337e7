/*
 * Holds a topic's alt name, which serves as its id, its display name, an interest flag and an
 * interest URL; the copy constructor copies all four fields.
 */
package com.valvoza.emailcommon.outbrain.model;

public class Topic {

    private String mTopicName;
    private String mAltName; 
    private boolean mIsInterested;
    private String mInterestedUrl;
    
    public Topic(String altName, String name, boolean isInterested, String interestedUrl) {
        mAltName = altName;
        mTopicName = name;
        mIsInterested = isInterested;
        mInterestedUrl = interestedUrl;
    }
    
    public Topic(Topic topic) {
        mAltName = topic.mAltName;
        mTopicName = topic.mTopicName;
        mIsInterested = topic.mIsInterested;
        mInterestedUrl = topic.mInterestedUrl;
    }

    public boolean isInterested() {
        return mIsInterested;
    }

    /**
     * The interest flag is the only field that can change after construction.
     */
    public void setInterested(boolean value) {
        mIsInterested = value;
    }

    public String getTopicName() {
        return mTopicName;
    }

    public String getAltName() {
        return mAltName;
    }
    
    /**
     * Returns the alt name with no fallback to the topic name, unlike Site.getId, so the result
     * can be null.
     */
    public String getId() {
        return getAltName();
    }
    
    public String getInteresedUrl() {
        return mInterestedUrl;
    }
}
