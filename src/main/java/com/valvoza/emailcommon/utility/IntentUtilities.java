package com.valvoza.emailcommon.utility;

import android.content.Intent;

public class IntentUtilities {

	public static final String EXTRA_ACTION_SOURCE = "com.valvoza.email.ACTION_SOURCE";

	/**
	 * How the user opened the screen of this intent: "Launcher" for the launcher's intent, else the
	 * intent's EXTRA_ACTION_SOURCE, or null when unknown.
	 */
	public static String getActionSource(Intent intent) {
		if (intent == null) {
			return null;
		}
		if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
			return "Launcher";
		}
		return intent.getStringExtra(EXTRA_ACTION_SOURCE);
	}
}
