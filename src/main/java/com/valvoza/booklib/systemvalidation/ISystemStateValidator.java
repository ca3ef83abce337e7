/*
 * Checks run before a sync: the three check methods return a reason, while the boolean queries
 * cover location and remote blocking.
 */
package com.valvoza.booklib.systemvalidation;

import com.valvoza.booklib.data.SyncType;

public interface ISystemStateValidator {

	DeviceStateReturn checkDeviceStateForExecution(SyncType syncType);
	
	DeviceStateReturn checkDeviceStateForExecutionSkipWifiCheck();

	DeviceStateReturn checkDeviceStateForExecutionSkipChargerCheck();

	boolean isLocationAplicableForProcessing();

	boolean isBookEnabled();


}
