/*
 * Each static starter builds an explicit Intent for this service, sets one action string and, for
 * two of the actions, an extra, then calls startService. IntentService queues these intents and
 * calls onHandleIntent for one intent at a time on its worker thread. That method matches the
 * action and hands the work to a helper class, which runs on the worker thread rather than the
 * caller's. Each starter and the handler share only the action constant and the extra key, so both
 * sides must be changed together.
 */
package com.valvoza.emailcommon.parseimpl;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.common.base.Strings;
import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.pushnotifications.PushNotificationsManager;

import java.util.ArrayList;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ParseIntentService extends IntentService {
	private static final Logger LOG = Logger.getLogger(ParseIntentService.class);

	/**
	 * These strings are the only routing key: the first equal branch in onHandleIntent wins, so
	 * every action must be distinct.
	 */
	private static final String ACTION_KEEPALIVE = "ParseIntentService.Keepalive";
	private static final String ACTION_REPORT_SIGNATURES_ONCE = "ParseIntentService.ReportSignaturesOnce";
	private static final String ACTION_INIT_PARSE_AND_LOGIN = "ParseIntentService.initParseAndLoginIfNeeded";
	private static final String ACTION_GET_COMMERCE_TYPE = "ParseIntentService.CommerceType";
	private static final String ACTION_GET_PUSH_POPUPS = "ParseIntentService.GetPushPopups";
	private static final String ACTION_SEND_TTS_STATS = "ParseIntentService.SendTTSStats";
	private static final String ACTION_UPDATE_FEATURES_LIST = "ParseIntentService.UpdateFeaturesList";

	private static final String ACTION_UPDATE_PUSH_POPUPS = "ParseIntentService.UpdatePushPopups";
	private static final String ACTION_GET_AND_DISPLAY_PUSH_NOTIFICATIONS = "ParseIntentService.getAndDisplayPushNotifications";
	private static final String ACTION_MARK_NOTIFICATION_AS_SHOWN = "ParseIntentService.markNotificationAsShown";
	
	// extras
	private static final String UPDATE_PUSH_ARRAY_EXTRA = "ParseIntentService.PushArray";

	public static void startKeepalive(Context appContext) {
		Intent statIntent = new Intent(appContext, ParseIntentService.class);
		statIntent.setAction(ParseIntentService.ACTION_KEEPALIVE);
		appContext.startService(statIntent);
	}

	public static void startReportSignatures(Context appContext) {
		Intent statIntent = new Intent(appContext, ParseIntentService.class);
		statIntent.setAction(ParseIntentService.ACTION_REPORT_SIGNATURES_ONCE);
		appContext.startService(statIntent);
	}

	/**
	 * ParseHelper.handleParseExceptions calls this after an INVALID_SESSION_TOKEN logout, once it
	 * has cleared sFullInitAllDone. Because of that reset, initParseAndLoginIfNeeded does the full
	 * login again instead of returning early.
	 */
	public static void initParseAndLogin(Context appContext) {
		Intent statIntent = new Intent(appContext, ParseIntentService.class);
		statIntent.setAction(ParseIntentService.ACTION_INIT_PARSE_AND_LOGIN);
		appContext.startService(statIntent);
	}

	public static void startGetUSerCommerceType(Context appContext) {
		Intent statIntent = new Intent(appContext, ParseIntentService.class);
		statIntent.setAction(ParseIntentService.ACTION_GET_COMMERCE_TYPE);
		appContext.startService(statIntent);
	}

	public static void sendTTSStats(Context appContext) {
		Intent statIntent = new Intent(appContext, ParseIntentService.class);
		statIntent.setAction(ParseIntentService.ACTION_SEND_TTS_STATS);
		appContext.startService(statIntent);
	}

	public static void getPushPopups(Context appContext) {
		Intent statIntent = new Intent(appContext, ParseIntentService.class);
		statIntent.setAction(ParseIntentService.ACTION_GET_PUSH_POPUPS);
		appContext.startService(statIntent);
	}

	/**
	 * A null list starts nothing, but an empty list still starts the service and reaches
	 * ParsePushPopupHelper.setPopupsShown.
	 */
	public static void updateShownPushPopups(Context appContext, ArrayList<Integer> popupIds) {
		if (popupIds != null) {
			Intent statIntent = new Intent(appContext, ParseIntentService.class);
			statIntent.setAction(ParseIntentService.ACTION_UPDATE_PUSH_POPUPS);
			statIntent.putIntegerArrayListExtra(UPDATE_PUSH_ARRAY_EXTRA, popupIds);
			appContext.startService(statIntent);
		} else
			return;
	}

	public static void getAndDisplayPushNotification(Context appContext) {
		Intent statIntent = new Intent(appContext, ParseIntentService.class);
		statIntent.setAction(ParseIntentService.ACTION_GET_AND_DISPLAY_PUSH_NOTIFICATIONS);
		appContext.startService(statIntent);
	}

	public static void updateFeaturesList(Context appContext) {
		Intent statIntent = new Intent(appContext, ParseIntentService.class);
		statIntent.setAction(ParseIntentService.ACTION_UPDATE_FEATURES_LIST);
		appContext.startService(statIntent);
	}
	
	/**
	 * The extra key comes from a string resource, and the handler reads the same resource. If the
	 * extra is missing, the handler reads the default id 0.
	 */
	public static void markNotificationAsShown(Context context, int pushNotificationId) {
		Intent statIntent = new Intent(context, ParseIntentService.class);
		statIntent.setAction(ParseIntentService.ACTION_MARK_NOTIFICATION_AS_SHOWN);
		statIntent.putExtra(context.getString(R.string.extra_push_notification_id_suffix), pushNotificationId);
		context.startService(statIntent);
		
	}

	/**
	 * Android creates the service through this public no-argument constructor. The name is given
	 * to the worker thread.
	 */
	public ParseIntentService() {
		super("ParseIntentService");
	}

	/**
	 * Creates an ParseIntentService. Invoked by your subclass's constructor.
	 * 
	 * @param name
	 *            Used to name the worker thread, important only for debugging.
	 */
	public ParseIntentService(String name) {
		super(name);
	}

	/**
	 * here we handle new intents that we may use in order to report to Parse
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null or empty action logs and returns before the closing log. Every other path reaches
		// that log, including the branch for unknown actions.
		String action = intent.getAction();
		LogMF.info(LOG, "ParseIntentService::onHandleIntent() - handled new action: {0}", action);
		if (Strings.isNullOrEmpty(action)) {
			LOG.error("ParseIntentService failed to handle the intent. The action can't be null");
			return;
		} else if (action.equals(ACTION_INIT_PARSE_AND_LOGIN)) {
			handleInitParseAndLogin();
		} else if (action.equals(ACTION_KEEPALIVE)) {
			handleKeepAliveAction();
		} else if (action.equals(ACTION_REPORT_SIGNATURES_ONCE)) {
			handleReportSignaturesOnce();
		} else if (ACTION_GET_COMMERCE_TYPE.equals(action)) {
			handleGetCommerceUserTypeAction();
		} else if (ACTION_SEND_TTS_STATS.equals(action)) {
			handleSendTTSStats();
		} else if (ACTION_GET_PUSH_POPUPS.equals(action)) {
			handleGetPushPopups();
		} else if (ACTION_UPDATE_PUSH_POPUPS.equals(action)) {
			// If the extra is absent this is null, and handleSetPushShown then skips the update.
			ArrayList<Integer> popupIds = intent.getIntegerArrayListExtra(UPDATE_PUSH_ARRAY_EXTRA);
			handleSetPushShown(popupIds);
		} else if (ACTION_UPDATE_FEATURES_LIST.equals(action)) {
			handleUpdateFeaturesList();
		} else if (action.equals(ACTION_GET_AND_DISPLAY_PUSH_NOTIFICATIONS)) {
			PushNotificationsManager.handleGetAndDisplayPushNotificationIfNeeded(getApplicationContext());
		} else if (ACTION_MARK_NOTIFICATION_AS_SHOWN.equals(action)) {
			int pushNotificationId = intent.getIntExtra(getApplicationContext().getString(R.string.extra_push_notification_id_suffix), 0);
			PushNotificationsManager.handleMarkNotificationAsShown(pushNotificationId, getApplicationContext());
		} else {
			LogMF.error(LOG, "ParseIntentService failed to handle the intent. Unknown action {0}", new Object[] { action });
		}
		LogMF.info(LOG, "ParseIntentService::onHandleIntent() - Action handled succesfully: {0}", action);

	}

	private void handleInitParseAndLogin() {
		// The service itself is passed as the Context. ParseHelper switches to
		// getApplicationContext before it does any work.
		ParseHelper.initParseAndLoginIfNeeded(this);
	}

	private void handleSendTTSStats() {
		ParseTTSAnalyticsHelper.sendLocalAnalytics(this);
	}

	private void handleReportSignaturesOnce() {
		ParseSignaturesHelper.reportSignaturesOnce(this);
	}

	private void handleKeepAliveAction() {
		// sendKeepAliveToParse first initialises Parse and logs in. It then reads the device id
		// and updates the account, user and usage data in that order. The usage report time is
		// stored only when a usage report was actually sent. Failures are logged and not thrown
		// back to this service.
		ParseKeepAliveHelper.sendKeepAliveToParse(this);

	}

	private void handleGetCommerceUserTypeAction() {
		ParseCommerceTypeHelper.selectUserCommerceType(this);
	}

	private void handleGetPushPopups() {
		ParsePushPopupHelper.getPushPopupsFromRemote(this);
	}

	/**
	 * updateShownPushPopups already drops a null list. This second check covers an intent that
	 * arrives without the extra.
	 */
	private void handleSetPushShown(ArrayList<Integer> popupIds) {
		if (popupIds != null) {
			ParsePushPopupHelper.setPopupsShown(this, popupIds);
		} else
			return;
	}

	private void handleUpdateFeaturesList() {
		// The coupon list updated here also feeds ParseHelper.getParseConnectionString, which
		// reads the CUSTOM_PARSE_CONNECTION coupon when it is enabled. An update therefore only
		// changes the server address on the next Parse SDK initialisation.
		ParseCouponHelper.updateCouponListFromParse(this);
	}

}
