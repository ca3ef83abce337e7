/*
 * Final-field holder for the event name and parameter map handed to the Flurry agent; the map is
 * stored by reference.
 */
package com.valvoza.emailcommon.report;

import java.util.Map;

public class FlurryEventData {

	public final String eventName;
	public final Map<String, String> parametersMap;

	public FlurryEventData(String eventName, Map<String, String> parametersMap) {
		super();
		this.eventName = eventName;
		this.parametersMap = parametersMap;
	}
	
}
