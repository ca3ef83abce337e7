/*
 * Builds the GET for recommended sites by passing the fixed path /recommendations/sites to the
 * factory's createGetRequest. All its members are static.
 */
package com.valvoza.emailcommon.outbrain;

import org.apache.http.client.methods.HttpGet;

public class SitesRequestHelper {
    private static final String GET_RECOMMENDED_SITES_ENDPOINT = "/recommendations/sites";

	private static String getRecommnededSitesEndpoint() {
        return "/recommendations/sites";
    }

    public static HttpGet getRecommendedSitesRequest(SphereRequestFactory factory) {
        return factory.createGetRequest(getRecommnededSitesEndpoint());
    }
	
}
