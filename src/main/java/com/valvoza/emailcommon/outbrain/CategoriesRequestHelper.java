/*
 * Builds the GET request for recommended categories by passing the path
 * "/recommendations/categories?limit=9" to the given SphereRequestFactory, which creates the
 * request; the limit of nine is fixed.
 */
package com.valvoza.emailcommon.outbrain;

import org.apache.http.client.methods.HttpGet;

public class CategoriesRequestHelper {
  private static final String GET_RECOMMENDED_CATEGORIES_ENDPOINT = "/recommendations/categories";
  private static final int LIMIT = 9;

  private static String getRecommnededCategoriesEndpoint() {
    return GET_RECOMMENDED_CATEGORIES_ENDPOINT + "?limit=" + LIMIT;
  }

  public static HttpGet getRecommendedCategoriesRequest(final SphereRequestFactory factory) {
    return factory.createGetRequest(getRecommnededCategoriesEndpoint());
  }
}
