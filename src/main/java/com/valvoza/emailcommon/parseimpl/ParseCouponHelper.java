/*
 * Refreshes this device's coupons from the Parse "Coupon" table and turns the valid ones into
 * local feature settings. updateCouponListFromParse first refreshes the cached extra JSON content.
 * It then queries coupons keyed by the device ID and those keyed by GLOBAL, and merges them so a
 * personal coupon wins over a global one for the same feature. Each coupon's enabled or expired
 * state is recorded in AuditAndStateTracker. The collected enabled feature IDs then prune stale
 * local states and drive preference changes in syncLocalFeaturesList. The read methods answer from
 * AuditAndStateTracker's stored states, so they reflect the last completed update.
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.ads.CommerceType;
import com.valvoza.emailcommon.billingmanager.AuditAndStateTracker;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.uservoice.uservoicesdk.task.SendBackgroundLogsService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to get the coupons for this device.
 */
public class ParseCouponHelper {
	private static final Logger LOG = Logger.getLogger(ParseCouponHelper.class);
	public static final String COUPON_ENABLED = "COUPON_ENABLED";
	private static final String COUPON_EXPIRED = "COUPON_EXPIRED";
	private static String COUPON_TABLE_NAME = "Coupon";
	private static String MAILWISE_ID_COLUMN = "mailwiseID";
	private static String FEATURE_COLUMN = "feature";
	private static String EXPIRATION_COLUMN = "expiration";
	private static final String EXTRA_COUPON_CONTENT = "extraCouponContent";
	/**
	 * Delay in milliseconds: 4*1000 = 4000, so delayedUpdateCouponListFromParse blocks for four
	 * seconds.
	 */
	private static final int DELAY_BEFORE_COUPON_UPDATE = 4*1000;
	/**
	 * Used as the mailwiseID value of coupons that apply to every device, queried alongside the
	 * device's own ID.
	 */
	private static final String GLOBAL = "GLOBAL";

	public static void updateCouponListFromParse(Context context) {
		ParseHelper.initParseAndLoginIfNeeded(context);
		// Get the JSON extra content which contains coupon content

		try {
			// A JSON failure here is only logged, so the coupon update below still runs.
			ParseExtraJsonContentHelper.getInstance(context).refreshAndCacheExtraContent();
		} catch (JSONException e) {
			LOG.error("updating extra content failed", e);
		}
		String mailwiseId = getMailwiseID(context);
		// getMailwiseID returns null when reading the device ID throws IOException; without it no
		// personal query can be built.
		if (mailwiseId == null){
			LOG.error("update couponlist failed got null mailwiseId");
			return;
		}
		ParseQuery<ParseObject> couponsQuery = getNewParseQuery(mailwiseId);

		List<ParseObject> featuresList = ParseHelper.runQueryFromServerAndPinIt("CoupounsCache", couponsQuery);

		ParseQuery<ParseObject> globalCouponsQuery = getNewParseQuery(GLOBAL);
		List<ParseObject> globalFeaturesList = ParseHelper.runQueryFromServerAndPinIt("CoupounsCache", globalCouponsQuery);

		// After this, a null list means both queries gave nothing, and updateFeatures then records
		// no states.
		featuresList = mergePersonalAndGlobal(featuresList, globalFeaturesList);

		AuditAndStateTracker auditStateTracker = AuditAndStateTracker.getInstance(context);

		// Iterate over the coupons and collect the IDs of the features that are still valid.

		List<String> enabledFeaturesIds = new ArrayList<String>();
		// Both passes walk the same list and differ only in the reportToAudit flag handed to
		// reportCouponState.
		updateFeatures(mailwiseId, featuresList, enabledFeaturesIds, auditStateTracker, true);

		updateFeatures(mailwiseId, featuresList, enabledFeaturesIds, auditStateTracker, false);

		// Remove the local coupon states of features that are no longer enabled.
		auditStateTracker.clearOldCouponItemsFromLocalStateList(mailwiseId, enabledFeaturesIds);

		// Runs after stale states are cleared, so preferences follow the same enabled set the
		// tracker now holds.
		syncLocalFeaturesList(context, enabledFeaturesIds);

	}

	private static void updateFeatures(String mailwiseId, List<ParseObject> featuresList,
			List<String> enabledFeaturesIds, AuditAndStateTracker auditStateTracker, boolean reportToAudit) {
		if (featuresList != null) {
			for (ParseObject feature : featuresList) {
				String featureID = feature.getString(FEATURE_COLUMN);
				if (featureID != null) {
					// A coupon without an expiration date never expires
					Date expiration = feature.getDate(EXPIRATION_COLUMN);
					// couponHasExpired returns false for a null expiration, so such coupons always
					// count as enabled.
					if (!couponHasExpired(expiration)) {
						auditStateTracker.reportCouponState(mailwiseId, featureID, COUPON_ENABLED,	expiration, feature.getString(EXTRA_COUPON_CONTENT), reportToAudit);
						enabledFeaturesIds.add(featureID);
					} else {
						// Expired coupons are stored with empty extra content, and their IDs are
						// not added to the enabled list.
						auditStateTracker.reportCouponState(mailwiseId,
								featureID, COUPON_EXPIRED, expiration,"", reportToAudit);
					}
				}
			}
		}
	}

	/**
	 * When the global list is null, the personal list is returned unchanged, even if null. When
	 * only the personal list is null, the global list is used. Otherwise overlapping global
	 * entries are dropped and the rest appended to the personal list in place. Example: personal
	 * {TTS} and global {TTS, USER_EXTRA} give {TTS (personal), USER_EXTRA}.
	 */
	private static List<ParseObject> mergePersonalAndGlobal(List<ParseObject> featuresList, List<ParseObject> globalFeaturesList) {
		if (globalFeaturesList != null){
			if (featuresList != null){
				removeDuplicateGlobalObj(featuresList,globalFeaturesList);
				featuresList.addAll(globalFeaturesList);
			}else{
				featuresList = globalFeaturesList;
			}
		}
		return featuresList;
	}

	private static void removeDuplicateGlobalObj(List<ParseObject> featuresList,
			List<ParseObject> globalFeaturesList) {

		// Removal goes through the iterator so the global list can be shrunk while it is walked.
		Iterator<ParseObject> iter = globalFeaturesList.iterator();
		while (iter.hasNext()) {
			ParseObject golbalFeatureObj = iter.next();
			String golbalFeature = golbalFeatureObj.getString(FEATURE_COLUMN);
			for (ParseObject personalFeatureObj : featuresList) {
				String personalFeature = personalFeatureObj.getString(FEATURE_COLUMN);
				if (personalFeature.equals(golbalFeature)){
					iter.remove();
					break;
				}
			}

		}

	}

	public static void delayedUpdateCouponListFromParse(Context c) {

		try {
			// Runs on the caller's thread. An interruption only cuts the wait short, and the
			// update still runs.
			Thread.sleep(DELAY_BEFORE_COUPON_UPDATE);
		} catch (InterruptedException e) {
			LOG.error("delayedUpdateCouponListFromParse - Sleep intrupted", e);
		}

		updateCouponListFromParse(c);
	}

	private static String getMailwiseID(Context context) {
		String mailwiseId;
		try {
			mailwiseId = Device.getDeviceId(context);
		} catch (IOException e) {
			LOG.error("getMailwiseID() - In coupon helper - failed. Can't get mailwiseId", e);
			return null;
		}
		return mailwiseId;
	}

	/**
	 * The parameter holds either a device ID or GLOBAL; both match against the same mailwiseID
	 * column.
	 */
	private static ParseQuery<ParseObject> getNewParseQuery(String mailwiseId) {
		ParseQuery<ParseObject> couponsQuery = new ParseQuery<ParseObject>(
				COUPON_TABLE_NAME);
		couponsQuery.whereEqualTo(MAILWISE_ID_COLUMN, mailwiseId);
		return couponsQuery;
	}

	/**
	 * Synch the local features list to set all the attributes that was enabled,
	 */
	private static void syncLocalFeaturesList(Context context, List<String> featuresList) {
		if (featuresList == null)
			return;
		LogMF.info(LOG, "Enabled features list: {0}", TextUtils.join(",", featuresList));
		Preferences prefs = Preferences.getPreferences(context);

		// Set on every sync, so losing the TTS coupon turns the feature back off.
		if (featuresList.contains("TTS")){
			prefs.setTTSEnabled(true);
		}else{
			prefs.setTTSEnabled(false);
		}


		// The service starts only while the sent flag is false. Losing the coupon resets the flag,
		// so a later USER_EXTRA coupon triggers sending again.
		if (featuresList.contains("USER_EXTRA")){
			if (!prefs.isBackgroudLogsSent()){
				SendBackgroundLogsService.startSendBackgroundLogsService(context);
			}
		}else{
			prefs.setBackgroudLogsSent(false);
		}

		if (featuresList.contains("IS_PRIVILEGED_USER") ||
				featuresList.contains("IS_EXISTING_PRIVLAGED_USER")){
			// A Pro user is never downgraded to Privileged by a coupon.
			if (!prefs.getUserCommerceType().equals(CommerceType.Pro)){ //in case user have pro we will not change it
				prefs.setUserCommerceType(CommerceType.Privileged);
			}
		}

		//in case user is previlaged and we got force  BLOCK_PRIVILEGED_USER we will change it to Free and refresh plays store
		if (prefs.getUserCommerceType().equals(CommerceType.Privileged) 
				&& featuresList.contains("BLOCK_PRIVILEGED_USER")){
			// Checked after the grant above, so a sync carrying both a privilege coupon and
			// BLOCK_PRIVILEGED_USER ends with Free.
			prefs.setUserCommerceType(CommerceType.Free);
			BillingManager.refreshPlayStoreItemsAndInitIfNeeded(context);
		}


	}

	public static boolean isFeatureCouponEnabled(Context context, String featureID) {
		return isLastStateEnabled(context, featureID);
	}

	/**
	 * Returns an empty JSON object if none exist or if an error occurred
	 */
	public static JSONObject getCouponExtraContentJson(Context context, String couponFeatureID) {
		AuditAndStateTracker auditStateTracker = AuditAndStateTracker.getInstance(context);
		String contentValue = auditStateTracker.getCouponContentByFeature(couponFeatureID);
		// Covers both a feature with no stored state and a coupon stored with empty content, such
		// as an expired one.
		if(Strings.isNullOrEmpty(contentValue)) {
			return new JSONObject();
		}
		JSONObject resultJSON;
		try {
			resultJSON = new JSONObject(contentValue);
		} catch (JSONException e) {
			LOG.error("getCouponExtraContentJson() - JSON error - probably extra content context error", e);
			resultJSON = new JSONObject();
		}
		return resultJSON;
	}

	private static boolean isLastStateEnabled(Context context, String featureID) {
		String lastState = AuditAndStateTracker.getInstance(context).getLastCouponState(featureID); 
		// A feature that was never reported has a null state and counts as disabled.
		return lastState != null && lastState.equals(COUPON_ENABLED);
	}


	private static boolean couponHasExpired(Date expiration) {
		// The comparison is strict, so a coupon expiring exactly at the current millisecond still
		// counts as valid.
		return (expiration != null) && (expiration.getTime() < System.currentTimeMillis());
	}

}
