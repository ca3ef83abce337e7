/*
 * Carries one category's id, its recommendation list and its context id together. Each field is
 * set only in the constructor and returned as passed, and the list reference is kept, not copied.
 */
package com.valvoza.emailcommon.outbrain;

import com.valvoza.emailcommon.outbrain.model.Recommendation;

import java.util.List;

public class RecommendationsResponse {
	private String mCategoryId;
	private List<Recommendation> mRecommendations;
	private String mContextId;

	public RecommendationsResponse(String categoryId,
			List<Recommendation> recommendations,
			String contextId) {
		mCategoryId = categoryId;
		mRecommendations = recommendations;
		mContextId = contextId;
	}
	
	public String getSphereContextId(){
	    return mContextId;
	}

	public String getCategoryId() {
		return mCategoryId;
	}
	
	public List<Recommendation> getRecommendations() {
		return mRecommendations;
	}
}
