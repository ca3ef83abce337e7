/*
 * Analytics manager that sends events through a Google Analytics utility built with a true flag,
 * sends timed events to Flurry, and sends errors through an error agent. The session hooks do
 * nothing, and the base report id is always null. Every logging method catches any Exception and
 * logs it, so an analytics failure never reaches the caller; only sendMetricsReport lets
 * exceptions propagate.
 */
package com.valvoza.emailcommon.report;

import android.content.Context;

import java.util.Map;

import org.apache.log4j.Logger;

public class GoogleAnalyticsBackgroundManager implements IAnalyticsManager  {

	private GoogleAnalyticsUtility mBackgroundGoogleAnalyticsUtility;
	private ErrorAnalyticsAgent mErrorAnalyticsReport;
	
	private static Logger LOG = Logger.getLogger(GoogleAnalyticsBackgroundManager.class);

	/**
	 * Both collaborators are created once per manager and reused by every call.
	 */
	public GoogleAnalyticsBackgroundManager(Context context) {
		mBackgroundGoogleAnalyticsUtility = new GoogleAnalyticsUtility(context,true);
		mErrorAnalyticsReport = new ErrorAnalyticsAgent(context);
	}

	/**
	 * Start and stop are no-ops, so callers may invoke them in any order.
	 */
	@Override
	public void startBaseReport() {
	}


	@Override
	public void stopBaseReport() {
	}


	/**
	 * Exceptions from sending are logged and swallowed here and in the other overloads.
	 */
	@Override
	public void logEvent(String reportId) {
		try {
			mBackgroundGoogleAnalyticsUtility.sendReport(reportId);
		} catch (Exception e) {
			LOG.error("logEvent failed",e);
		}		
	}


	@Override
	public void logEvent(String reportId, String value) {
		try {
			mBackgroundGoogleAnalyticsUtility.sendReport(reportId, value);
		} catch (Exception e) {
			LOG.error("logEvent failed",e);
		}		
	}


	@Override
	public void logEvent(String category, String action, String label) {
		try {
			mBackgroundGoogleAnalyticsUtility.sendReport(category, action, label);
		} catch (Exception e) {
			LOG.error("logEvent failed",e);
		}		
	}


	@Override
	public void logEvent(String category, String action, Long value) {
		String labelText = null;
		try {
			if ( value != null )
			{
				labelText = value.toString();
			}
			mBackgroundGoogleAnalyticsUtility.sendReport(category, action, value);
		} catch (Exception e) {
			LOG.error("logEvent failed",e);
		}		
		
	}

	
	@Override
	public void logEvent(String category, String action, String label,
			Long value) {
		String labelText = null;
		if ( label != null )
		{
			labelText = label;
		}
		try {
			if ( value != null )
			{
				if ( labelText != null )
				{
					labelText = labelText + "_" + value.toString();
				}
				else
				{
					labelText = value.toString();
				}
			}
			// The utility receives the original label and value.
			mBackgroundGoogleAnalyticsUtility.sendReport(category, action, label, value);
		} catch (Exception e) {
			LOG.error("logEvent failed",e);
		}		
		
	}


	@Override
	public void logEvent(String category, Map<String, String> map) {
		try {
			mBackgroundGoogleAnalyticsUtility.sendReport(category, map);
		} catch (Exception e) {
			LOG.error("logEvent failed",e);
		}		
	}


	@Override
	public void logEvent(String reportId, Map<String, Long> map, boolean flag) {
		try {
			mBackgroundGoogleAnalyticsUtility.sendReport(reportId, map, flag);
		} catch (Exception e) {
			LOG.error("logEvent failed",e);
		}		
	}


	/**
	 * Timed events go to Flurry rather than to the Google utility, so a null report id ends up
	 * logged here instead of thrown.
	 */
	@Override
	public void logTimedEvent(String reportId, boolean start) {
		try {
			FlurryAnalyticsUtility.logTimedEvent(reportId,start);
		} catch (Exception e) {
			LOG.error("logTimedEvent failed",e);
		}		
		
	}


	@Override
	public String getBaseReportId() {
		return null;
	}

	/**
	 * Unlike the other methods, this one has no try/catch, so exceptions from the utility reach
	 * the caller.
	 */
	public void sendMetricsReport(String category, String action, ReportConstants.CustomMetrics customMetrics, int metreicsValue) {
		mBackgroundGoogleAnalyticsUtility.sendMetricsReport(category, action, customMetrics, metreicsValue);
	}

	@Override
	public void logError(String reportId, String message, String errorClass) {
		try {
			// Errors are reported with isException set to false.
			mErrorAnalyticsReport.reportError(reportId,message,errorClass,false);
		} catch (Exception e) {
			LOG.error("logError failed",e);
		}		
	}
	
}
