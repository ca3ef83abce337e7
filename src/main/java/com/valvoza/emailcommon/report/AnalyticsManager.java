package com.valvoza.emailcommon.report;

import android.content.Context;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Routes reports to Flurry and to the foreground Google Analytics trackers. Every call catches and
 * logs its exceptions, so reporting failures do not reach the caller. The base report id, when
 * given, is the screen reported by startBaseReport.
 */
public class AnalyticsManager implements IAnalyticsManager {

	private static Logger LOG = Logger.getLogger(AnalyticsManager.class);

	private final Context mContext;
	private final String mBaseReportId;
	private GoogleAnalyticsUtility mGoogleAnalyticsUtility;
	private ErrorAnalyticsAgent mErrorAnalyticsAgent;

	public AnalyticsManager(Context context, String baseReportId) {
		mContext = context;
		mBaseReportId = baseReportId;
		mGoogleAnalyticsUtility = new GoogleAnalyticsUtility(context);
	}

	@Override
	public void startBaseReport() {
		if (mBaseReportId == null) {
			return;
		}
		try {
			mGoogleAnalyticsUtility.sendScreenReport(mBaseReportId);
			FlurryAnalyticsUtility.logEvent(mBaseReportId);
		} catch (Exception e) {
			LOG.error("startBaseReport failed", e);
		}
	}

	@Override
	public void stopBaseReport() {
	}

	@Override
	public void logEvent(String reportId) {
		try {
			FlurryAnalyticsUtility.logEvent(reportId);
			mGoogleAnalyticsUtility.sendReport(reportId);
		} catch (Exception e) {
			LOG.error("logEvent failed", e);
		}
	}

	@Override
	public void logEvent(String reportId, String value) {
		try {
			FlurryAnalyticsUtility.logEvent(reportId, value);
			mGoogleAnalyticsUtility.sendReport(reportId, value);
		} catch (Exception e) {
			LOG.error("logEvent failed", e);
		}
	}

	@Override
	public void logEvent(String reportId, String paramName, String value) {
		try {
			FlurryAnalyticsUtility.logEvent(reportId, paramName, value);
			mGoogleAnalyticsUtility.sendReport(reportId, paramName, value);
		} catch (Exception e) {
			LOG.error("logEvent failed", e);
		}
	}

	@Override
	public void logEvent(String reportId, String paramName, Long value) {
		try {
			FlurryAnalyticsUtility.logEvent(reportId, paramName, value == null ? null : value.toString());
			mGoogleAnalyticsUtility.sendReport(reportId, paramName, value);
		} catch (Exception e) {
			LOG.error("logEvent failed", e);
		}
	}

	@Override
	public void logEvent(String category, String action, String label, Long value) {
		try {
			FlurryAnalyticsUtility.logEvent(category, action, label);
			mGoogleAnalyticsUtility.sendReport(category, action, label, value);
		} catch (Exception e) {
			LOG.error("logEvent failed", e);
		}
	}

	@Override
	public void logEvent(String reportId, Map<String, String> map) {
		try {
			FlurryAnalyticsUtility.logEvent(reportId, map);
			mGoogleAnalyticsUtility.sendReport(reportId, map);
		} catch (Exception e) {
			LOG.error("logEvent failed", e);
		}
	}

	@Override
	public void logEvent(String reportId, Map<String, Long> map, boolean shouldUseStringValues) {
		try {
			FlurryAnalyticsUtility.logEvent(reportId, map, shouldUseStringValues);
			mGoogleAnalyticsUtility.sendReport(reportId, map, shouldUseStringValues);
		} catch (Exception e) {
			LOG.error("logEvent failed", e);
		}
	}

	@Override
	public void logTimedEvent(String reportId, boolean start) {
		try {
			FlurryAnalyticsUtility.logTimedEvent(reportId, start);
		} catch (Exception e) {
			LOG.error("logTimedEvent failed", e);
		}
	}

	@Override
	public void logError(String reportId, String message, String errorClass) {
		try {
			if (mErrorAnalyticsAgent == null) {
				mErrorAnalyticsAgent = new ErrorAnalyticsAgent(mContext);
			}
			mErrorAnalyticsAgent.reportError(reportId, message, errorClass, false);
		} catch (Exception e) {
			LOG.error("logError failed", e);
		}
	}

	@Override
	public String getBaseReportId() {
		return mBaseReportId;
	}
}
