package com.valvoza.emailcommon.report;

import java.util.Map;

/**
 * Reporting calls shared by the app-level and session-level analytics managers.
 */
public interface IAnalyticsElement {
	/**
	 * Generic log event for user interaction.
	 *
	 * @param eventId used as the event_id in analytics
	 */
	void logEvent(String eventId);
	
	/**
	 * Generic log event for user interaction with an additional quick string parameter
	 *
	 * @param eventId used as the event_id in analytics
	 * @param anAdditionalDataString used as the event_param in analytics
	 */
	void logEvent(String eventId, String anAdditionalDataString);
	
	/**
	 * Generic log event for user interaction with additional string parameters,
	 * passing each pair as a 'param_name':'param_value' to analytics
	 *
	 * @param eventId used as the event_id in analytics
	 * @param dataMap key-value pairs to report
	 */
	void logEvent(String eventId, Map<String, String> dataMap);

    /**
     * Generic log event for user interaction with additional numeric parameters,
     * passing each pair as a 'param_name':'param_value' to analytics
     *
     * @param eventId used as the event_id in analytics
     * @param dataMap key-value pairs to report
     */
    void logEvent(String eventId, Map<String, Long> dataMap, boolean shouldUseStringValues);
    
    /**
	 * Generic start/end of timed event
	 * 
	 * @param aReportId
	 *            used as the event_id in analytics
	 * @param isStartEvent
	 *            whether the event marks this start of a timed event - if false,
	 *            it means its end
	 */
	void logTimedEvent(String aReportId, boolean isStartEvent);

    /**
     * Generic log event for user interaction with additional parameters
     *
     * @param aCategory   used as the event category in analytics
     * @param anAction    used as the event action in analytics
     * @param aLabel      used as the event label in analytics
     * @param anAdditionalData numeric value of the event
     */
    void logEvent(String aCategory, String anAction, String aLabel,
                         Long anAdditionalData);

    /**
     * Shorter form of the four-argument logEvent, with no numeric value.
     */
    void logEvent(String aCategory, String anAction, String anAdditionalData);

    /**
     * Shorter form of the four-argument logEvent, with no label.
     */
    void logEvent(String aCategory, String anAction, Long anValue);
    
    /**
	 * Log an error
	 * 
	 * @param context
	 *            context of the error
	 * @param errorType
	 *            type of the error
	 * @param logMsg
	 *            the error message
	 */
	void logError(String context, String errorType, String logMsg);

	String getBaseReportId();
}
