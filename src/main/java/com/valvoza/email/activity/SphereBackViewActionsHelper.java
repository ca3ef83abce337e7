package com.valvoza.email.activity;

import com.valvoza.emailcommon.outbrain.SphereManager;
import com.valvoza.emailcommon.outbrain.model.Recommendation;

/**
 * isInterested is tri-state: null means no vote, true liked, false disliked.
 */
public class SphereBackViewActionsHelper {

    /**
     * toggles like status of recommendation
     * 
     * @param sphereManager
     * @param recommendation
     * @return true if we liked it, otherwise false
     */
    public static boolean toggleInterestedInRecommendation(SphereManager sphereManager, Recommendation recommendation) {
        boolean newValue = false;

        // The null check comes first because unboxing null would throw. A dislike or no vote
        // becomes a like, and a second like resets the vote to null.
        if( recommendation.isInterested() != null && recommendation.isInterested() ) {
            // already liked recommendation, toggle it off, reset vote.
            sphereManager.setInteresetdInRecommendation(recommendation.getId (), null);
            newValue = false;
        } else {
            // wasn't interested, swap it.
            sphereManager.setInteresetdInRecommendation(recommendation.getId(), true);
            newValue = true;
        }

        return newValue;

    }

    public static boolean toggleUnInterestedInRecommendation(SphereManager sphereManager, Recommendation recommendation) {
        boolean newValue = false;

        // This mirrors the like toggle. A like or no vote becomes a dislike, and a second dislike
        // resets the vote to null.
        if( recommendation.isInterested() != null && !recommendation.isInterested() ) {
            // already disliked recommendation, toggle it off, reset vote.
            sphereManager.setInteresetdInRecommendation(recommendation.getId(), null);
            newValue = false;
        } else {
            // wasn't disliked, swap it.
            sphereManager.setInteresetdInRecommendation(recommendation.getId(), false);
            newValue = true;
        }

        return newValue;
    }
}
