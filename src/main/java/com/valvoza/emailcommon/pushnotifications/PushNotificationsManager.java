package com.valvoza.emailcommon.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.parse.ParseObject;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.parseimpl.ParseCouponHelper;
import com.valvoza.emailcommon.parseimpl.ParsePushNotificationHelper;
import com.valvoza.emailcommon.parseimpl.ParsePushPopupHelper;
import com.valvoza.emailcommon.provider.Account;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class is used to sync between the data received from parse and the different states of application<br/>
 * It also requests the PRO upgrade reminder notification when needed<br/>
 * 
 */
public class PushNotificationsManager {
	private static final String LAST_NOTIFIED_TIME_FOR_NOTIFCATION_ID = "LastNotifiedTimeForId";
	/**
	 * 48 hours in milliseconds.
	 */
	private static final long LATELY = 172800000L; // Two days
    /**
     * Negative, presumably so it stays apart from ids coming from server records.
     */
    private static final int UPGRADE_NOTIFICATION_ID = -5;
	private static final String PUSH_NOTIFICATIONS_STATE = "push_notifications_state";
	private static final Logger LOG = Logger.getLogger(PushNotificationsManager.class);
	public static final int NO_DATA = -1;
	public static final String DISPLAY_PUSH_NOTIFICATION = "com.valvoza.email.PushNotificationIntentService.DISPLAY_PUSH_NOTIFICATION";
	/**
	 * Use this in your app to handle and relay push notification
	 * @param context
	 */
	public static void handleGetAndDisplayPushNotificationIfNeeded(Context context) {
		// A null list ends the call early, so the upgrade check below is skipped too.
		final List<ParseObject> parseObjects = ParsePushNotificationHelper.getUnopenedPushNotifications(context);
		if(parseObjects == null) {
			return;
		}
		for(ParseObject parseObject : parseObjects) {
			int pushNotificationId = parseObject.getInt("notificationId");
			final boolean removeNotification = parseObject.getBoolean("removeNotification");
			// Removal requests carry no content and are sent even if the same id was notified
			// recently.
			if (removeNotification) {
				requestPushNotificationDisplayUpdate(context, pushNotificationId, NO_DATA, NO_DATA);
			} else {
				int popupContentId = parseObject.getInt("popupContentId");
				int pushPopupId = parseObject.getInt("pushPopupId");
				// A zero popup id is replaced by dialog 3.
				if(pushPopupId ==0){//In case the push was not for specific custom popup - set simple dialog as default
					pushPopupId=3;
				}
				// A notification sent within the last two days is not sent again, until
				// handleMarkNotificationAsShown clears its record.
				if(hasNotifiedLately(context, pushNotificationId)) {
					continue;
				}
				requestPushNotificationDisplayUpdate(context, pushNotificationId, popupContentId, pushPopupId);
			}

		}
		long[] allAccountIds = Account.getAllAccountIds(context);
		//Only if there is account we will to check the upgrade state
		if((allAccountIds != null) && (allAccountIds.length > 0)) {
			if(!BillingManager.isProOrPrivileged(context,BillingManager.getInstanceAndInitIfNeeded(context))
					&& PushNotificationMangerHelper.shouldSuggestProPurchase(context, -1)) {
				JSONObject noticationContent = getProNotificationContent(context);
				// Dialog 7 is used for the upgrade reminder. The content may be null, and then no
				// content extra is added.
				requestPushNotificationDisplayUpdate(context, UPGRADE_NOTIFICATION_ID, noticationContent, 7);
				Preferences preferences = Preferences.getPreferences(context);
				// This feeds the two-reminder cap in shouldSuggestProPurchase.
				preferences.incrementProRemindersCountAnsSetLastReminderTime();					
			} else {
				// Whenever no reminder is due, a removal of the upgrade notification is requested.
				requestPushNotificationDisplayUpdate(context, UPGRADE_NOTIFICATION_ID, NO_DATA, NO_DATA);
			}
		}
	}

	/**
	 * Returns the content of the PRO upgrade notification, from a coupon if enabled or the default one
	 * @param context
	 */
	private static JSONObject getProNotificationContent(Context context) {
		try {
			if(ParseCouponHelper.isFeatureCouponEnabled(context, "CUSTOM_PUSH_PRO")) {
				// The coupon content is returned as given, without falling back to the default.
				JSONObject pushProContent = ParseCouponHelper.getCouponExtraContentJson(context, "CUSTOM_PUSH_PRO");
				return pushProContent;
			} else {
			return new JSONObject(context.getString(R.string.default_push_pro_notifcation_content));
			}
		} catch (JSONException e) {
			LOG.error("JSON Error failed to get pro notifcation content", e);
		}
		// Reached only after a JSON parse failure.
		return null;
	}
	
	private static void requestPushNotificationDisplayUpdate(Context context,
			int pushNotificationId, JSONObject noticationContent, int pushDialogId) {
		Intent pushNotificationIntent = getPushNotifcationIntent();
		requestPushNotificationDisplayUpdate(context, pushNotificationId, noticationContent,
				pushDialogId, pushNotificationIntent);
	}

	/**
	 * Use this method to trigger asynchronous display update of push notification
	 * @param context
	 * @param pushNotificationId
	 * @param popupContentId
	 * @param pushPopupId
	 */
	private static void requestPushNotificationDisplayUpdate(Context context,
			int pushNotificationId, int popupContentId, int pushPopupId) {
		Intent pushNotificationIntent = getPushNotifcationIntent();
		JSONObject popupContent = null;
		// NO_DATA means no popup content, so no content extra is set.
		if(popupContentId != NO_DATA) {
		 popupContent = ParsePushPopupHelper.getContentJsonObject(popupContentId);
		}
		requestPushNotificationDisplayUpdate(context, pushNotificationId, popupContent, pushPopupId, pushNotificationIntent);
	}

	private static Intent getPushNotifcationIntent() {
		Intent pushNotificationIntent = new Intent(DISPLAY_PUSH_NOTIFICATION);
		// Limits the intent to that package so only its service can receive it.
		pushNotificationIntent.setPackage("com.valvoza.email");
		return pushNotificationIntent;
	}

	private static void requestPushNotificationDisplayUpdate(Context context,
			int pushNotificationId, JSONObject popupContent, int pushPopupId,
			Intent pushNotificationIntent) {
		pushNotificationIntent.putExtra(context.getString(R.string.extra_push_notification_id_suffix),pushNotificationId);
		pushNotificationIntent.putExtra(context.getString(R.string.extra_push_popup_id), pushPopupId);
		if(popupContent!=null){
			pushNotificationIntent.putExtra(context.getString(R.string.extra_notification_push_popup_content_json),popupContent.toString());
		}
		// The service is started only if it resolves. Otherwise the request is dropped with an
		// error log.
		List<ResolveInfo> queryService = context.getPackageManager().queryIntentServices(pushNotificationIntent, 0);
		if(queryService == null || queryService.isEmpty()) {
			LOG.error("Failed to start PushNotification Intent");
		} else {
			context.startService(pushNotificationIntent);
		}
	}

	public static void handleMarkNotificationAsShown(int pushNotificationId, Context context) {
		if(ParsePushNotificationHelper.markNotificationAsShown(pushNotificationId, context)) {
			//Only if we marked it as shown its worth deleting it from records
			clearLastNotified(context, pushNotificationId);
		}
	}
	/**
	 * Call this method to notify we got this notification lately
	 * @param context
	 * @param pushNotificationId
	 */
	public static void updateLastNotified(Context context, int pushNotificationId) {
		long currentTimeMillis = System.currentTimeMillis();
		SharedPreferences sp = context.getSharedPreferences(PUSH_NOTIFICATIONS_STATE, Context.MODE_PRIVATE);
		if(sp == null) {
			return;
		}
		// One key per id, the prefix plus the number, e.g. LastNotifiedTimeForId12. apply() writes
		// in the background.
		sp.edit().putLong(LAST_NOTIFIED_TIME_FOR_NOTIFCATION_ID+pushNotificationId, currentTimeMillis).apply();
	}
	/**
	 * Check if we had been notified for the push notification lately
	 * @param context 
	 * @param pushNotificationId
	 * @return
	 */
	private static boolean hasNotifiedLately(Context context, int pushNotificationId) {
		SharedPreferences sp = context.getSharedPreferences(PUSH_NOTIFICATIONS_STATE, Context.MODE_PRIVATE);
		if(sp == null) {
			return false;
		}
		// A missing key reads as 0, which always counts as not recent.
		long lastNotifiedTime = sp.getLong(LAST_NOTIFIED_TIME_FOR_NOTIFCATION_ID + pushNotificationId, 0);
		// Example: a record from 1 day ago counts as recent, while one from 3 days ago does not.
		return lastNotifiedTime > (System.currentTimeMillis() - LATELY); 
	}

	private static void clearLastNotified(Context context, int pushNotificationId) {
		SharedPreferences sp = context.getSharedPreferences(PUSH_NOTIFICATIONS_STATE, Context.MODE_PRIVATE);
		if(sp == null) {
			return;
		}
		sp.edit().remove(LAST_NOTIFIED_TIME_FOR_NOTIFCATION_ID + pushNotificationId).apply();
	}
}
