/*
 * Builds relative recommendation URIs and turns them into HttpGet requests through the given
 * SphereRequestFactory. Every URI asks for at most 20 items with 100x100 thumbnails. A category
 * filter is added unless the id is "all", and follow-up pages also carry the context id and
 * offset.
 */
package com.valvoza.emailcommon.outbrain;

import org.apache.http.client.methods.HttpGet;

public class SphereRecommendationsRequestHelper {

	private final static String GET_RECOMMENDATIONS_LIST_END_POINT = "/recommendations/documents";	
	private final static int LIMMIT = 20;
	private final static String DEFAULT_IMAGE_SIZE = "100x100";

	private static String getRecommendationsEndpoint() {
		return new StringBuilder()
				.append(GET_RECOMMENDATIONS_LIST_END_POINT)
				.append("?")
				.append("limit=")
				.append(LIMMIT)
				.append("&thumbnailSize=")
				.append(DEFAULT_IMAGE_SIZE)
				.toString();
	}
	
	private static String getRecommendationsEndpoint(String categoryId) {
		String base = getRecommendationsEndpoint();
		// The "all" id gets no filter, so it fetches across every category; any other id is
		// appended exactly as given.
		if ("all".equals(categoryId)) {
			return base;
		} else {
			return new StringBuilder()
					.append(base)
					.append("&filter=categories:")
					.append(categoryId)
					.toString();
		}		
	}

	public static HttpGet getRecommendationsRequest(SphereRequestFactory factory, String categoryId) {
		String uri = getRecommendationsEndpoint(categoryId);
		return factory.createGetRequest(uri);
	}
	
	/**
	 * For example, "news", context "c1" and startIndex 20 give
	 * /recommendations/documents?limit=20&thumbnailSize=100x100&filter=categories:news&contextId=c1&offset=20.
	 */
	private static String getMoreRecommendationsEndpoint(int startIndex, String sphereContextId, String categoryId) {
		String baseUri = getRecommendationsEndpoint(categoryId);
		return new StringBuilder()
				.append(baseUri)
				.append("&")
				.append("contextId=")
				.append(sphereContextId)
				.append("&")
				.append("offset=")
				.append(startIndex)
				.toString();
	}

	public static HttpGet getMoreRecommendationsRequest(SphereRequestFactory factory, int startIndex, String sphereContextId, String categoryId) {
		String uri = getMoreRecommendationsEndpoint(startIndex, sphereContextId, categoryId);
		return factory.createGetRequest(uri);
	}
	
}
