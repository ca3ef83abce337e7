/*
 * Keys of the validator's rule map: the battery key holds a minimum level, and the other keys hold
 * REQUIRED (1) or NO_REQUIRED (0).
 */
package com.valvoza.booklib.systemvalidation;

import java.util.Map;

public interface IAndroidStateValidationConfig {
	String BATTERY_LEVEL_KEY = "BatteryLevel";
	String IS_CONNECTED_TO_NETWORK_KEY = "ConnectedToNetwork";
	String IS_CONNECTED_TO_WIFI_KEY = "ConnectedToWifi";
	String BATTERY_PLUGGED_AC_KEY = "PluggedAc";
	String BATTERY_PLUGGED_USB_KEY = "PluggedUSB";
	String IS_NOT_ON_ROAMING_KEY = "IsNotOnRoaming";
	Integer REQUIRED = 1;
	Integer NO_REQUIRED = 0;
	Map<String, Integer> getConfigurationSettings();

}
