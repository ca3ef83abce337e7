/*
 * The outcome of a device check; only ValidToExecute permits running a sync.
 */
package com.valvoza.booklib.systemvalidation;

public enum DeviceStateReturn{
	ValidToExecute,
	BlockedLocation,
	BlockedTemoporatyDeviceState,
	RemotelyBlocked;

	public boolean isValidToExecute() {
		return this == ValidToExecute;
	}

}
