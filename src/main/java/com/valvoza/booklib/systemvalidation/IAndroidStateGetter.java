/*
 * The current device conditions queried by AndroidStateValidator; AndroidStateGetter implements
 * them on top of Android system services.
 */
package com.valvoza.booklib.systemvalidation;

public interface IAndroidStateGetter {

	boolean isConnectedToWifi();
	
	boolean isConnectedToMobile();
	
    boolean isChargingUsb();
	
    boolean isChargingAC();
    
    boolean isChargingWireless();
    
    int getBatteryLevel();

	boolean isOnRoaming();

	String getSimProviderCountryCode();
}
