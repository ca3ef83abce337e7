/*
 * Fetches the recommended categories and adds each entry to the task context's data cache as a
 * Category built from its "alternateName" as id and its "name" as display text. The body must be a
 * JSON array; if it cannot be parsed, that is logged and nothing is added. The task's result is
 * always null, since its effect is on the cache.
 */
package com.valvoza.emailcommon.outbrain;

import com.valvoza.emailcommon.outbrain.model.Category;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadCategoriesTask extends BaseTask<Void>{
  private static final Logger LOG = Logger.getLogger(LoadCategoriesTask.class);
  private SphereRequestFactory mFactory;

  public LoadCategoriesTask(TaskContext taskContext, SphereRequestFactory factory) {
    super(taskContext);
    mFactory = factory;
  }

  @Override
  protected HttpRequestBase getHttpRequest() {
    return CategoriesRequestHelper.getRecommendedCategoriesRequest(mFactory);
  }

  @Override
  protected Void parse(String content) {
    try {
      JSONArray catgoriesJson = new JSONArray(content);
      for (int i = 0, n = catgoriesJson.length(); i < n ; i++) {
        // Each entry has its own try, so a bad entry is logged and skipped; if entry 1 of three
        // lacks "name", entries 0 and 2 are still added.
        try{
          JSONObject currRecommendationJson = catgoriesJson.getJSONObject(i);
          String catgoryId = currRecommendationJson.getString("alternateName");
          String categoryNameToDisplay = currRecommendationJson.getString("name");

          Category category = new Category(catgoryId, categoryNameToDisplay);
          mTaskContext.getDataCache().addCategory(category);
        } catch(Exception e){
          LOG.error("Failed to parse category", e);
        }
      }
    } catch(Exception e){
      LOG.error("Failed to parse categories", e);
    }

    return null;
  }

  /**
   * Any two instances compare equal, whatever factory or context they hold.
   */
  @Override
  public boolean equals(Object other) {
    return other instanceof LoadCategoriesTask;
  }
}
