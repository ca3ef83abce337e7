package com.valvoza.emailcommon.parseimpl;

import android.content.Context;

import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.keepalive.KeepAliveAlarmManager;

import java.io.IOException;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Sends account, user and usage data on each keep-alive. Every failure is logged and turned into a
 * false return, so the keep-alive path does not throw.
 */
class ParseKeepAliveHelper {

	private static final Logger LOG = Logger.getLogger(ParseKeepAliveHelper.class);
	
	static boolean updateAndSendIfNeeded(Context context) {
		Preferences prefs = Preferences.getPreferences(context);
		// Init and login run first so the sends below go out as the logged-in user.
		ParseHelper.initParseAndLoginIfNeeded(context);
		String mailwiseID;
		try {
			mailwiseID = Device.getDeviceId(context);
		} catch (IOException e) {
			LogMF.error(LOG, e, "sendKeepAliveToParse failed - can't get the device id", null);
			return false;
		}
		
		try {
			updateAndSendToParseIfNeeded(prefs, context,mailwiseID);
			return true;
		} catch (Exception e) {
			LogMF.error(LOG, e, "sendKeepAliveToParse() - failed", null);
			// remote is presumably not available currently
			return false;
		}
	}

	private static void updateAndSendToParseIfNeeded(Preferences prefs, Context context,String mailwiseID) {
		boolean keepaliveSaveToParseNeeded = isKeepaliveSaveToParseNeeded(context);
		LOG.debug("Calling Update Parse if needed Is save result =" + keepaliveSaveToParseNeeded);
		// update account data
		ParseAccountsData.updateAndSendToParseIfNeeded(context, mailwiseID);
		// update user data
		ParseUserData.updateAndSendToParseIfNeededStatic(context,mailwiseID);
		// update usage data and remember the time of a sent report
		boolean usageReportSent = ParseUsageData.updateAndSendToParseIfNeeded(context,mailwiseID);
		// Only a sent usage report updates the stored time that isKeepaliveSaveToParseNeeded
		// compares with the last alarm time.
		if (usageReportSent) {
			ParseSharedPreferences.getParseSharedPreferences(context).setKeepAliveLastUsageReportTime(System.currentTimeMillis());
		}
	}

	/**
	 * @param context
	 * @return true if no usage report was sent since the last keep alive alarm, or the stored report time is invalid.
	 */
	protected static boolean isKeepaliveSaveToParseNeeded(Context context) {
		// Example with now 5000 and last alarm 2000: stored 1000 gives true; stored 3000 gives
		// false; stored 6000 is reset to 0 and gives true; a negative value gives true.
		ParseSharedPreferences sharePref = ParseSharedPreferences.getParseSharedPreferences(context);
		long perviousPolpulate = sharePref.getKeepAliveLastUsageReportTime();
		long timeNow = System.currentTimeMillis();
		// a report time in the future means the clock was changed - reset it
		if (perviousPolpulate > timeNow) {
			sharePref.setKeepAliveLastUsageReportTime(0);
			return true;
		} else if (perviousPolpulate < 0) {
			return true;
		} else {
			long calculateLastAlarmTime = KeepAliveAlarmManager.getCalculateLastAlarmTime(context);
			if (perviousPolpulate < calculateLastAlarmTime) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static void sendKeepAliveToParse(Context context) {
		// we will always try to report keep alive.
		updateAndSendIfNeeded(context);		
	}

}
