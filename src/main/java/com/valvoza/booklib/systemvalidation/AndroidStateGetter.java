/*
 * Answers the validator's device questions by querying Android system services on each call.
 * Connectivity comes from the active NetworkInfo, charging and level come from the sticky
 * battery-changed broadcast, and the SIM country comes from the telephony service. Only the
 * Context is stored, so each answer reflects the moment it is asked.
 */
package com.valvoza.booklib.systemvalidation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class AndroidStateGetter implements IAndroidStateGetter {
	private Context mContext;

	public AndroidStateGetter(Context context) {
		mContext = context;
	}

	/**
	 * Returns the currently active network, or null when there is none; the Wi-Fi, mobile and
	 * roaming checks each treat null as false.
	 */
	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
	
	
	@Override
	public boolean isConnectedToWifi() {
		NetworkInfo info = getNetworkInfo(mContext);
		return info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
		
	}

	@Override
	public boolean isConnectedToMobile() {
		NetworkInfo info = getNetworkInfo(mContext);
		return info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	private Intent getBatteryStatus() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver registers nothing; for this sticky action the call just returns
		// the last battery-changed Intent, so there is nothing to unregister later.
		return mContext.registerReceiver(null, ifilter);
	}

	@Override
	public boolean isChargingUsb() {
		Intent status = getBatteryStatus();
		// -1 is returned when the extra is absent; it matches no plugged constant, so the result
		// is then false.
		int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return plugged == BatteryManager.BATTERY_PLUGGED_USB;
	}

	@Override
	public boolean isChargingAC() {
		Intent status = getBatteryStatus();
		int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return plugged == BatteryManager.BATTERY_PLUGGED_AC;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public boolean isChargingWireless() {
		// BATTERY_PLUGGED_WIRELESS exists only from API 17, so older devices report false without
		// reading the battery broadcast.
		if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) return false;
		Intent status = getBatteryStatus();
		int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;	
	}

	@Override
	public int getBatteryLevel() {
		Intent status = getBatteryStatus();
		// Returns the raw level extra, or -1 if it is absent; it is not divided by EXTRA_SCALE, so
		// a configured threshold is compared against this raw value.
		return status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}

	@Override
	public boolean isOnRoaming() {
		NetworkInfo info = getNetworkInfo(mContext);
		return info != null && info.isRoaming();
	}

	@Override
	public String getSimProviderCountryCode() {
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service yields null, which the validator's country check treats the
		// same as an empty code.
		if (tm == null) return null;
		return tm.getSimCountryIso();
	}


}
