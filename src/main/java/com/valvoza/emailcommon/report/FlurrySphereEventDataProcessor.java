/*
 * Claims only reports with id "sphere" and renames the event to the parameter name. It then shapes
 * the value into parameters according to which name group matches: an "action" value, a fixed-name
 * value, a split site-like pair, a split location/result pair, or no parameters. Unknown names
 * return null, which lets the manager fall back to the default processor.
 */
package com.valvoza.emailcommon.report;

import java.util.HashMap;
import java.util.Map;

public class FlurrySphereEventDataProcessor implements IFlurryEventDataProcessor {

	private static final String DEFAULT_ACTION_PARAM_NAME = "action";

	/**
	 * Both category constants hold "category_name", so tab-click and load-more events share one
	 * parameter key.
	 */
	private static final String SPHERE_CATEGORY_LOAD_MORE_PARAM_NAME = 	"category_name";
	
	private static final String SPHERE_CATEGORY_TAB_CLICKED_PARAM_NAME = "category_name";
	
	private static final String SITE_LIKE_TOGGLE_SITE_NAME_PARAM_NAME = "site_name";
		
	private static final String RECOMMENDATION_OPEN_IS_PROMOTED_PARAM_NAME = "is_promoted";
	
	private static final String SELECTED_LOCATION_PARAM_NAME = "selected_loc";
	
	private static final String RESULT_STATUS_PARAM_NAME = "result";
	
	@Override
	public FlurryEventData getProcessedDataIfRelevant(
			FlurryUnprocessedEventData unprocessedEventData) {
		
		// Returning null for other report ids leaves them to later processors or the default.
		if (!"sphere".equals(unprocessedEventData.reportId)) {
			return null;
		}
		
		String paramName = unprocessedEventData.paramName;
		
		
		// For example, name "sphere_view_menu_ACT" with value "open" gives event
		// "sphere_view_menu_ACT" with {action=open}.
		if ("sphere_conv_list_recommendation_ACT".equals(paramName) ||
				"sphere_view_recommendation_ACT".equals(paramName) ||
				"sphere_view_menu_ACT".equals(paramName) ||
				"sphere_view_menu_ACT".equals(paramName) ||
				"sphere_view_topic_like_toggle_ACT".equals(paramName) ||
				"sphere_web_view_recommendation_ACT".equals(paramName)) {
			
			return processStandardEvent(paramName, unprocessedEventData);
		}
		else if ("sphere_view_category_tab_clicked_ACT".equals(paramName)) {
			
			return processEventWithSpecifiedParamName(paramName, SPHERE_CATEGORY_TAB_CLICKED_PARAM_NAME,
					unprocessedEventData);
		}
		else if ("sphere_view_load_more_ACT".equals(paramName)) {
			
			return processEventWithSpecifiedParamName(paramName, SPHERE_CATEGORY_LOAD_MORE_PARAM_NAME,
					unprocessedEventData);
		}
		else if ("sphere_conv_list_recommendation_open_ACT".equals(paramName) ||
				"sphere_view_recommendation_open_ACT".equals(paramName) ||
				"sphere_web_view_recommendation_open_ACT".equals(paramName)) {
			
			return processEventWithSpecifiedParamName(paramName, RECOMMENDATION_OPEN_IS_PROMOTED_PARAM_NAME,
					unprocessedEventData);
		}
		else if ("sphere_view_site_like_toggle_ACT".equals(paramName) || 
				"sphere_first_time_tutorial_site_like_toggle_ACT".equals(paramName) ||
				"sphere_favorite_sites_site_like_toggle_ACT".equals(paramName)) {
			
			return processSiteLikeToggleEvent(paramName, unprocessedEventData);
		}
		else if ("sphere_display_loc_config_selected_ACT".equals(paramName)) {
			
			return processPositionSelectionEvent(paramName, unprocessedEventData);
		}
		// This is a separate if after the chain, but every earlier branch returns, so it is
		// reached only when none matched.
		if ("sphere_view_sphere_logo_clicked_ACT".equals(paramName) ||
				"sphere_tutorial_sphere_logo_clicked_ACT".equals(paramName) ||
				"sphere_conv_list_top_bar_icon_click_ACT".equals(paramName)) {
			
			return processEventWithoutParameters(paramName);
		}
		
		return null;
	}

	private FlurryEventData processStandardEvent(String eventName,
			FlurryUnprocessedEventData unprocessedEventData) {
		return processEventWithSpecifiedParamName(eventName, DEFAULT_ACTION_PARAM_NAME, unprocessedEventData);
	}

	/**
	 * A null value is stored as a null map entry rather than rejected.
	 */
	private FlurryEventData processEventWithSpecifiedParamName(String eventName, String specifiedParamName,
			FlurryUnprocessedEventData unprocessedEventData) {
		
		Map<String, String> parametersMap = new HashMap<String, String>();
		parametersMap.put(specifiedParamName, unprocessedEventData.paramValue);
		return new FlurryEventData(eventName, parametersMap);
	}
	
	/**
	 * The empty map still lets the map overload send the event, since it rejects only a null map.
	 */
	private FlurryEventData processEventWithoutParameters(String eventName) {
		
		Map<String, String> parametersMap = new HashMap<String, String>();
		return new FlurryEventData(eventName, parametersMap);
	}
	
	private FlurryEventData processSiteLikeToggleEvent(String eventName,
			FlurryUnprocessedEventData unprocessedEventData) {
		// The value must split into exactly two pieces on "_". "cnn_1" gives {site_name=cnn,
		// action=1}. "a_b_c" gives three pieces and falls back to {action=a_b_c}. "cnn_" loses its
		// trailing empty piece and also falls back. A null value throws NullPointerException.
		String[] vals = unprocessedEventData.paramValue.split("_");
		if (vals.length != 2) {
			return processStandardEvent(eventName, unprocessedEventData);
		}
		
		String siteName = vals[0];
		String likeUnlikeNumeric = vals[1];
		Map<String, String> parametersMap = new HashMap<String, String>();
		parametersMap.put(SITE_LIKE_TOGGLE_SITE_NAME_PARAM_NAME, siteName);
		parametersMap.put(DEFAULT_ACTION_PARAM_NAME, likeUnlikeNumeric);
		return new FlurryEventData(eventName, parametersMap);
	}
	
	private FlurryEventData processPositionSelectionEvent(String eventName,
			FlurryUnprocessedEventData unprocessedEventData) {
		// "top_0" gives {selected_loc=top, result=0}; any other number of pieces falls back to a
		// single "action" entry.
		String[] vals = unprocessedEventData.paramValue.split("_");
		if (vals.length != 2) {
			return processStandardEvent(eventName, unprocessedEventData);
		}
		
		String postionSelected = vals[0];
		String eventResultStatusNumeric = vals[1];
		Map<String, String> parametersMap = new HashMap<String, String>();
		parametersMap.put(SELECTED_LOCATION_PARAM_NAME, postionSelected);
		parametersMap.put(RESULT_STATUS_PARAM_NAME, eventResultStatusNumeric);
		return new FlurryEventData(eventName, parametersMap);
	}

}
