/*
 * Handles the broadcast from the daily keep-alive alarm by asking ParseIntentService, in this
 * order, to refresh the features list, start the keep-alive, fetch push popups and fetch and
 * display a push notification.
 */
package com.valvoza.emailcommon.keepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvoza.emailcommon.parseimpl.ParseIntentService;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class KeepAliveAlarmReceiver extends BroadcastReceiver {

	/**
	 * Logs under the alarm manager's logger name, so the INFO level set for that name in the log4j
	 * setup applies here.
	 */
	private static final Logger LOG = Logger.getLogger(KeepAliveAlarmManager.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		LogMF.info(LOG, "KeepAliveAlarmReceiver received alarm", null);
		ParseIntentService.updateFeaturesList(context);
		ParseIntentService.startKeepalive(context);
		ParseIntentService.getPushPopups(context);
		ParseIntentService.getAndDisplayPushNotification(context);

	}

}
