/*
 * Chooses the current best recommendation for each BestRecommendationType from the shared
 * SphereDataCache, keeping one rotating holder per type in a map. getBestRecommendation fetches
 * the type's list and indexes it with that holder, refreshBestRecommendation moves a type on to
 * its next entry, and the reset methods send holders back to the first entry. Every public method
 * is synchronized on the manager, so the map and holders are only changed under that lock.
 */
package com.valvoza.emailcommon.outbrain;

import com.valvoza.emailcommon.outbrain.SphereManager.BestRecommendationType;
import com.valvoza.emailcommon.outbrain.model.Recommendation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BestRecommendationsManager {
  private Map<BestRecommendationType, BestRecommendationHolder> mTypeIdToBestRecommendation
          = new HashMap<SphereManager.BestRecommendationType, BestRecommendationHolder>();
  private SphereDataCache mDataCache;

  public BestRecommendationsManager(SphereDataCache dataCache){
    mDataCache = dataCache;
  }

  /**
   * Types other than ConversationList and SphereWebView get no list, and a null or empty list
   * returns null without moving the index.
   */
  public synchronized Recommendation getBestRecommendation(BestRecommendationType typeId){
    BestRecommendationHolder result = mTypeIdToBestRecommendation.get(typeId);
    if (result == null){
      result = new BestRecommendationHolder();
      mTypeIdToBestRecommendation.put(typeId, result);
    }

    List<Recommendation> recommendations = null;
    switch (typeId) {
      case ConversationList:
        recommendations = mDataCache.getRecommendations("all");
        break;

      case SphereWebView:
        recommendations = mDataCache.getSponsoredRecommendations("all");
        break;

      default:
        break;
    }

    if((recommendations == null) || (recommendations.size() == 0)){
      return null;
    }

    // An index past the end restarts at zero rather than wrapping by size: after five refreshes on
    // a 3-item list, index 5 becomes 0, not 2.
    int bestRecommendationIndex = result.getBestRecommendationIndex(recommendations.size());
    return recommendations.get(bestRecommendationIndex);

  }

  /**
   * No holder is created here, so a type never used stays absent from the map.
   */
  public synchronized void resetBestRecommendation(BestRecommendationType typeId){
    BestRecommendationHolder result = mTypeIdToBestRecommendation.get(typeId);
    if (result == null){
      return;
    }

    result.reset();
  }

  /**
   * Creating the holder here means a refresh before the first get makes that get return the second
   * entry when the list has at least two.
   */
  public synchronized void refreshBestRecommendation(BestRecommendationType typeId){
    BestRecommendationHolder result = mTypeIdToBestRecommendation.get(typeId);
    if (result == null){
      result = new BestRecommendationHolder();
      mTypeIdToBestRecommendation.put(typeId, result);
    }

    result.refreshBestRecommendation();
  }

  public synchronized void resetAll(){
    for (BestRecommendationHolder currentHolder : mTypeIdToBestRecommendation.values()){
      currentHolder.reset();
    }
  }
}
