package com.valvoza.emailcommon.report;

import android.content.Context;

/**
 * Reports an error to Flurry (under its report id) and as an exception hit to the Google Analytics
 * error tracker of the current process.
 */
public class ErrorAnalyticsAgent {

	private final Context mContext;
	private final GoogleAnalyticsErrorAgent mGoogleAnalyticsErrorAgent;

	public ErrorAnalyticsAgent(Context context) {
		mContext = context;
		mGoogleAnalyticsErrorAgent = new GoogleAnalyticsErrorAgent(context);
	}

	public void reportError(String reportId, String message, String errorClass, boolean isException) {
		FlurryAnalyticsUtility.logError(reportId, message, errorClass, mContext);
		mGoogleAnalyticsErrorAgent.reportError(mContext, message, errorClass, isException);
	}
}
