package com.valvoza.emailcommon;

import android.content.Context;

public class Configuration {
	public static final String EXCHANGE_CONFIGURATION_USE_ALTERNATE_STRINGS = "com.valvoza.email.EXCHANGE_CONFIGURATION_USE_ALTERNATE_STRINGS";
	
	public static final String COMPANY_4RAI_DEVICE_ID_PREFIX = "SecureMailWise";
	
	/**
	 * Static final boolean, so code that reads it gets the value inlined where it is used.
	 */
	public static final boolean COMPANY_4RAI_ONLY = false;

	/*
	 * Only permit exchange bypass when there are no exchange accounts configured
	 * and the application setting is present.
	 */
	public static boolean isExchangeBypassPermitted(Context context) {
		return Preferences.getPreferences(context).isExchangeBypassPermitted() && 
			   Preferences.getPreferences(context).getNumberOfConfiguredExchangeAccounts() == 0;
	}
}
