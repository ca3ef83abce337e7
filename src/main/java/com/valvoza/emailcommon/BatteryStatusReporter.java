package com.valvoza.emailcommon;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.apache.log4j.Logger;

public class BatteryStatusReporter {

	private static Logger LOG = Logger.getLogger(BatteryStatusReporter.class);

	/**
	 * Only logs the level. Unlike getCurrentBatteryStatus, a failed lookup logs -1 here instead of
	 * throwing.
	 */
	public static void reportCurrentBatteryLevel(Context context) {
		int level = getCurrentBatteryLevel(context.getApplicationContext());
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Current battery level is: %d", level));
		}
	}

	/**
	 * @param context
	 * @return current battery level or -1 if can't decide
	 */
	static public int getCurrentBatteryLevel(Context context) {
		int rawlevel = -1;
		try {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver for ACTION_BATTERY_CHANGED just returns the last sticky
			// broadcast and leaves nothing registered.
			Intent batteryStatus = context.registerReceiver(null, ifilter);
			rawlevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		} catch (Exception e) {
			LOG.warn("Failed to get the battery level", e);
		}
		return rawlevel;
	}

	/**
	 * @param context
	 * @return current battery level, plug state and health; each is -1 if unknown
	 */
	static public BatteryStatus getCurrentBatteryStatus(Context context) {
		// Nothing is caught here, so a null sticky intent or a failed registration reaches the
		// caller.
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
		return new BatteryStatus(level, plugged, health);
	}

	/**
	 * Immutable snapshot with no setters. -1 marks each value that was unknown.
	 */
	public static final class BatteryStatus {

		private int m_level;
		private int m_plugged;
		private int m_health;

		public BatteryStatus(int level, int plugged, int health) {
			m_level = level;
			m_plugged = plugged;
			m_health = health;
		}

		/**
		 * @return battery level, or -1 if unknown
		 */
		public int getLevel() {
			return m_level;
		}

		/**
		 * @return the BatteryManager plugged value, or -1 if unknown
		 */
		public int getPlugged() {
			return m_plugged;
		}

		/**
		 * @return the BatteryManager health value, or -1 if unknown
		 */
		public int getHealth() {
			return m_health;
		}

	}
}
