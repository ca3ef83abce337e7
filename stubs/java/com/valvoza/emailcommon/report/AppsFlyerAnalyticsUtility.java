// Stands in for the app's wrapper around the AppsFlyer install-attribution SDK, which no Maven
// package serves. There is no attribution service here: starting a session does nothing.
package com.valvoza.emailcommon.report;

import android.app.Activity;

class AppsFlyerAnalyticsUtility {

	static void onSessionStart(Activity activity, String userId) {
	}
}
