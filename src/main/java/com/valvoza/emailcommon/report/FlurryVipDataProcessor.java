package com.valvoza.emailcommon.report;

import java.util.HashMap;
import java.util.Map;

public class FlurryVipDataProcessor implements IFlurryEventDataProcessor {

	private static final String PARAM_ACTION = "action";

	@Override
	public FlurryEventData getProcessedDataIfRelevant(
			FlurryUnprocessedEventData unprocessedEventData) {
		
		String reportId = unprocessedEventData.reportId;
		// Only "vip_contacts" and "unique_notifications" reports are claimed.
		if (!"vip_contacts".equals(reportId) && 
				!"vip_contacts".equals(reportId) &&
				!"unique_notifications".equals(reportId)) {
			
			return null;
		}
		
		// With no name or an empty value, the value becomes the event name with no parameters. A
		// named event with a null value keeps its name and a null action.
		if (unprocessedEventData.paramName == null || "".equals(unprocessedEventData.paramValue)) {
			return new FlurryEventData(unprocessedEventData.paramValue, new HashMap<String, String>());
		}
		String paramName = unprocessedEventData.paramName;
		String paramValue = unprocessedEventData.paramValue;
		Map<String, String> map = new HashMap<String, String>();
		map.put(PARAM_ACTION, paramValue);
		return new FlurryEventData(paramName, map);
	}

}
