/*
 * Reads and updates rows of the PushNotifications table that belong to this device, matched on the
 * device id from Device.getDeviceId. getUnopenedPushNotifications lists this device's rows whose
 * opened column is not true. markNotificationAsShown sets that column on one row, chosen by
 * notification id. The read path initialises Parse without login, while the write path initialises
 * it with login before querying.
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.valvoza.emailcommon.Device;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class ParsePushNotificationHelper {
	private static final String PUSH_NOTIFICATIO_TABLE = "PushNotifications";
	private static final String MAILWISE_ID_COLUMN = "mailwiseID";
	public static final String NOTIFICATION_ID_COLUMN = "notificationId";
	public static final String CONTENT_ID_COLUMN = "popupContentId";
	public static final String REMOVE_NOTIFICATION_COLUMN = "removeNotification";
	public static final String CONTENT_PUSH_POPUP_ID_COLUMN = "pushPopupId";
	private static final String IS_OPENED_COLUMN = "opened";
	private static final Logger LOG = Logger
			.getLogger(ParsePushNotificationHelper.class);
	
	/**
	 * Returns null rather than an empty list when the query fails, so callers must tell a failed
	 * lookup apart from having no pending notifications.
	 */
	public static List<ParseObject> getUnopenedPushNotifications(Context context){
		ParseHelper.initParseIfNeededSkipLogin(context);
		String mailwiseId = getMailwiseId(context);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(PUSH_NOTIFICATIO_TABLE);
		query.whereEqualTo(MAILWISE_ID_COLUMN, mailwiseId);
		// Matching on "not equal to true" also picks up rows where opened was never set, not only
		// rows holding false.
		query.whereNotEqualTo(IS_OPENED_COLUMN, true);
		
		List<ParseObject> results;
		
		try {
			results = query.find();
		} catch (ParseException e) {
			return null;
		}
		
		return results;
	}
	
	

	public static boolean markNotificationAsShown(int pushNotificationId,
			Context context) {

		ParseHelper.initParseAndLoginIfNeeded(context);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
				PUSH_NOTIFICATIO_TABLE);
		query.whereEqualTo(MAILWISE_ID_COLUMN, getMailwiseId(context));
		query.whereEqualTo(NOTIFICATION_ID_COLUMN, pushNotificationId);

		ParseObject parseObj = null;

		try {
			// Only the first matching row is updated; any further rows with the same device and
			// notification id keep their opened value.
			parseObj = query.getFirst();
			parseObj.put(IS_OPENED_COLUMN, true);
		} catch (ParseException e) {
			LOG.warn("Failed to Update notication status as shown", e);
		}

		if (parseObj != null) {
			try{
				parseObj.save();
			}
			catch(ParseException ex){
				// When the immediate save throws, the change is queued with saveEventually so the
				// SDK can send it to the server later.
				parseObj.saveEventually();
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Returns null when the device id cannot be read; both callers pass that value straight into
	 * their queries.
	 */
	private static String getMailwiseId(Context context) {
		String mailwiseId;
		try {
			mailwiseId = Device.getDeviceId(context);
		} catch (IOException e) {
			return null;
		}
		return mailwiseId;
	}
	


}
