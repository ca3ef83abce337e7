package com.valvoza.emailcommon.report;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the ad impression and click counters: the event keeps the report id, and the value is
 * stored under the given parameter name, or under the ad location when none is given.
 */
public class FlurryAdCountersEventDataProcessor implements IFlurryEventDataProcessor {

	@Override
	public FlurryEventData getProcessedDataIfRelevant(FlurryUnprocessedEventData unprocessedEventData) {
		String reportId = unprocessedEventData.reportId;
		if (!ReportConstants.AD_IMPRESSION.equals(reportId) && !ReportConstants.AD_CLICK.equals(reportId)) {
			return null;
		}
		String paramName = unprocessedEventData.paramName;
		if (paramName == null) {
			paramName = ReportConstants.AD_LOCATION_PARAM;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put(paramName, unprocessedEventData.paramValue);
		return new FlurryEventData(reportId, map);
	}
}
