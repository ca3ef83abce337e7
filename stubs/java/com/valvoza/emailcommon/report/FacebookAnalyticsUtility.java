// Stands in for the app's wrapper around the Facebook app-events SDK, which is not on the class
// path. There is no analytics service here: starting a session does nothing.
package com.valvoza.emailcommon.report;

import android.app.Activity;

class FacebookAnalyticsUtility {

	static void onSessionStart(Activity activity, String userId) {
	}
}
