/*
 * Fetches popup messages addressed to this device from the PushMessages table and pins them in the
 * Parse local datastore under one tag; later calls serve and mark them from that local copy.
 * getPushPopupsFromRemote replaces the pinned set. For popup types that need text, it looks up a
 * localised JSON body in PushMessageContent and stores it as a string in ParseSharedPreferences.
 * The ids of pinned popups go to Preferences. getPushPopupsLocal and setPopupsShown work only on
 * the local datastore, so the remote fetch must have run for them to find anything.
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ParsePushPopupHelper {

	private static final String PUSH_MESSAGES_CONTEN_TABLE = "PushMessageContent";
	private static final String CONTENT_COLUMN_PREFIX = "content_";
	private static final String CONTENT_ID_COLUMN = "contentId";
	private static final String PUSH_MESSAGES_TABLE = "PushMessages";
	private static final String PIN_TAG = "PushPopupsTags";
	private static final String MAILWISE_ID_COLUMN = "mailwiseID";
	private static final String POPUP_ID_COLUMN = "popupId";
	private static final String IS_SHOWN_COLUMN = "isShown";
	
	/**
	 * Popup type codes read from the popupId column; codes 3 to 6 are the types whose body text
	 * comes from the content table.
	 */
	public static final int FEED_BACK_DIALOG_ID = 1;
	public static final int INTRODUCE_DIALOG_ID = 2;
	public static final int GENERIC_DIALOG_ID = 3;
	public static final int ADD_ACCOUNT_DIALOG_ID = 4;
	public static final int PLEASE_UPGRADE_DIALOG_ID = 5;
	public static final int PLEASE_DONATE_DIALOG_ID = 6;
	public static final int PURCHASE_PRO_DIALOG_ID = 7;

	
	private static final Logger LOG = Logger
			.getLogger(ParsePushPopupHelper.class);
	
	/**
	 * Returns early without touching pinned objects or Preferences if the device id, the remote
	 * query or the unpin fails, so the previous pinned set and id list stay as they were.
	 */
	public static void getPushPopupsFromRemote(Context context) {
		ParseHelper.initParseIfNeededSkipLogin(context);

		String mailwiseId;
		try {
			mailwiseId = Device.getDeviceId(context);
		} catch (IOException e) {
			return;
		}
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
				PUSH_MESSAGES_TABLE);
		query.whereEqualTo(MAILWISE_ID_COLUMN, mailwiseId);
		//Entries that were shown, should not be shown again
		query.whereNotEqualTo(IS_SHOWN_COLUMN, true);

		List<ParseObject> results;
		try {
			results = query.find();
		} catch (ParseException e) {
			return;
		}

		try {
			// All earlier pins under the tag are dropped before re-pinning, so the local store
			// holds only the latest unshown set.
			ParseObject.unpinAll(PIN_TAG);
		} catch (ParseException e) {
			return;
		}

		List<Integer> ids = new ArrayList<Integer>();
		for (ParseObject result : results) {
			// A popup whose type needs content but whose content cannot be found is skipped and is
			// neither pinned nor listed. Each type keeps a single content string, so when two
			// popups of the same type arrive, the later one's content overwrites the earlier.
			int id = result.getInt(POPUP_ID_COLUMN);
			if (id == GENERIC_DIALOG_ID) {
				boolean isContentFound = loadAdditionalContentetForGenericPopup(
						context, result);
				if (!isContentFound) {
					continue;
				}
			}
			if (id == ADD_ACCOUNT_DIALOG_ID) {
				boolean isContentFound = loadAdditionalContentetForAddAccountPopup(context, result);
				if (!isContentFound) {
					continue;
				}
			}
			if (id == PLEASE_UPGRADE_DIALOG_ID) {
				boolean isContentFound = loadAdditionalContentetForPleaseUpgradePopup(context, result);
				if (!isContentFound) {
					continue;
				}
			}
			if (id == PLEASE_DONATE_DIALOG_ID) {
				boolean isContentFound = loadAdditionalContentetForDonationPopup(context, result);
				if (!isContentFound) {
					continue;
				}
			}

			try {
				// A pin failure is ignored and leaves that id out of the list, keeping the stored
				// ids in step with what is pinned.
				result.pin(PIN_TAG);
				ids.add(id);
			} catch (ParseException e) {
			}
		}
		// Store the ids of the pinned popups to display
		Preferences.getPreferences(context).setPushPopupsToDisplay(ids);
	}

	private static boolean loadAdditionalContentetForPleaseUpgradePopup(
			Context context, ParseObject result) {
		JSONObject content = getContentForPopup(result);
		if (content == null){
			return false;
		} else {
			ParseSharedPreferences.getParseSharedPreferences(context).setPleaseUpgradePushMessageContentValue(content.toString());
			return true;
		}
	}

	private static boolean loadAdditionalContentetForDonationPopup(
			Context context, ParseObject result) {
		JSONObject content = getContentForPopup(result);
		if (content == null){
			return false;
		} else {
			// Besides the content, this sets the donation flag that getShouldShowDonation reads.
			ParseSharedPreferences.getParseSharedPreferences(context).setShouldShowDonation(true); 
			ParseSharedPreferences.getParseSharedPreferences(context).setDonationPushMessageContentValue(content.toString());
			return true;
		}
	}

	private static boolean loadAdditionalContentetForAddAccountPopup(
			Context context, ParseObject result) {
		JSONObject content = getContentForPopup(result);
		if (content == null){
			return false;
		} else {
			
			ParseSharedPreferences.getParseSharedPreferences(context).setAddAccountPushMessageContentValue(content.toString());
			return true;
		}
	}

	private static boolean loadAdditionalContentetForGenericPopup(
			Context context, ParseObject result) {
		JSONObject content = getContentForPopup(result);
		if (content == null){
			return false;
		} else {
			ParseSharedPreferences.getParseSharedPreferences(context).setGenericPushMessageContentValue(content.toString());
			return true;
		}
	}

	/**
	 * A contentId of 0 is treated as no content. Otherwise it returns the localised JSON from the
	 * matching content row, or null on a query failure or when neither locale column holds a
	 * value.
	 */
	private static JSONObject getContentForPopup(ParseObject result) {
		JSONObject content;
		int contentId = result.getInt(CONTENT_ID_COLUMN);
		if (contentId == 0) {
			return null;
		} else {
			ParseQuery<ParseObject> additionalQuery = getContentQuery(contentId);
			try {
				content = getContentJsonObject(additionalQuery);
			} catch (ParseException e) {
				return null;
			}

			if (content == null) {
				return null;
			}
		}
		return content;
	}

	/**
	 * Public form of the same lookup that takes the content id directly instead of reading it from
	 * a popup row.
	 */
	public static JSONObject getContentJsonObject(int contentId) { 
		JSONObject content;
		if (contentId == 0) {
			return null;
		} else {
			ParseQuery<ParseObject> additionalQuery = getContentQuery(contentId);
			try {
				content = getContentJsonObject(additionalQuery);
			} catch (ParseException e) {
				return null;
			}

			if (content == null) {
				return null;
			}
		}
		return content;
	}

	private static ParseQuery<ParseObject> getContentQuery(int contentId) {
		ParseQuery<ParseObject> additionalQuery = new ParseQuery<ParseObject>(
				PUSH_MESSAGES_CONTEN_TABLE);
		additionalQuery.whereEqualTo(CONTENT_ID_COLUMN, contentId);
		return additionalQuery;
	}

	/**
	 * Chooses the column by the device language: with a French default locale the column read is
	 * content_fr, and if that is empty it falls back to content_en.
	 */
	private static JSONObject getContentJsonObject(
			ParseQuery<ParseObject> additionalQuery) throws ParseException {
		ParseObject contentObject;
		contentObject = additionalQuery.getFirst();
		if (contentObject == null) {
			return null;
		}
		String defaultLocale = Locale.getDefault().getLanguage();
		String columnName = CONTENT_COLUMN_PREFIX + defaultLocale;
		JSONObject content = contentObject.getJSONObject(columnName);
		if (content == null) {
			columnName = CONTENT_COLUMN_PREFIX + Locale.ENGLISH.getLanguage();
			content = contentObject.getJSONObject(columnName);
		}

		return content;
	}
	
	/**
	 * Queries only the local datastore for unshown popups; a null ids list means no filter by
	 * popup type. Returns null when the query fails.
	 */
	private static List<ParseObject> getPushPopupsFromLocalStoreInternal(List<Integer> ids){
		ParseQuery<ParseObject> localQuery = new ParseQuery<ParseObject>(PUSH_MESSAGES_TABLE);
		localQuery.fromLocalDatastore();
		//Entries that were shown, should not be shown again
		localQuery.whereNotEqualTo(IS_SHOWN_COLUMN, true);
		if (ids != null ){
			localQuery.whereContainedIn(POPUP_ID_COLUMN, ids);
		}
		List<ParseObject> searchResults;
		try {
			searchResults = localQuery.find();
		} catch (ParseException e) {
			return null;
		}
		
		return searchResults;
		
	}

	/**
	 * Rows whose popupId reads as 0 are left out of the result, and null is returned when the
	 * local query fails.
	 */
	public static List<Integer> getPushPopupsLocal(Context context) {
		ParseHelper.initParseIfNeededSkipLogin(context);
		List<Integer> results = new ArrayList<Integer>();
		List<ParseObject> searchResults = getPushPopupsFromLocalStoreInternal(null);
		if (searchResults == null){
			return null;
		}
		
		for (ParseObject searchResult : searchResults) {
			int id = searchResult.getInt(POPUP_ID_COLUMN);
			if (id == 0) {
				continue;
			}
			results.add(id);
		}

		return results;
	}

	/**
	 * Filters by popup type, so every pinned unshown popup of a listed type is marked, not one
	 * specific row. Each change is queued with saveEventually, and a local query failure only
	 * logs.
	 */
	public static void setPopupsShown(Context context, List<Integer> popupIds) {
		ParseHelper.initParseAndLoginIfNeeded(context);
		
		List<ParseObject> popupsObjects = getPushPopupsFromLocalStoreInternal(popupIds);
		if (popupsObjects == null){
			LOG.error("Failed to update shown popups! User may see the same popup a few times");
			return; 
		}
		for (ParseObject popup : popupsObjects) {
			popup.put(IS_SHOWN_COLUMN, true);
			popup.saveEventually();
		}
		
	}
}
