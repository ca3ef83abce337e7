/*
 * Decides whether an account's message list or its sync is blocked, and fills blocked or upgrade
 * screens with text supplied by the server. Message-list blocking depends on the
 * "EXCHANGE_LIMITED" coupon together with the account being an EAS account, and never applies to
 * Exchange-upgraded users. The unified view counts as blocked when any single account would be.
 * Sync blocking depends on billing feature flags: one global flag and one flag per account, keyed
 * by the account id. Custom text is fetched in two steps, from coupon extra content to a content
 * entry, and each known field is rendered as HTML into the matching TextView under a root view.
 */
package com.valvoza.email;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.valvoza.email.activity.ProFeaturesHelper;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.parseimpl.ParseCouponHelper;
import com.valvoza.emailcommon.parseimpl.ParseExtraJsonContentHelper;
import com.valvoza.emailcommon.provider.Account;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteBlockingHelper {
private static Logger LOG = Logger.getLogger(RemoteBlockingHelper.class);
    
    /**
     * JSON keys read by populateAddExchangeAccountViewCustomStringsIfNeeded; each key has the same
     * name as the view id it fills.
     */
    private static final String WHY_PURCHASE_TEXTVIEW = "why_purchase_textview";
    private static final String REMOVE_ACCOUNT_BUTTON = "remove_account_button";
    private static final String EXCHANGE_ACCOUNT_BLOCKED_UPGRADE_BUTTON = "exchange_account_blocked_upgrade_button";
    private static final String ADD_EXCHANGE_BLOCKED_SWITCH_TO_IMAP_BUTTON = "add_exchange_blocked_switch_to_imap_button";
    private static final String ADD_EXCHANGE_ACCOUNT_BLOCKED_MAILWISE_SUB_TITLE = "add_exchange_account_blocked_mailwise_sub_title";
    private static final String ADD_EXCHANGE_ACCOUNT_BLOCKED_DIALOG_BODY = "add_exchange_account_blocked_dialog_body";
    private static final String ADD_EXCHANGE_ACCOUNT_BLOCKED_DIALOG_TITLE = "add_exchange_account_blocked_dialog_title";
    /**
     * Joined with the account id to form a per-account feature name, e.g. account 7 checks
     * "SYNC_BLOCK_FOR_7".
     */
    private static final String SYNC_BLOCK_FOR = "SYNC_BLOCK_FOR_";
    private static final String SYNC_BLOCK = "SYNC_BLOCK";
    /**
     * Keys in the coupon's extra content JSON whose integer values are ids of content entries, not
     * the text itself.
     */
    private static final String EXCHANGE_ADD_ACCOUNT_BLOCKED_CONTENT_ID = "add_account_blocked_content_id";
    private static final String EXCHANGE_ACCOUNT_BLOCKED_UPGRADE_CONTENT_ID = "exchange_upgrade_content_id";
    private static final String EXCHANGE_ACCOUNT_BLOCKED_CONTENT_ID = "blocked_fragment_content_id";
    
    /**
     * Uses the context's account id as given, which may be the unified view id handled below.
     */
    public static boolean isViewBlockedForMessageListContext(MessageListContext messageListContext, Context context) {
	long accountId = messageListContext.getAccountId();
	return isMessageListViewBlockedForAccountId(context, accountId);
    }

	/**
	 * The upgrade check runs first, so an upgraded user is never blocked, for the unified view or
	 * for any single account. Otherwise a real account is blocked only when the coupon is active
	 * and the account is EAS.
	 */
	public static boolean isMessageListViewBlockedForAccountId(
			Context context, long accountId) {
		if (ProFeaturesHelper.isExhchangeUpgradedUser(context)) {
		    return false;
		} else if (1152921504606846976L == accountId) { // combined (unified) view id
		    return isMessageListViewBlockedForUnifiedView(context);
		} else if (isExchangeBlockCouponActivated(context) && Account.isEasAccount(context, accountId)){
		    LOG.info("Account view is blocked - account ID - " + accountId);
		    return true;
		}
		return false;
	}

    /**
     * A failure to open the link is logged and swallowed, so the caller gets no signal that
     * nothing opened.
     */
    public static void openExchangeWhyUpgradeLandingPage(Context context) {
	try {
	    UiUtilities.openExternalLinkInFragmentWebView(context, context.getString(R.string.pro_upgrade_and_exchange_link));
	} catch (Exception e) {
	    LOG.error("Opening external link Faild",e);
	}    
    }

    /**
     * The global flag is checked first and returns true without the per-account log line; the
     * per-account flag is consulted only when the global one is off.
     */
    public static boolean isSyncBlockedForAccountId(Context context, long accountId) {
	if (isAllSyncBlocked(context)) {
	    return true;
	} else if ( isSyncBlockCouponActivatedForAccount(context, accountId)) {
	    LOG.info("Account sync is blocked - account ID - " + accountId);
	    return true;
	} else {
	    return false;
	}
    }

private static boolean isAllSyncBlocked(Context context) {
	return BillingManager.getInstance(context).isFeatureEnabled(SYNC_BLOCK);
}

private static boolean isSyncBlockCouponActivatedForAccount(Context context,
	long accountId) {
    return BillingManager.getInstance(context).isFeatureEnabled(SYNC_BLOCK_FOR + String.valueOf(accountId));
}

/**
 * Checks each account with the per-account rules and stops at the first blocked one; with no
 * accounts the unified view is not blocked.
 */
private static boolean isMessageListViewBlockedForUnifiedView(Context context) {
	long[] allAccountIds = Account.getAllAccountIds(context);
	for (long accountID : allAccountIds) {
		if (isMessageListViewBlockedForAccountId(context, accountID))
			return true;
	}
	return false;
}

/**
 * Same coupon name that extractExtraContent reads its extra content from.
 */
public static boolean isExchangeBlockCouponActivated(Context context) {
    return ParseCouponHelper.isFeatureCouponEnabled(context, "EXCHANGE_LIMITED");
}

public static JSONObject getBlockedViewFreagmentExtraContentJson(Context context) {
    return extractExtraContent(context, EXCHANGE_ACCOUNT_BLOCKED_CONTENT_ID);
}

public static JSONObject getPurchaseExchangeUpgradeExtraContentJson(Context context) {
    return extractExtraContent(context, EXCHANGE_ACCOUNT_BLOCKED_UPGRADE_CONTENT_ID);
}

/**
 * The coupon's extra content maps the given key to a content id, and that id is then looked up to
 * get the actual content. A missing key gives optInt's 0, so the lookup is skipped and null is
 * returned; JSON and Parse errors are logged and also give null.
 */
private static JSONObject extractExtraContent(Context context, String blocked_fragent_top_text_id) {
    try {
	JSONObject extraContentJson = ParseCouponHelper.getCouponExtraContentJson(context, "EXCHANGE_LIMITED");
	long extraContentId = 0; 
	if (extraContentJson != null) { // without coupon extra content the id stays 0 and null is returned
	    extraContentId = extraContentJson.optInt(blocked_fragent_top_text_id);
	}
	if (extraContentId != 0) {
	    return ParseExtraJsonContentHelper.getInstance(context).getExtraContentById(extraContentId, false);
	}
    } catch (JSONException e) {
	LOG.error("getBlockedViewFreagmentExtraContentJson failed -", e);
	return null;
    } catch (ParseException e) {
	LOG.error("getBlockedViewFreagmentExtraContentJson failed -", e);
	return null;
    } 
    return null;
}

/**
 * Same lookup as the other two getters, only with the add-account dialog key.
 */
public static JSONObject getAddAccountBlockedDialogExtraContentJson(
	Context applicationContext) {
    return extractExtraContent(applicationContext, EXCHANGE_ADD_ACCOUNT_BLOCKED_CONTENT_ID );
}

/**
 * Unlike isMessageListViewBlockedForAccountId, this does not look at any account's type: it is
 * true whenever the coupon is active and the user is not upgraded.
 */
public static boolean isExchangeBlocked(Context context) {
    return isExchangeBlockCouponActivated(context) && !ProFeaturesHelper.isExhchangeUpgradedUser(context);
}

/**
 * A null JSON leaves every view with its layout text; each field is optional and is applied on its
 * own.
 */
public static void populateAddExchangeAccountViewCustomStringsIfNeeded(
	View rootView, JSONObject extraContentJson) {
    if ( extraContentJson != null ) {
	applyFieldFromJsonToTextViewIfExists(rootView, extraContentJson, ADD_EXCHANGE_ACCOUNT_BLOCKED_DIALOG_TITLE, R.id.add_exchange_account_blocked_dialog_title );
	applyFieldFromJsonToTextViewIfExists(rootView, extraContentJson, ADD_EXCHANGE_BLOCKED_SWITCH_TO_IMAP_BUTTON, R.id.add_exchange_blocked_switch_to_imap_button );
	applyFieldFromJsonToTextViewIfExists(rootView, extraContentJson, EXCHANGE_ACCOUNT_BLOCKED_UPGRADE_BUTTON, R.id.exchange_account_blocked_upgrade_button );
	applyFieldFromJsonToTextViewIfExists(rootView, extraContentJson, REMOVE_ACCOUNT_BUTTON, R.id.remove_account_button );
	applyFieldFromJsonToTextViewIfExists(rootView, extraContentJson, ADD_EXCHANGE_ACCOUNT_BLOCKED_MAILWISE_SUB_TITLE, R.id.add_exchange_account_blocked_mailwise_sub_title );
	applyFieldFromJsonToTextViewIfExists(rootView, extraContentJson, WHY_PURCHASE_TEXTVIEW, R.id.why_purchase_textview );
	applyFieldFromJsonToTextViewIfExists(rootView, extraContentJson, ADD_EXCHANGE_ACCOUNT_BLOCKED_DIALOG_BODY, R.id.add_exchange_account_blocked_dialog_body );
    }

}

public static void populatePurchaseExchangeUpgradeCustomStringsIfNeeded(
	View rootView, JSONObject extraContentJson) {
    if ( extraContentJson != null ) {
	// Keys match the view id names, except this title, whose key "purchase_upgrade_dialog_title"
	// fills donation_dialog_title.
	applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,   "purchase_upgrade_dialog_title",                R.id.donation_dialog_title   );
	applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,   "bodyText",                            R.id.bodyText  );
	applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,   "textViewTitleColumn0",                             R.id.textViewTitleColumn0 );
	applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,   "textViewTitleColumn1", R.id.textViewTitleColumn1);
	applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,   "textViewTitleColumn2", R.id.textViewTitleColumn2);             
	applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,   "tableRow1Label",        R.id.tableRow1Label  );
      applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,    "tableRow2Label",       R.id.tableRow2Label);
      applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,    "tableRow3Label",       R.id.tableRow3Label); 
      applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,    "tableRow4Label",       R.id.tableRow4Label   );
	applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,   "tableRow5Label",       R.id.tableRow5Label   );

	
	applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,   "exchange_only_price_text_view",               R.id.exchange_only_price_text_view);
      applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,   "pro_dicounnted_price_text_view",              R.id.pro_dicounnted_price_text_view);
      
	applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,   "buy_exchange_btn",      R.id.buy_exchange_btn );
	applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,    "buy_pro_btn",                R.id.buy_pro_btn  );
	applyFieldFromJsonToTextViewIfExists( rootView, extraContentJson,    "footer",      R.id.footer );
    }
}

/**
 * optString gives "" for a missing key, so an absent field and an empty value both leave the view
 * unchanged. A view id not found under rootView is skipped, so the same JSON can be applied to a
 * layout that holds only some of these views.
 */
private static void applyFieldFromJsonToTextViewIfExists(View rootView,
	JSONObject extraContentJson2, String fieldName, int textViewID) {
    String textValueFromJson = extraContentJson2.optString(fieldName);
    if ( !textValueFromJson.isEmpty()) {
	TextView textView = (TextView)rootView.findViewById(textViewID);
	if ( textView != null ) {
	    // The value is parsed as HTML, so markup in the server text is rendered as styled text
	    // rather than shown literally.
	    textView.setText(Html.fromHtml(textValueFromJson));
	}
    }
}
}
