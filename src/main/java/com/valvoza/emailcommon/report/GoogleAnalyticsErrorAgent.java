/*
 * Sends error reports as Google Analytics exception hits. It uses a tracker chosen once, at
 * construction, by the type of the current process. Each message is prefixed with the device id
 * and the error origin. Failures while building or sending a report are logged and not rethrown.
 */
package com.valvoza.emailcommon.report;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.utility.ProcessTypeUtility;
import com.valvoza.emailcommon.utility.ProcessTypeUtility.ServiceType;

import org.apache.log4j.Logger;

class GoogleAnalyticsErrorAgent 
{
	private static final Logger LOG = Logger
			.getLogger(GoogleAnalyticsErrorAgent.class);

	private Tracker mTracker;

	GoogleAnalyticsErrorAgent(Context context)
	{
		ServiceType serviceType =ProcessTypeUtility.getTypeOfCurrentProcess(); 
		
		String trackerId = getTrackingIdByProcessType(context,serviceType);
		// With an unknown process type, mTracker stays null; each later reportError call then
		// throws inside its try block, and the exception is logged.
		if ( trackerId == null)
		{
			LOG.error("Failed to report error. Can't get the tracking ID");
			return;
		}
		mTracker = GoogleAnalyticsTrackerManager.getInstance().getTracker(context,trackerId);
		
		
	}

	void reportError(Context context,String message,
			String errorOrigin,boolean isException) {
		// A null context skips the report without logging.
		if (context == null) {
			return;
		}
	
		try {
			// The description has the form "D:[origin] - message" for device id D.
			StringBuilder sb = new StringBuilder();
			sb.append(Device.getDeviceId(context));
			sb.append(":");

			sb.append("[");
			sb.append(errorOrigin);
			sb.append("] - ");
			sb.append(message);
			String finalMessage = sb.toString();
			
			// isException decides whether the hit is marked fatal.
			mTracker.send(new HitBuilders.ExceptionBuilder()
	        .setDescription(finalMessage)
	        .setFatal(isException)
	        .build());

		} catch (Exception e) {
			LOG.error("reportError() - An error has occured", e);
		}
	}

	/**
	 * Only the main, engine and exchange process types map to a tracking-id resource; any other
	 * type yields null.
	 */
	private static String getTrackingIdByProcessType(Context context,ServiceType serviceType )
	{
		String trackingID;
		switch ( serviceType )
		{
		case MAIN_APPLICATION:
			trackingID = context.getString(R.string.google_app_error);
			break;
		case ENGINE_APPLICATION:
			trackingID = context.getString(R.string.google_engine_error);
			break;
		case EXCHANGE_APPLICATION:
			trackingID = context.getString(R.string.google_exchange_error);
			break;
		default:
			trackingID = null;
			break;
		
		}
		return trackingID;
	}
}
