/*
 * Asks for further recommendations in a category, starting at a given index within a sphere
 * context id. With no context id it sends the parent's request instead; mFactory and mCategoryId
 * come from the parent.
 */
package com.valvoza.emailcommon.outbrain;

import com.google.common.util.concurrent.ListenableFutureTask;

import org.apache.http.client.methods.HttpRequestBase;

public class LoadMoreRecommendationsTask extends LoadRecommendationsTask {

  private String mSphereContextId;
  private int mStartIndex;

  public LoadMoreRecommendationsTask(TaskContext taskContext, SphereRequestFactory factory, String categoryId,
      String sphereContextId, int startIndex) {
    super(taskContext, factory, categoryId);
    mSphereContextId = sphereContextId;
    mStartIndex = startIndex;
  }

  @Override
  protected HttpRequestBase getHttpRequest() {
    // With no context id the start index is not used and the parent's request is sent.
    if (mSphereContextId == null){
      return super.getHttpRequest();
    }
    return SphereRecommendationsRequestHelper.getMoreRecommendationsRequest(mFactory, mStartIndex, mSphereContextId, mCategoryId);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof ListenableFutureTask)) {
      return false;
    }
    if (!(other instanceof LoadMoreRecommendationsTask)){
      return false;
    }
    // Only the category id is compared; start index and context id are left out.
    return ((LoadMoreRecommendationsTask)other).mCategoryId.equals(mCategoryId);
  }
}
