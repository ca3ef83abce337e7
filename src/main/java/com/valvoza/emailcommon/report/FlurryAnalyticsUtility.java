/*
 * Static wrapper around the Flurry agent that starts and ends sessions, sends plain, parameterized
 * and timed events, and reports errors, writing a debug log line before each agent call. The agent
 * is configured lazily the first time a session starts. The two- and three-string logEvent
 * overloads pass through the shared processor manager, which turns a report id, an optional
 * parameter name and a value into an event name plus parameter map. That result then goes to the
 * String-map overload, which the Long-map overload also reuses after converting its values to
 * strings.
 */
package com.valvoza.emailcommon.report;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

class FlurryAnalyticsUtility {

	private static Logger LOG = Logger.getLogger(FlurryAnalyticsUtility.class);
	/**
	 * One manager is shared by every call, so its processor list is built only once, when the
	 * class loads.
	 */
	private static FlurryEventDataProcessorManager sEventDataProcessorManager = 
			new FlurryEventDataProcessorManager();

	public static void onStartSession(Context context, String userId) {
		
		// Configuration runs only while the configurator reports it is unconfigured, so later
		// session starts skip it.
		if(!FlurryAgentConfigurator.isConfigured() )
		{
			if ( LOG.isDebugEnabled() )
			{
				LOG.debug("About to configrue first time");
			}
			FlurryAgentConfigurator.configure(context);
		}
				
		if ( LOG.isDebugEnabled() )
		{
			LOG.debug("About to start new session: userId = " + userId );			
		}
		// The session starts with the key from the string resource, and the user id is attached
		// only after the session has started.
		FlurryAgent.onStartSession(context, 
				context.getString(R.string.flurry_dev_key) );  
		FlurryAgent.setUserId(userId);
				
	}
		

	public static void onEndSession(Context context) {

		if ( LOG.isDebugEnabled() )
		{
			LOG.debug("About to end session" );			
		}
		FlurryAgent.onEndSession(context);
	}

	public static void logEvent( String reportId ) {
		
		if ( LOG.isDebugEnabled() )
		{
			LOG.debug("About to send report: reportId = " + reportId );			
		}
		FlurryAgent.logEvent(reportId);
	}
	
	/**
	 * With no parameter name, the default processor keys the value as "param" unless a custom
	 * processor claims the report id; for example, logEvent("x", "5") sends event "x" with
	 * {param=5}.
	 */
	public static void logEvent( String reportId, String value ) {
		logEvent(sEventDataProcessorManager.getProcessedData(reportId, null, value));
	}
	

	public static void logEvent( String reportId, String paramName, String value  ) {
		logEvent(sEventDataProcessorManager.getProcessedData(reportId, paramName, value));
	}
	
	/**
	 * The event name comes from the processor and may differ from the report id, since sphere
	 * events are renamed to their parameter name; a null event name makes the map overload throw
	 * NullPointerException.
	 */
	private static void logEvent(FlurryEventData eventData) {
		logEvent(eventData.eventName, eventData.parametersMap);
	}
	

	public static void logEvent( String reportId, Map<String,String> map ) throws NullPointerException {
		if ( reportId == null)
		{
				throw new NullPointerException("reportId");
		}
	
		if ( map == null)
		{
				throw new NullPointerException("map");
		}

		if ( LOG.isDebugEnabled() )
		{
			LOG.debug("About to send report: reportId = " + reportId + " Map = " + debugMap(map) );			
		}
		FlurryAgent.logEvent(reportId, map);
	}

	public static void logEvent( String reportId, Map<String,Long> map, boolean dontTouch ) throws NullPointerException {
		if ( reportId == null)
		{
				throw new NullPointerException("reportId");
		}
	
		if ( map == null)
		{
				throw new NullPointerException("map");
		}

		// Each Long becomes its decimal string, so 42L becomes "42"; a null value makes toString
		// throw NullPointerException.
		Map<String,String> convertedMap = new HashMap<String,String>();
		for (Entry<String, Long> row : map.entrySet()) {
		    String key = row.getKey();
		    Long value = row.getValue();
		    convertedMap.put(key, value.toString());
		}

		logEvent(reportId, convertedMap);
	}

	public static void logTimedEvent( String reportId, boolean start ) throws NullPointerException {
		if ( reportId == null )
		{
			throw new NullPointerException("reportId");
		}
		
		if ( LOG.isDebugEnabled() )
		{
			LOG.debug("About to send timed report: reportId = " + reportId + " startTimer = " + Boolean.toString(start) );			
		}
		// True starts a timed event under this id, and false ends the timed event with the same
		// id.
		if ( start )
		{
			FlurryAgent.logEvent(reportId, true);
		}
		else
		{
			FlurryAgent.endTimedEvent(reportId);
		}
	}

	public static void logError( String reportId, String message, String errorClass, Context context )
				throws NullPointerException {

		if ( reportId == null )
		{
			throw new NullPointerException("reportId");
		}
		
		if ( LOG.isDebugEnabled() )
		{
			LOG.debug("About to send error log report: reportId = " + reportId + " message = " + message + " errorClass" + errorClass );			
		}
		FlurryAgent.onError(reportId, getErrorMessageWithDeviceId( message, context ), errorClass);
	}
	
	/**
	 * A null context returns the message unchanged, and so does a null device id. An IOException
	 * is logged, and the message is then sent without the prefix. Device id D and message M give
	 * "D:M", and a null message is appended as "null".
	 */
	private static String getErrorMessageWithDeviceId( String message, Context context ) {
		if ( context == null )
		{
			return message;
		}
		StringBuilder buffer = new StringBuilder() ;
		try {
			String deviceId = Device.getDeviceId(context);
			if ( deviceId != null )
			{
				buffer.append( deviceId );
				buffer.append(":");
			}
		} catch (IOException e) {
			LOG.warn("reportError() - An error has occured",e);
		}
		buffer.append( message );

		return buffer.toString();
	}

	/**
	 * Each entry is written as "key | value; ", so {a=1} gives "a | 1; ", in the map's own
	 * iteration order.
	 */
	private static String debugMap( Map<String,String> map )
	{
		StringBuilder sb = new StringBuilder();
		for (Entry<String, String> entry : map.entrySet()) {
		    String key = entry.getKey();
		    String value = entry.getValue();
		    sb.append( key + " | " + value +"; ");
		}
		return sb.toString();
	}
}
