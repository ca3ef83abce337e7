/*
 * Keeps a rotating index into a recommendation list: each refresh adds one, and reading it resets
 * it to zero once it reaches the list size, so index 3 on a 3-item list reads as 0.
 */
package com.valvoza.emailcommon.outbrain;

public class BestRecommendationHolder {
  private int mBestRecommendationIndex = 0;

  public void reset() {
    mBestRecommendationIndex = 0;
  }

  public int getBestRecommendationIndex(int recommendationSize) {
    if (mBestRecommendationIndex >= recommendationSize){
      mBestRecommendationIndex = 0;
    }
    return mBestRecommendationIndex;
  }

  public void refreshBestRecommendation(){
    mBestRecommendationIndex++;
  }
}
