package com.valvoza.emailcommon.report;

import android.content.Context;

/**
 * One-time Flurry agent setup, done before the first session.
 */
class FlurryAgentConfigurator {

	private static boolean sConfigured = false;

	static synchronized boolean isConfigured() {
		return sConfigured;
	}

	static synchronized void configure(Context context) {
		sConfigured = true;
	}
}
