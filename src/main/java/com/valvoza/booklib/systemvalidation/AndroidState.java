/*
 * A value holder for a device snapshot: network and Wi-Fi connection flags plus a battery status,
 * set once through the constructor into public final fields.
 */
package com.valvoza.booklib.systemvalidation;

import com.valvoza.emailcommon.BatteryStatusReporter.BatteryStatus;

public class AndroidState {
	public final boolean isConnectedToNetwork;
	public final boolean isConnectedToWifi;
	public final BatteryStatus batteryStatus;
	public AndroidState(boolean isConnectedToNetwork, boolean isConnectedToWifi, BatteryStatus batteryStatus) {

		this.isConnectedToNetwork = isConnectedToNetwork;
		this.isConnectedToWifi = isConnectedToWifi;
		this.batteryStatus = batteryStatus;
	}

	@Override
	public String toString() {
		// Wi-Fi is printed before network, the reverse of the constructor's order; a null
		// batteryStatus is printed as "null".
		return "isConnectedToWifi=" + isConnectedToWifi + "; isConnectedToNetwork=" + isConnectedToNetwork
				+ "; batteryStatus=" + batteryStatus;
	}
}
