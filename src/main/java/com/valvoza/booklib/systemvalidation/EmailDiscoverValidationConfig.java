/*
 * Fixed validation rules: battery level at least 50, Wi-Fi, AC or USB charging, and no roaming;
 * the mobile network key stays unset, so that rule is skipped.
 */
package com.valvoza.booklib.systemvalidation;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class EmailDiscoverValidationConfig implements IAndroidStateValidationConfig {
	private final static int MINIMUM_CHARGING_BATTERY_LEVEL = 50;
	private final Map<String, Integer> mConfig = new HashMap<String, Integer> ();
	@Inject
	public EmailDiscoverValidationConfig() {
		mConfig.put(BATTERY_LEVEL_KEY, MINIMUM_CHARGING_BATTERY_LEVEL);
		mConfig.put(IS_CONNECTED_TO_WIFI_KEY, REQUIRED);
		mConfig.put(BATTERY_PLUGGED_AC_KEY, REQUIRED);
		mConfig.put(BATTERY_PLUGGED_USB_KEY, REQUIRED);
		mConfig.put(IS_NOT_ON_ROAMING_KEY, REQUIRED);
	}
	@Override
	public Map<String, Integer> getConfigurationSettings() {
		// Returns the live map itself, so a caller's changes affect later validations.
		return mConfig;
	}

}
