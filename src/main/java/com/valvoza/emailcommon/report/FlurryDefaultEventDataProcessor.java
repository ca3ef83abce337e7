/*
 * Fallback processor that accepts any event with a report id. It wraps the single value in a
 * one-entry map keyed by the given parameter name, or by "param" when none is given, and keeps the
 * report id as the event name.
 */
package com.valvoza.emailcommon.report;

import java.util.HashMap;
import java.util.Map;

public class FlurryDefaultEventDataProcessor implements IFlurryEventDataProcessor {

	private static final String DEFAULT_PARAMETER_NAME = "param";

	@Override
	public FlurryEventData getProcessedDataIfRelevant(
			FlurryUnprocessedEventData unprocessedEventData) {
		
		// A null report id throws instead of returning null.
		if (unprocessedEventData.reportId == null) {
			throw new NullPointerException("reportId");
		}
		String paramName = unprocessedEventData.paramName;
		String paramValue = unprocessedEventData.paramValue;
		
		if (paramName == null) {
			paramName = DEFAULT_PARAMETER_NAME;
		} 
		Map<String, String> map = new HashMap<String, String>();
		map.put(paramName, paramValue);
		return new FlurryEventData(unprocessedEventData.reportId, map);
	}

}
