/*
 * Stores the app's settings in one private SharedPreferences file, reached through a process-wide
 * singleton that getPreferences creates on first use. Most methods are getter and setter pairs
 * over a fixed string key, where each getter supplies its own default for a missing key.
 * Per-account values use keys built by appending an account id, a caller-given suffix, or by
 * prefixing an email address. A group of settings is read once in the constructor into static
 * fields; their setters update both the field and the file, and their getters read only the field.
 * The constructor loads the commerce type before the vendor and position, because both of those
 * derive their value or default from it.
 */
package com.valvoza.emailcommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.valvoza.emailcommon.ads.CommercePosition;
import com.valvoza.emailcommon.ads.CommerceType;
import com.valvoza.emailcommon.ads.CommerceVendor;
import com.valvoza.emailcommon.distributors.DistributorsUtils;
import com.valvoza.emailcommon.provider.Account;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Preferences - stored in application shared preferences.
 */
public class Preferences {
	
	/**
	 * Sentinel for a time that was never recorded. It feeds RATEME_DIALOG_LAST_TIME_SHOWN_NOT_SET,
	 * so getRateMeLastTimeShown returns -1 until a time is stored.
	 */
	public static final long INVALID_TIME = -1;
    /**
     * The one backing store for every accessor. It is opened in the constructor from
     * PREFERENCES_FILE. getSharedPreferences also hands it out, so other code can read the public
     * keys below directly.
     */
    private final SharedPreferences mSharedPreferences;

    /**
     * Per-account prefix: getBccSelfEnabledKey appends the raw account id, so account 7 uses
     * "AccountBccSelf7".
     */
    private final static String ACCOUNT_BCC_SELF= "AccountBccSelf";    
    /**
     * Per-account prefix for the address used with the bcc-self option. It is built like
     * ACCOUNT_BCC_SELF, with the account id appended.
     */
    private final static String ACCOUNT_BCC_SELF_EMAIL= "AccountBccSelfEmail";
    /**
     * Prefix passed to getAccountPropertyKey, so the color index of account 3 is stored under
     * "AccountColor3".
     */
    private final static String ACCOUNT_COLOR_INDEX = "AccountColor";
    /**
     * Returned by getAccountColorIndex when no color index is stored for the account. Callers
     * compare against it to detect an unset color.
     */
    public static final int ACCOUNT_COLOR_NOT_DEFINED = -999;
    private final static String IS_EXCHANGE_BYPASS_PERMITTED= "IsBypassEnabled";
    /**
     * getLastUsedAccountId returns -1 when this key is missing.
     */
    private final static String LAST_ACCOUNT_USED = "lastAccountUsed"; // used to hold the last account id 
    /**
     * Name of the preferences file, opened with Context.MODE_PRIVATE in the constructor. It is
     * public so that other code can open the same file.
     */
    public final static String PREFERENCES_FILE = "AndroidMail.Main";    
    /**
     * Only read and removed here, through getLegacyBackupPreference and
     * clearLegacyBackupPreference. No setter in this class writes it.
     */
    private final static String ACCOUNT_UUIDS = "accountUuids";
    private static final String FIRST_RUN = "IsFirstRun";
    private static final String USER_ACTIVITY_REPORT_TIME = "UserActivityReportTime";
    private static final String FIRST_TIME_CONVERSATION_LISTVIEW_REPORT = "FirstTimeConversationListReport";
    private static final String FIRST_TIME_CONVERSATION_LISTVIEW_WITH_EMAIL_REPORT = "FirstTimeConversationListWithEmailReport";	    
    public static final String FIRST_COVERSATION_VIEW_REPORT = "FirstConvViewReport";
    public static final String FIRST_ORIGINAL_VIEW_REPORT = "FirstOriginalViewReport";
    private static final String DEVICE_UID = "deviceUID";
    /**
     * getOneTimeInitializationProgress returns 0 when this key has never been written.
     */
    private static final String ONE_TIME_INITIALIZATION_PROGRESS = "oneTimeInitializationProgress";

    public static final String REPLY_ALL = "reply_all";
    /**
     * getReplyAll uses the literal false as its default, which matches this constant.
     */
    public static final boolean REPLY_ALL_DEFAULT = false;

    /**
     * Public key. isUnreadBadgeEnabled defaults it to true, unlike most flags here, which default
     * to false.
     */
    public static final String DISPLAY_UNREAD_BADGE = "unread_badge";

    private static final String ENABLE_DEBUG_LOGGING = "enableDebugLogging";

    private static final String ENABLE_WEBVIEW_DEBUG_LOGGING = "enableWebViewLogging";
    
    /**
     * Unlike the other logging and debug flags, getEnableValvozaBackgroundWorker defaults this one
     * to true.
     */
    private static final String VALVOZA_BACKGROUND_WORKING= "valvozaBackgroundWorker";

    private static final String ENABLE_EXCHANGE_LOGGING = "enableExchangeLogging";

    private static final String ENABLE_EXCHANGE_FILE_LOGGING = "enableExchangeFileLogging";

    private static final String INHIBIT_GRAPHICS_ACCELERATION = "inhibitGraphicsAcceleration";

    private static final String FORCE_ONE_MINUTE_REFRESH = "forceOneMinuteRefresh";

    private static final String ENABLE_STRICT_MODE = "enableStrictMode";

    private static final String ENABLE_EMAIL_WARNING_MESSAGES = "enableEmailWarningMessages";
    
    private static final String ENABLE_TRASH_IN_EXCHANGE = "valvozaTrashInExchange";
    
    /**
     * getIMAPMaximumSyncCountIncrement returns 15 when nothing is stored.
     */
    private static final String IMAP_MAXIMUM_SYNC_COUNT_INCREMENT= "IMAPMaximumSyncCountIncrement";
    /**
     * getIMAPMaximumSyncCountDefault returns 30 when nothing is stored.
     */
    private static final String IMAP_MAXIMUM_SYNC_COUNT_DEFAULT= "IMAPMaximumSyncCountDefault";
    private static final String HIDE_SUFFIXES_IN_CONV = "hide_suffixes_in_conv";
    
    private static final String CONFIRM_BEFORE_DELETING = "ConfirmBeforeDeleting";
    private static final String CONFIRM_BEFORE_ARCHIVING = "ConfirmBeforeArchiving";
    private static final String CONFIRM_BEFORE_MOVINGING = "ConfirmBeforeMoving";
    
    private static final String IS_DEFAULT_INTERESTING_SITES_SET = "IsDefaultInterestingSitesSet";
    
    private static final String IS_LOG4J_TO_LOGCAT = "Log4ToLogcat";

    private static final String TRUSTED_SENDERS = "trustedSenders";

    private static final String NOTIFICATION_QUIET_TIME_ENABLED = "NotificationQuietTimeEnabled";
    private static final String NOTIFICATION_QUIET_TIME_ENDS = "NotificationQuietTimeEnds";
    private static final String NOTIFICATION_QUIET_TIME_STARTS = "NotificationQuietTimeStarts";
    private static final String NOTIFICATION_QUIET_TIME_VIP_OVERRIDE = "NotificationQuietTimeVipOverride";

    /**
     * getMaximumMailboxSyncSize returns 1000 when nothing is stored.
     */
    private static final String MAXIMUM_MAILBOX_SYNC_SIZE = "maximumMailboxSyncSize";

    /**
     * What direction can the user navigate through messages in a message list
     * with the right and left arrow keys.
     */
    private static final String AUTO_ADVANCE_DIRECTION = "autoAdvance";
    /**
     * Equal to AUTO_ADVANCE_MESSAGE_LIST. The value is written as a literal, so the two must be
     * kept equal by hand.
     */
    private static final int AUTO_ADVANCE_DEFAULT = 2;
    public static final int AUTO_ADVANCE_NEWER = 0;
    public static final int AUTO_ADVANCE_OLDER = 1;
    public static final int AUTO_ADVANCE_MESSAGE_LIST = 2;

    public static final String EMAIL_GROUPING_ENABLED = "EmailGroupingEnabled";
    public static final String CONVERSATION_LIST_AVATARS_ENABLED = "conversationListAvatarsEbnabled";
    public static final String USER_OPENED_APP_FROM_LAUNCHER = "UserOpenedFromLauncher";
    public static final String USER_OPENED_APP_FROM_NOTIFICATION = "UserOpenedFromNotification";
    public static final String USER_OPENED_CONVERSATION_GROUP_SCREEN = "UserOpenedConvGroupScreenTimes";
    
    public static final String USER_OPENED_APP_FROM_SHORTCUT = "UserOpenedFromShortcut";
    /**
     * Text zoom level preference.
     */
    private static final String TEXT_ZOOM = "textZoom";

    // Non-localized constants used to store the values of the text zoom level settings.
    public static final int TEXT_ZOOM_TINY = 0;
    public static final int TEXT_ZOOM_SMALL = 1;
    public static final int TEXT_ZOOM_NORMAL = 2;
    public static final int TEXT_ZOOM_LARGE = 3;
    public static final int TEXT_ZOOM_HUGE = 4;
    /**
     * getTextZoom uses the literal 2 as its default rather than this constant. Both currently mean
     * TEXT_ZOOM_NORMAL.
     */
    public static final int TEXT_ZOOM_DEFAULT = TEXT_ZOOM_NORMAL;

    /**
     * Should we automatically download attachments in the background.
     */
    private static final String BACKGROUND_ATTACHMENTS = "backgroundAttachments";

    /**
     * Written only by setExchangeBypassCodeEntered (true) and setExchangeBypassCodeNotEntered
     * (false). It reads as false when missing.
     */
    private static final String EXCHANGE_BYPASS_CODE_ENTERED = "user_exchange_bypass_code";
    
    private static final String RATEME_DIALOG_SHOWN = "RateMeDialogShown";
    private static final String RATEME_DIALOG_LAST_TIME_SHOWN = "RateMeDialogLastTimeShown";
    private static final String RATEME_DIALOG_LAST_USER_RATING= "RateMeDialogUserRating";
    private static final String RATEME_DIALOG_LAST_VERSION_SHOWN= "RateMeDialogVersionShown";
    /**
     * Count read by getRateMeShownCount and raised by incRateMeShownCount. It starts at 0 when
     * missing.
     */
    private static final String RATEME_DIALOG_SHOWN_COUNT= "RateMeDialogShownCount";
    
    /**
     * Default for getDefaultSignatureId, and the value that resetDefaultSignatureId writes back.
     */
    public static final int DEFAULT_SIGNATURE_ID = 999;
    
    private static final String DEFAULT_SIGNATURE = "DefaultSignatureId";
    /**
     * Holds free text. getDefaultSignatureString returns null, not an empty string, when this key
     * is missing.
     */
    private static final String DEFAULT_SIGNATURE_STRING = "DefaultSignatureString";
    private static final String NUM_OF_CONFIGURED_EXCHANGE_ACCOUNTS = "NumberOfConfiguredExchangeAccounts";
    private static final String MAILS_SENT_SO_FAR = "MAILS_SENT_SO_FAR";
    private static final String CURRENT_DAILY_REPORT_DATE = "CURRENT_DAILY_REPORT_DATE";
    
    /**
     * One-way flag: changeDefaltSignatureInAccount sets it to true, and no method here sets it
     * back to false.
     */
    private static final String DEEFAULT_SIG_ALREADY_CHANGED = "DefaultSigChanged";
    private static final String TOTAL_RECIPIENTS_GOT_OUR_SIG = "TotalRecipientGotOurSig";
    private static final String LAST_TIME_OPENED = "LastTimeOpened";
    private static final String REPORT_SIGNATURE_TO_PARSE_ONCE = "ReportSignaturesToParse1";
    private static final String ENABLE_TEST_UPGRADE = "enableTestUpgrade";
    // default next display time when none is stored
    private static final long DONATION_DIALOG_NEXT_TIME_TO_DISPLAY_NOT_SET = 1;
    /**
     * Like the donation default above, it is 1 ms after the epoch, so any comparison with the
     * current time treats an unset value as already in the past.
     */
    private static final long PRO_DIALOG_NEXT_TIME_TO_DISPLAY_NOT_SET = 1;
    private static final String DISPLAY_TUTORIAL = "valvozaTutorial";
    
    private final static String DEFAULT_TTS_LANG = "DefaultTTSLang";
    private boolean s_isNeedDisplayTabletNotSupportedDialog;
    private final static String SPHERE_COUNTER = "SphereViewCounter";
	private static final String DISTRIBUTOR_ID = "DistributorId";
	private static final String TTS_EULA_ACCEPTED = "TTSEulaAccepted";
	private static final String PUSH_POPUPS_DISPLAY = "PushPopups";
	private static final String TTS_ENABLED = "TTSEnabled";
	private static final String DISTRIBUTOR_SIGNATURE = "DistributorSignature";
	
	private static final String SIMULATE_DISRIBUTOR = "SimulateDistributor";
	private static final String SIMULATE_DISRIBUTOR_CONFIG_FILE = "SimulateDistributorConfigFilePath";
	private static final String COMMERCE_TYPE = "CommerceType";
	private static final String COMMERCE_VENDOR = "CommerceVendor";
	private static final String COMMERCE_POSITION = "CommercePosition";
	private static final String IS_OUTBRAIN_FIRST = "IsSphereFirstTime";
	private static final String BOOK_APPROVED_VOLUME = "BookApprovedVolume";
	private static final String BOOK_SYNC_STATUS = "BookSyncStatus";
	
	private static final String HAS_PRIVILEGED_POPUP_DISPLAYED = "HasPrivilegedPopupDisplayed";
	
	private static final String IS_BG_LOGS_SENT = "IsBGLogsSent";
	
	/**
	 * Prefix only. The alarm type string is appended, so each alarm type has its own next-run time
	 * under a separate key.
	 */
	private static final String PREFERENCES_KEY_NEXT_TIME_TO_RUN = "NextTimeToRun";
	/**
	 * Prefix only. It is combined with the alarm type in the same way as
	 * PREFERENCES_KEY_NEXT_TIME_TO_RUN.
	 */
	private static final String PREFERENCES_KEY_BASE_TIME_IN_DAY_TO_RUN = "TimeInDayToRun";
	private static final String ENABLE_BOOK_CAPABILITY = "EnableBookCapability";
	private static final String RUN_BOOK_CAPABILITY_IN_PROXIMITY = "RunBookCapabilityInProximity";
	private static final String RESET_BOOK_CAPABILITY_TIMERS = "ResetBookCapabilityTimers";
	private static final String DISPLAY_UI_EXPIERENCE_DIALOG = "displayUiImproveDialogAutoBcc";
	private static final String DONATION_DIALOG_NEXT_TIME_TO_DISPLAY = "DonationDialogNextTimeToDisplay";
	private static final String DONATION_DONT_REMIND = "DonationDontRemindX";
	private static final String DONATION_REMINDER_COUNTER = "DonationsRemindersCounter";
	private static final String DONATION_REMINDER_COUNT_AT_LAST_PUSH_REQUEST = "DonationReminderCountAtLastPushRequest";
	private static final String PRO_DIALOG_NEXT_TIME_TO_DISPLAY = "ProDialogNextTimeToDisplay";
	private static final String PRO_REMINDER_COUNTER = "ProRemindersCounter";
	private static final String REQUIRE_MANUAL_SYNC_DIALOG_SHOWN = "requireManualSyncDialogShown";
	private static final String PRO_REMINDER_COUNT_AT_LAST_PUSH_REQUEST = "ProReminderCountAtLastPushRequest";
	private static final String LAST_PRO_REMINDER_TIME = "LastProReminderTime";
	private final static String SPHERE_LAST_SHOWN_CATEGORY_ID = "SphereLastCategoryShown";
	private static final String DISPLAY_VIP_SENDERS_FOLDER= "DisplayVipSendersFolder";
	private static final String HILIGHT_VIP_SENDER = "HighlighVip";
	private static final String UNREAD_WIDGET_TEXT_SIZE = "WidgetTextSize";
	private static final String UNREAD_WIDGET_TEXT_COLOR = "UnreadWidgetTextColor";
	private static final String ACTIVE_BOOK_WORKFLOW_SYNC_COMMAND_TIME_ID = "ActiveBookWorkflowSyncRequestTimeID";
	private static final String LAST_NET_LOCATION_CHECK_TIME = "LastNetLocationCheckTime";
	private static final String BOOK_INTENT_SERVICE_CACHE_CLEAN_TIME = "BookIntentSErviceCleanTime";
	private static final String ACTIVE_BOOK_ENGINE_SYNC_COMMAND_TIME_ID = "ActiveBookEgineSyncRequestTimeID";
	private static final String BOOK_STATISTICS_LAST_RUN_TIME = "BookStatisticsLastRunTime";
	private static final String PARSE_ACCOUNTS_LAST_SAVE_ALL_TIME = "ParseAccountsLastSaveAllTime";
	private static final String PARSE_ACCOUNTS_SAVE_ERROR_COUNT = "parseAccountsSaveErrorCount";
	/**
	 * Holds a string set, read with getStringSet, rather than one of the scalar values used by the
	 * other keys.
	 */
	private static final String SPHERE_HIDDEN_RECOMMENDATIONS = "SphereHiddenRecommendations";
	private static final String VALVOZA_ENGINE_VERSION = "valvozaEngineVer";

    /**
     * Singleton instance, created lazily by getPreferences under the class lock.
     */
    private static Preferences sPreferences;
    
    /**
     * Separator for the comma-joined integer list stored under PUSH_POPUPS_DISPLAY. The list's
     * values must therefore never contain a comma.
     */
    private static final CharSequence ARRAY_SPLITTER= ",";
	/**
	 * The fields from here to sBookSyncStatus are static caches filled by the constructor. Their
	 * getters return these fields without touching the file, so only the setters keep them in step
	 * with storage.
	 */
	private static CommerceType sUserCommerceType;
	private static String sDistributorId;
	private static CommercePosition sCommercePosition;
	private static CommerceVendor sCommerceVendor;
	private static BookApprovedVolumeValues sBookApprovedVolume;
	private static BookSyncStatusValues sBookSyncStatus;
	/**
	 * Public, static and not final, so other code can reassign it. Doing so changes the default
	 * that getRateMeLastTimeShown returns.
	 */
	public static long RATEME_DIALOG_LAST_TIME_SHOWN_NOT_SET =INVALID_TIME;
	
	/**
	 * Stays null until shouldShowImagesFor or clearTrustedSenders loads or creates the set. After
	 * that it is the in-memory copy that setSenderAsTrusted mutates and writes back as JSON.
	 */
	private HashSet<String> mTrustedSenders = null;
	/**
	 * The initial values of these static flags are what the static getters return before any
	 * Preferences instance exists. For example, isEmailGroupingEnabled gives false until
	 * getPreferences has run, even though the stored default is true.
	 */
	private static boolean s_hide_suffixes_in_conversations = false;
	private static boolean s_isAvatarsInConversationListEnabled = true;
	public static boolean s_isEmailGroupingEnabled = false;
	private static boolean s_isTTSEnabled = false;
	
    /**
     * The context is used only on the first call, to open the file. Later calls return the same
     * instance and ignore their argument. The synchronized modifier ensures only one instance is
     * ever built.
     */
    public static synchronized Preferences getPreferences(Context context) {
        if (sPreferences == null) {
            sPreferences = new Preferences(context);
        }

        return sPreferences;
    }

    /**
     * Gives callers the raw SharedPreferences, for example to read public keys such as REPLY_ALL
     * or EMAIL_GROUPING_ENABLED, or to register listeners.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return getPreferences(context).mSharedPreferences;
    }

    /**
     * Returns the stored account UUID string, or null when the key is absent, for example after
     * clearLegacyBackupPreference.
     */
    public static String getLegacyBackupPreference(Context context) {
        return getPreferences(context).mSharedPreferences
                .getString(ACCOUNT_UUIDS, null);
    }

    public static void clearLegacyBackupPreference(Context context) {
        getPreferences(context).mSharedPreferences.edit().remove(ACCOUNT_UUIDS).apply();
    }
 
    /**
     * Private, so instances only come from getPreferences, and the static caches are therefore
     * loaded once per process.
     */
    private Preferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // These init calls must come after mSharedPreferences is assigned, because they read from
        // it.
        initEmailGroupingEnabledMode();
        initAvatartsInConversationListEnabledMode();  
      
        
        s_hide_suffixes_in_conversations = mSharedPreferences.getBoolean(HIDE_SUFFIXES_IN_CONV, false);
        
        // Order matters here. getCommerceVendorInternal and getCommercePositionInternal both call
        // getUserCommerceType, which returns sUserCommerceType. That field must be set first, or
        // they would compare against null.
        sUserCommerceType = getUserCommerceTypeInternal();
        // For a Free user this yields CommerceVendor.none whatever vendor is stored. That in turn
        // makes isAdsEnabled false.
        sCommerceVendor = getCommerceVendorInternal();
        // The default position depends on the commerce type just loaded: Hidden for Privileged,
        // Actionbar otherwise.
        sCommercePosition = getCommercePositionInternal();
        sBookApprovedVolume=getBookApprovedVolumeInternal();
        sBookSyncStatus=getBookSyncStatusInternal();
        s_isTTSEnabled = mSharedPreferences.getBoolean(TTS_ENABLED, false);
        // Falls back to the literal "unknown" when no distributor id has been stored.
        sDistributorId =  mSharedPreferences.getString(DISTRIBUTOR_ID, "unknown");
    }

    /**
     * Create the key of a preference that applies to a specific account.
     * @param accountId the id of the account, appended to the property name
     * @param PropertyType the property name
     * @return the account specific key
     */
    private static String getAccountPropertyKey(long accountId ,String PropertyType) {
        // Plain concatenation with no separator. Property "NotificationQuietTimeStarts" and
        // account 12 give "NotificationQuietTimeStarts12". Each property has a fixed prefix, so
        // two accounts never share a key.
        return  PropertyType +accountId;
    }

    /**
     * @return Return reply-all choice for all messages.
     */
    public boolean getReplyAll() {
        return mSharedPreferences.getBoolean(REPLY_ALL, false);
    }

    /**
     * @return true if notification badge should be displayed for unread messages.
     */
    public boolean isUnreadBadgeEnabled() {
        // Defaults to true, so the badge shows until the user turns it off.
        return mSharedPreferences.getBoolean(DISPLAY_UNREAD_BADGE, true);
    }

    /**
     * Enable certain debug logging options
     */
    public void setEnableDebugLogging(boolean val) {
        mSharedPreferences.edit().putBoolean(ENABLE_DEBUG_LOGGING, val).apply();
    }

    /**
     * Returns true if debug logging is enabled
     */
    public boolean getEnableDebugLogging() {
        return mSharedPreferences.getBoolean(ENABLE_DEBUG_LOGGING, false);
    }
    /**
     * Enable WebView debug logging
     */
    public void setEnableWebViewDebugLogging(boolean val) {
        mSharedPreferences.edit().putBoolean(ENABLE_WEBVIEW_DEBUG_LOGGING, val).apply();
    }

    /**
     * Returns true if WebView debug logging is enabled
     */
    public boolean getEnableWebViewDebugLogging() {
        return mSharedPreferences.getBoolean(ENABLE_WEBVIEW_DEBUG_LOGGING, false);
    }
    public void setEnableValvozaBackgroundWorker(boolean val) {
        mSharedPreferences.edit().putBoolean(VALVOZA_BACKGROUND_WORKING, val).apply();
    }
    public boolean getEnableValvozaBackgroundWorker() {
        return mSharedPreferences.getBoolean(VALVOZA_BACKGROUND_WORKING, true);
    }

    /**
     * Enable Exchange logging options
     */
    public void setEnableExchangeLogging(boolean val) {
        mSharedPreferences.edit().putBoolean(ENABLE_EXCHANGE_LOGGING, val).apply();
    }
    /**
     * Returns true if Exchange logging is enabled
     */
    public boolean getEnableExchangeLogging() {
        return mSharedPreferences.getBoolean(ENABLE_EXCHANGE_LOGGING, false);
    }

    /**
     * Enable Exchange file logging
     */
    public void setEnableExchangeFileLogging(boolean val) {
        mSharedPreferences.edit().putBoolean(ENABLE_EXCHANGE_FILE_LOGGING, val).apply();
    }
    /**
     * Returns true if Exchange file logging is enabled
     */
    public boolean getEnableExchangeFileLogging() {
        return mSharedPreferences.getBoolean(ENABLE_EXCHANGE_FILE_LOGGING, false);
    }

    /**
     * Inhibit hardware graphics acceleration
     */
    public void setInhibitGraphicsAcceleration(boolean val) {
        mSharedPreferences.edit().putBoolean(INHIBIT_GRAPHICS_ACCELERATION, val).apply();
    }

    /**
     * Returns true if hardware graphics acceleration is inhibited
     */
    public boolean getInhibitGraphicsAcceleration() {
        return mSharedPreferences.getBoolean(INHIBIT_GRAPHICS_ACCELERATION, false);
    }

    /**
     * Enable one minute refresh
     */
    public void setForceOneMinuteRefresh(boolean val) {
        mSharedPreferences.edit().putBoolean(FORCE_ONE_MINUTE_REFRESH, val).apply();
    }

    /**
     * Returns true if one minute refresh is forced
     */
    public boolean getForceOneMinuteRefresh() {
        return mSharedPreferences.getBoolean(FORCE_ONE_MINUTE_REFRESH, false);
    }

    /**
     * Enable strict mode
     */
    public void setEnableStrictMode(boolean val) {
        mSharedPreferences.edit().putBoolean(ENABLE_STRICT_MODE, val).apply();
    }

    /**
     * Returns true if strict mode is enabled
     */
    public boolean getEnableStrictMode() {
        return mSharedPreferences.getBoolean(ENABLE_STRICT_MODE, false);
    }

    /**
     * Specify whether warning messages are shown to the user.
     */
    public void setEnableEmailWarningMessages(boolean val) {
        mSharedPreferences.edit().putBoolean(ENABLE_EMAIL_WARNING_MESSAGES, val).apply();
    }

    /**
     * Returns true if warning messages are shown to the user.
     */
    public boolean getEnableEmailWarningMessages() {
        return mSharedPreferences.getBoolean(ENABLE_EMAIL_WARNING_MESSAGES, false);
    }

    public int getOneTimeInitializationProgress() {
        // Returns 0 before any progress has been saved. Callers can treat 0 as "nothing
        // initialized yet".
        return mSharedPreferences.getInt(ONE_TIME_INITIALIZATION_PROGRESS, 0);
    }

    public void setOneTimeInitializationProgress(int progress) {
        mSharedPreferences.edit().putInt(ONE_TIME_INITIALIZATION_PROGRESS, progress).apply();
    }

    /**
     * @return a random UUID that is generated once and then stored.
     */
    public synchronized String getDeviceUID() {
        // synchronized keeps two concurrent first calls from each generating and storing a
        // different UUID.
        String result = mSharedPreferences.getString(DEVICE_UID, null);
        if (result == null) {
            result = UUID.randomUUID().toString();
            // apply updates the in-memory map immediately, so the next call finds this value even
            // before the disk write finishes.
            mSharedPreferences.edit().putString(DEVICE_UID, result).apply();
        }
        return result;
    }

    /**
     * Returns the maximum mailbox sync size, 1000 by default.
     */
    public int getMaximumMailboxSyncSize() {
        // The 1000 default applies only while the key is missing. A stored value, including 0, is
        // returned as is.
        return mSharedPreferences.getInt(MAXIMUM_MAILBOX_SYNC_SIZE, 1000);
    }

    public void setMaximumMailboxSyncSize(int maximumMailboxSyncSize) {
        mSharedPreferences.edit().putInt(MAXIMUM_MAILBOX_SYNC_SIZE, maximumMailboxSyncSize).apply();
    }

    /**
     * Returns the count by which the IMAP sync count is increased, 15 by default.
     */
    public int getIMAPMaximumSyncCountIncrement() {
        return mSharedPreferences.getInt(IMAP_MAXIMUM_SYNC_COUNT_INCREMENT,15);
    }

    public void setIMAPMaximumSyncCountIncrement(int maximumIMAPMaximumSyncCountIncrement) {
        mSharedPreferences.edit().putInt(IMAP_MAXIMUM_SYNC_COUNT_INCREMENT, maximumIMAPMaximumSyncCountIncrement).apply();
    }

    /**
     * Returns the default IMAP sync count, 30 by default.
     */
    public int getIMAPMaximumSyncCountDefault() {
        return mSharedPreferences.getInt(IMAP_MAXIMUM_SYNC_COUNT_DEFAULT,30);
    }

    public void setIMAPMaximumSyncCountDefault(int maximumIMAPMaximumSyncCountDefault) {
        mSharedPreferences.edit().putInt(IMAP_MAXIMUM_SYNC_COUNT_DEFAULT, maximumIMAPMaximumSyncCountDefault).apply();
    }

    public int getAutoAdvanceDirection() {
        // With nothing stored this returns 2, which is AUTO_ADVANCE_MESSAGE_LIST.
        return mSharedPreferences.getInt(AUTO_ADVANCE_DIRECTION, AUTO_ADVANCE_DEFAULT);
    }

    public void setAutoAdvanceDirection(int direction) {
        mSharedPreferences
        .edit()
        .putInt(AUTO_ADVANCE_DIRECTION, direction)
        .apply();
    }

    public int getTextZoom() {
        // Returns 2 (TEXT_ZOOM_NORMAL) when unset. Stored values are expected to be one of the
        // TEXT_ZOOM_* constants, 0 to 4.
        return mSharedPreferences.getInt(TEXT_ZOOM, 2);
    }

    public void setTextZoom(int textZoom) {
        mSharedPreferences.edit().putInt(TEXT_ZOOM, textZoom).apply();
    }

    public boolean getBackgroundAttachments() {
        return mSharedPreferences.getBoolean(BACKGROUND_ATTACHMENTS, false);
    }

    public void setBackgroundAttachments(boolean backgroundAttachments) {
        mSharedPreferences.edit().putBoolean(BACKGROUND_ATTACHMENTS, backgroundAttachments).apply();
    }
    
    public void setDailyReportCurrentTime() {
    	// Stores the current wall-clock time in milliseconds. getDailyReportLastDate returns 0
    	// until this has run once.
    	mSharedPreferences.edit().putLong(CURRENT_DAILY_REPORT_DATE, System.currentTimeMillis()).apply();
    }
    
    public long getDailyReportLastDate()
    {
    	return mSharedPreferences.getLong(CURRENT_DAILY_REPORT_DATE, 0);
    }
    
    /**
     * Overwrites the stored count rather than adding to it, so the caller must pass the running
     * total.
     */
    public void setDialyReportSentMails(int mailsSentSoFar) {
    	mSharedPreferences.edit().putInt(MAILS_SENT_SO_FAR, mailsSentSoFar).apply();
    }
    
    public int getDailyReportSentMails()
    {
    	return mSharedPreferences.getInt(MAILS_SENT_SO_FAR, 0);
    }

    public void setExchangeBypassCodeEntered() {
        mSharedPreferences.edit().putBoolean(EXCHANGE_BYPASS_CODE_ENTERED, true).apply();
    }
    private static final String LAST_VERSION_SPLASH_SCREEN_INSTALLED = "last_version_splash_screen_displaye";
    public String getLastVersionSplashDisplayed() {
        // Returns an empty string, not null, when no splash version has been recorded. Any
        // non-empty version therefore compares as different.
        return mSharedPreferences.getString(LAST_VERSION_SPLASH_SCREEN_INSTALLED, "");
    }
    public void setLastVersionSplashDisplayed(String currentVersion) {
        mSharedPreferences.edit().putString(LAST_VERSION_SPLASH_SCREEN_INSTALLED, currentVersion).apply();
    }

    public void setExchangeBypassCodeNotEntered() {
        mSharedPreferences.edit().putBoolean(EXCHANGE_BYPASS_CODE_ENTERED, false).apply();
    }
    
    public boolean isExchangeBypassCodeEntered() {
        return mSharedPreferences.getBoolean(EXCHANGE_BYPASS_CODE_ENTERED, false);
    }
  
    public void setNumberOfConfiguredExchangeAccounts(int numOfExchangeAccounts) {
        mSharedPreferences.edit().putInt(NUM_OF_CONFIGURED_EXCHANGE_ACCOUNTS, numOfExchangeAccounts).apply();
    }
    
    public int getNumberOfConfiguredExchangeAccounts() {
        // Returns 0 when unset, which is the same as a recorded count of zero.
        return mSharedPreferences.getInt(NUM_OF_CONFIGURED_EXCHANGE_ACCOUNTS, 0);
    }

    /**
     * Lazily loads the trusted-sender set on the first call. Later calls check only the cached
     * HashSet, so the lookup is an exact, case-sensitive string match.
     */
    public boolean shouldShowImagesFor(String senderAddress) {
        if (mTrustedSenders == null) {
            try {
                // An empty or missing value parses to an empty set, because parseEmailSet skips
                // JSON parsing for empty input.
                mTrustedSenders = parseEmailSet(mSharedPreferences.getString(TRUSTED_SENDERS, ""));
            } catch (JSONException e) {
                Log.w("Email", "Trusted sender set corrupted. Clearing");
                // On unparsable JSON the stored value is reset to "" and an empty set is used.
                // Every sender is then untrusted, and the next load starts clean.
                mSharedPreferences.edit().putString(TRUSTED_SENDERS, "").apply();
                //If we fail here, let's just (quietly) fail to display images
                mTrustedSenders = new HashSet<String>();
            }   
        }
        return mTrustedSenders.contains(senderAddress);
    }
    
    public void setSenderAsTrusted(String senderAddress) {
        // Precondition: mTrustedSenders must already be loaded by shouldShowImagesFor or
        // clearTrustedSenders. The set is written back only when the address is new, so adding a
        // duplicate causes no write.
        if (!mTrustedSenders.contains(senderAddress)) {
            mTrustedSenders.add(senderAddress);
            mSharedPreferences.edit().putString(TRUSTED_SENDERS, packEmailSet(mTrustedSenders))
                    .apply();
        }
    }

    public void clearTrustedSenders() {
        // Replaces the cache with an empty set and stores it packed as "[]". This also leaves the
        // set loaded, so setSenderAsTrusted can be called afterwards.
        mTrustedSenders = new HashSet<String>();
        mSharedPreferences.edit().putString(TRUSTED_SENDERS, packEmailSet(mTrustedSenders)).apply();
    }

    /*package*/ HashSet<String> parseEmailSet(String value) throws JSONException {
        HashSet<String> emailSet = new HashSet<String>();
        if (!TextUtils.isEmpty(value)) {
            JSONArray senderArray = new JSONArray(value);
            for (int i = 0, count = senderArray.length(); i < count; i++) {
                emailSet.add((String)senderArray.get(i));
            }
        }
        return emailSet;
    }
    
    /*package*/ String packEmailSet(HashSet<String> emails) {
        // Serializes the set as a JSON array. The element order follows the HashSet's iteration
        // order, so it is not stable between runs.
        return new JSONArray(emails).toString();
    }
    
    public long getLastUsedAccountId() {
        // Returns -1 when no account has been recorded yet.
        return mSharedPreferences.getLong(LAST_ACCOUNT_USED, -1);
    }

    public void setLastUsedAccountId(long accountId) {
        mSharedPreferences.edit().putLong(LAST_ACCOUNT_USED, accountId).apply();
    }

    public boolean getHasShownRequireManualSync(Context context, Account account) {
        // The flag is keyed per email address through makeKey, so each account remembers
        // separately whether the manual-sync dialog was shown.
        return getBoolean(context, account.getEmailAddress(), REQUIRE_MANUAL_SYNC_DIALOG_SHOWN, false);
    }

    public void setHasShownRequireManualSync(Context context,Account account, boolean hasShown) {
    	setBoolean(context, account.getEmailAddress(), REQUIRE_MANUAL_SYNC_DIALOG_SHOWN,hasShown);
    }
    
    public void setEnableTrashInExchangeAccount(boolean enable) 
    {
    	mSharedPreferences.edit().putBoolean(ENABLE_TRASH_IN_EXCHANGE, enable).apply();
    }
    
    public boolean isTrashInExchangeAccountEnabled() {
        return mSharedPreferences.getBoolean(ENABLE_TRASH_IN_EXCHANGE, false);
    }
    
    public void setHideSuffixesInConversation(boolean hide) 
    {
    	s_hide_suffixes_in_conversations = hide;
    	// Updates the static cache first, so isSuffixesInConversationHiden reflects the change at
    	// once; the file write then happens asynchronously.
    	mSharedPreferences.edit().putBoolean(HIDE_SUFFIXES_IN_CONV, hide).apply();
    }
    
    public boolean isSuffixesInConversationHiden() 
    {
    	// Reads only the static field loaded in the constructor, never the file.
    	return s_hide_suffixes_in_conversations;
    }
    
    public void setTutorialAsDone()
    {
    	// The stored flag means "tutorial still to show": marking it done writes false, and
    	// isNeedDisplayTutorial defaults to true.
    	mSharedPreferences.edit().putBoolean(DISPLAY_TUTORIAL, false).apply();
    }
    
    public void resetTutorialAsDone()
    {
    	mSharedPreferences.edit().putBoolean(DISPLAY_TUTORIAL, true).apply();
    }
    
    public boolean isNeedDisplayTutorial()
    {
    	return mSharedPreferences.getBoolean(DISPLAY_TUTORIAL, true);
    }
    
    public boolean isNeedDisplayImproveExpirenceDialog()
    {
    	return mSharedPreferences.getBoolean(DISPLAY_UI_EXPIERENCE_DIALOG, true);
    }
    
    public void setDisplayImproveExpirenceDialogAsDone()
    {
    	// Uses commit, so the flag is on disk before this returns. setFirstRunTimer relies on
    	// this.
    	mSharedPreferences.edit().putBoolean(DISPLAY_UI_EXPIERENCE_DIALOG, false).commit();
    }
    
    /**
     * @return whether we need to display to the user that we aren't supporting tablet devices
     */
    public boolean isNeedDisplayTabletNotSupportedDialog() 
    {

    	return s_isNeedDisplayTabletNotSupportedDialog;
    }

    public boolean shouldShowRequireManualSync(Context context, Account account) {
        // True only when Account.isAutomaticSyncDisabledByRoaming reports true for the account's
        // id and the per-address "shown" flag is still false. Once setHasShownRequireManualSync(…,
        // true) runs, this returns false for that account.
        if(Account.isAutomaticSyncDisabledByRoaming(context,account.mId) && !getHasShownRequireManualSync(context,account)) {
            return true;
        }
        return false;
    }
    
    public void clear() {
        // Removes every key in the file, but the static caches keep their loaded values until the
        // process restarts.
        mSharedPreferences.edit().clear().apply();
    }

    public void dump() {
        // Logs each key and value at verbose level, and only when Logging.LOGD is true.
        if (Logging.LOGD) {
            for (String key : mSharedPreferences.getAll().keySet()) {
                Log.v("Email", key + " = " + mSharedPreferences.getAll().get(key));
            }
        }
    }
    
    // default value is true
    public boolean getConfirmBeforeDelete()
    {
    	return mSharedPreferences.getBoolean(CONFIRM_BEFORE_DELETING, true);
    }
    
    // default value is true
    public boolean getConfirmBeforeArchive()
    {
    	return mSharedPreferences.getBoolean(CONFIRM_BEFORE_ARCHIVING, true);
    }
    
    // default value is true
    public boolean getConfirmBeforeMove()
    {
    	return mSharedPreferences.getBoolean(CONFIRM_BEFORE_MOVINGING, true);
    }
    
    public void setConfirmBeforeDelete(boolean value)
    {
    	mSharedPreferences.edit().putBoolean(CONFIRM_BEFORE_DELETING, value).apply();
    }
    
    public void setConfirmBeforeArchive(boolean value)
    {
    	mSharedPreferences.edit().putBoolean(CONFIRM_BEFORE_ARCHIVING, value).apply();
    }
    
    public void setConfirmBeforeMove(boolean value)
    {
    	mSharedPreferences.edit().putBoolean(CONFIRM_BEFORE_MOVINGING, value).apply();
    }
    
    // Helper functions
    private void setBoolean(Context context, String accountName, String key, Boolean value) 
    {
    	String sharedKey = makeKey(accountName, key);
    	mSharedPreferences.edit().putBoolean(sharedKey, value).apply();
    }

    private boolean getBoolean(Context context, String accountName, String key, boolean defaultValue) 
    {
        String sharedKey = makeKey(accountName, key);
        return mSharedPreferences.getBoolean(sharedKey, defaultValue);
    }
    private String makeKey(String accountName, String key) {
        return accountName != null ?(accountName + "-" + key) : key;
    }
    
    /**
     * Returns true if no version is saved in the prefs file yet, or if the passed version
     * differs from the saved one. In both cases the passed version is stored.
     * False if the saved version is the same as the passed one.
     * @param newVersion
     * @return
     */
    public boolean isValvozaEngineVersionUpdated(String newVersion)
    {
    	// Returns true and stores newVersion on the first call, or when the stored version
    	// differs. It returns false only when the two strings are equal.
    	String currentVersion = mSharedPreferences.getString(VALVOZA_ENGINE_VERSION, null);
    	if(currentVersion == null)
    	{
    		Log.i("Email", "Preferences.isValvozaEngineVersionUpdated() - This is first update !! true.");
    		mSharedPreferences.edit().putString(VALVOZA_ENGINE_VERSION, newVersion).apply();
    		return true;    		
    	}
    	else
    	{
    		// equals is called on the stored value, which is non-null here, so a null newVersion
    		// takes this branch and counts as a change.
    		if(!(currentVersion.equals(newVersion)))
    		{
    			// we are running a different version from the one stored in the preference, update it.
    			Log.i("Email", "Preferences.isValvozaEngineVersionUpdated() - true");

    			mSharedPreferences.edit().putString(VALVOZA_ENGINE_VERSION, newVersion).apply();
    			return true;    		
    		}
    		else
    		{
        		Log.i("Email", "Preferences.isValvozaEngineVersionUpdated() - false !! same version no update.");
        		return false;
    		}
    	}
    }
    
    public long getFirstRunTimer()
    {
    	// Returns 0 until setFirstRunTimer has stored a time.
    	return mSharedPreferences.getLong(FIRST_RUN,0);
    }
    
    public int getDaysFromFirstLaunchTimer()
    {
	long l_current_time=System.currentTimeMillis();
	long l_first_run_time=getFirstRunTimer();
	// Integer division by 86,400,000 ms per day truncates. For example, 200,000,000 ms elapsed
	// gives 2 days. If the first-run time was never set it is 0, and the result is days since the
	// epoch.
	int l_num_of_days=(int)((l_current_time-l_first_run_time)/(24*3600*1000));
	return l_num_of_days;
    }

    public void setFirstRunTimer()
    {
    	// Records the first-run time and then marks the improve-experience dialog as done, so that
    	// dialog is never offered once the first run has been recorded.
    	mSharedPreferences.edit().putLong(FIRST_RUN, System.currentTimeMillis()).apply();

    	// the improve experience dialog is marked as done with a synchronous commit
    	setDisplayImproveExpirenceDialogAsDone();
    }
    
    /**
     * Time we last made a user activity report
     * @return
     */
    public long getLastUserActivityReportTime()
    {
    	return mSharedPreferences.getLong(USER_ACTIVITY_REPORT_TIME, 0);
    }
    
    /**
     * Stores the current time as the time of the last user activity report
     */
    public void setLastUserActivityReportTime()
    {
    	mSharedPreferences.edit().putLong(USER_ACTIVITY_REPORT_TIME,System.currentTimeMillis()).apply();
    }
    
    public boolean isFirstConverationListViewReported()
    {
    	return mSharedPreferences.getBoolean(FIRST_TIME_CONVERSATION_LISTVIEW_REPORT,false);
    }
    
    public void setFirstConverationListViewReported()
    {
    	mSharedPreferences.edit().putBoolean(FIRST_TIME_CONVERSATION_LISTVIEW_REPORT,true).apply();
    }
    
    public boolean isFirstConverationListViewWithEmailReported()
    {
    	return mSharedPreferences.getBoolean(FIRST_TIME_CONVERSATION_LISTVIEW_WITH_EMAIL_REPORT,false);
    }
    
    public void setFirstConverationListViewWithEmailReported()
    {
    	mSharedPreferences.edit().putBoolean(FIRST_TIME_CONVERSATION_LISTVIEW_WITH_EMAIL_REPORT,true).apply();
    }
    
    public boolean isFirstConversationViewReported()
    {
    	return mSharedPreferences.getBoolean(FIRST_COVERSATION_VIEW_REPORT,false);
    }
    
    public void setFirstConversationViewReported()
    {
    	mSharedPreferences.edit().putBoolean(FIRST_COVERSATION_VIEW_REPORT,true).apply();
    }
    
    public boolean isFirstOriginalViewReported()
    {
    	return mSharedPreferences.getBoolean(FIRST_ORIGINAL_VIEW_REPORT,false);
    }
    
    public void setFirstOriginalViewReported()
    {
    	mSharedPreferences.edit().putBoolean(FIRST_ORIGINAL_VIEW_REPORT,true).apply();
    }
    
    public long getStartedFromLauncherCounter()
    {
    	return mSharedPreferences.getLong(USER_OPENED_APP_FROM_LAUNCHER,0);
    }
    
    public long getTotalApplicationStarts()
    {
    	// Sum of the three open counters. For example, launcher 5, notification 2 and shortcut 1
    	// give 8.
    	long l_count = getStartedFromLauncherCounter() + getStartedFromNotificationCounter() + getStartedFromShortcutCounter();

    	return l_count;
    }
    
    public void increaseStartedFromLauncherCounter()
    {
    	// Read, increment and write back. The count starts from 0 when the key is missing, so the
    	// first call stores 1.
    	long l_times = getStartedFromLauncherCounter();
    	
    	l_times++;
    	
    	mSharedPreferences.edit().putLong(USER_OPENED_APP_FROM_LAUNCHER, l_times).apply();
    }
    

    public long getStartedFromNotificationCounter()
    {
    	return mSharedPreferences.getLong(USER_OPENED_APP_FROM_NOTIFICATION,0);
    }
    
    public void increaseConversationGroupScreenDisplayed()
    {
    	// Same read-increment-write pattern, stored as an int rather than a long.
    	int l_times = getConversationGroupScreenDisplayedCounter();

    	mSharedPreferences.edit().putInt(USER_OPENED_CONVERSATION_GROUP_SCREEN, (l_times+1)).apply();
    }
    
    public int getConversationGroupScreenDisplayedCounter()
    {
    	return mSharedPreferences.getInt(USER_OPENED_CONVERSATION_GROUP_SCREEN,0);
    }

    public void increaseStartedFromNotificationCounter()
    {
    	long l_times = getStartedFromNotificationCounter();
    	
    	l_times++;
    	
    	mSharedPreferences.edit().putLong(USER_OPENED_APP_FROM_NOTIFICATION, l_times).apply();
    }
    
    public long getStartedFromShortcutCounter()
    {
    	return mSharedPreferences.getLong(USER_OPENED_APP_FROM_SHORTCUT,0);
    }
    
    public void increaseStartedFromShortcutCounter()
    {
    	long l_times = getStartedFromShortcutCounter();
    	
    	l_times++;
    	
    	mSharedPreferences.edit().putLong(USER_OPENED_APP_FROM_SHORTCUT, l_times).apply();
    }

    private static final String SWIPE_LEFT_ACTION = "SwipeLeft";
    private static final String SWIPE_RIGHT_ACTION = "SwipeRight";
    
    public final static int SWIPE_ACTION_SHOW_MENU = 0;
    public final static int SWIPE_ACTION_FORCE_DELETE = 1;
    public final static int SWIPE_ACTION_DELETE = 2;
    
    public final static int SWIPE_ACTION_DEFAULT = SWIPE_ACTION_SHOW_MENU;
    
    public int getSwipeLeftAction()
    {
    	// Defaults to SWIPE_ACTION_DELETE (2) for the left swipe, unlike SWIPE_ACTION_DEFAULT.
    	return mSharedPreferences.getInt(SWIPE_LEFT_ACTION,SWIPE_ACTION_DELETE);
    }
    
    public void setSwipeLeftAction(int val)
    {
    	mSharedPreferences.edit().putInt(SWIPE_LEFT_ACTION, val).apply();
    }
    
    public int getSwipeRightAction()
    {
    	// The right swipe defaults to SWIPE_ACTION_SHOW_MENU (0), the same value as
    	// SWIPE_ACTION_DEFAULT.
    	return mSharedPreferences.getInt(SWIPE_RIGHT_ACTION,SWIPE_ACTION_SHOW_MENU);
    }
    
    public void setSwipeRightAction(int val)
    {
    	mSharedPreferences.edit().putInt(SWIPE_RIGHT_ACTION, val).apply();
    }
    
    private void initEmailGroupingEnabledMode() {
    	// The stored default is true, while the static field starts as false. This call brings the
    	// two in line once the file is open.
    	s_isEmailGroupingEnabled  = mSharedPreferences.getBoolean(EMAIL_GROUPING_ENABLED, true);
    }
    
    public static boolean isEmailGroupingEnabled()
    {
    	return s_isEmailGroupingEnabled;
    }
    
    private void initAvatartsInConversationListEnabledMode() {
    	// Loads the avatar flag, defaulting to true. That matches the field's initial value.
    	s_isAvatarsInConversationListEnabled = 
    			mSharedPreferences.getBoolean(CONVERSATION_LIST_AVATARS_ENABLED,true);
    }
    
    public void setEmailGroupingEnabled(boolean isEmailGroupingOn)
    {
    	// Updating the static field first means isEmailGroupingEnabled returns the new value
    	// before the asynchronous write completes.
    	s_isEmailGroupingEnabled = isEmailGroupingOn;
    	mSharedPreferences.edit().putBoolean(EMAIL_GROUPING_ENABLED, isEmailGroupingOn).apply();
    }
    
    public static boolean isAvatartsInConversationListEnabled()
    {
    	return s_isAvatarsInConversationListEnabled;
    }
    
    public void setAvatartsInConversationListEnabled(boolean isEnabled)
    {
    	s_isAvatarsInConversationListEnabled = isEnabled;
        // Unlike the grouping setter, this one uses commit, so the value is on disk when the
        // method returns.
        mSharedPreferences.edit().putBoolean(CONVERSATION_LIST_AVATARS_ENABLED, isEnabled).commit();
    }
    
    /**
     * @return whether the rate me dialog was shown, false by default
     */
    public boolean isRateMeDialogShown()
    {
    	return mSharedPreferences.getBoolean(RATEME_DIALOG_SHOWN, false);
    }
    
    /**
     * Stores whether the rate me dialog was shown
     * @param val
     */
    public void setRateMeDialogShown(boolean val)
    {
    	mSharedPreferences.edit().putBoolean(RATEME_DIALOG_SHOWN, val).apply();
    }
    
    /**
     * @return The current signature selected by the user. 
     * In case no signature selected the default value is 999.
     */
    public int getDefaultSignatureId()
    {
    	// Returns 999 (DEFAULT_SIGNATURE_ID) when no signature has been chosen.
    	return mSharedPreferences.getInt(DEFAULT_SIGNATURE,DEFAULT_SIGNATURE_ID);
    }
    
    public void setDefaultSignatureId(int val)
    {
    	mSharedPreferences.edit().putInt(DEFAULT_SIGNATURE, val).apply();
    }
    
    public void resetDefaultSignatureId()
    {
    	// Writes 999 explicitly rather than removing the key. The getter returns the same value
    	// either way.
    	mSharedPreferences.edit().putInt(DEFAULT_SIGNATURE, DEFAULT_SIGNATURE_ID).apply();
    }
    
    /**
     * @return the stored default signature, or null if none is stored
     */
    public String getDefaultSignatureString()
    {
    	return mSharedPreferences.getString(DEFAULT_SIGNATURE_STRING, null);
    }
    
    public void setDefaultSignatureString(String val)
    {
    	mSharedPreferences.edit().putString(DEFAULT_SIGNATURE_STRING, val).apply();
    }
    
    public long getNotificationQuietTimeStarts(long accountId) {
    	// The key is NOTIFICATION_QUIET_TIME_STARTS plus the account id. The start time defaults
    	// to 0 when unset.
    	String notificationQuietTimeStartKey = Preferences.getAccountPropertyKey(accountId, NOTIFICATION_QUIET_TIME_STARTS);
        return mSharedPreferences.getLong(notificationQuietTimeStartKey, 0);
    }

    public void setNotificationQuietTimeStarts(long accountId, long mills) {
        String notificationQuietTimeStartKey = Preferences.getAccountPropertyKey(accountId, NOTIFICATION_QUIET_TIME_STARTS);
        mSharedPreferences.edit().putLong(notificationQuietTimeStartKey, mills).apply();
    }

    public long getNotificationQuietTimeEnds(long accountId) {
    	String notificationQuietTimeEndsKey = Preferences.getAccountPropertyKey(accountId, NOTIFICATION_QUIET_TIME_ENDS);
        return mSharedPreferences.getLong(notificationQuietTimeEndsKey, 0);
    }

    public void setNotificationQuietTimeEnds(long accountId, long mills) {
        String notificationQuietTimeEndsKey = Preferences.getAccountPropertyKey(accountId, NOTIFICATION_QUIET_TIME_ENDS);
        mSharedPreferences.edit().putLong(notificationQuietTimeEndsKey, mills).apply();
    }

    public boolean getNotificationQuietTimeEnabled(long accountId) {
    	String notificationQuietTimeEnabledKey = Preferences.getAccountPropertyKey(accountId, NOTIFICATION_QUIET_TIME_ENABLED);
        return mSharedPreferences.getBoolean(notificationQuietTimeEnabledKey, false);
    }

    public void setNotificationQuietTimeEnabled(long accountId, boolean value) {
        String notificationQuietTimeEnabledKey = Preferences.getAccountPropertyKey(accountId, NOTIFICATION_QUIET_TIME_ENABLED);
        mSharedPreferences.edit().putBoolean(notificationQuietTimeEnabledKey, value).apply();
    }
 
    /**
     * A single global flag, not keyed per account like the other quiet-time values.
     */
    public boolean getNotificationQuietTimeVipOverride() {
        return mSharedPreferences.getBoolean(NOTIFICATION_QUIET_TIME_VIP_OVERRIDE, false);
    }

    public void setNotificationQuietTimeVipOverride(boolean value) {
        mSharedPreferences.edit().putBoolean(NOTIFICATION_QUIET_TIME_VIP_OVERRIDE, value).apply();
    }

    public int getAccountColorIndex(long accountId) {
    	String accountColorKey = Preferences.getAccountPropertyKey(accountId, ACCOUNT_COLOR_INDEX);
        // Returns ACCOUNT_COLOR_NOT_DEFINED (-999) for an account that has no stored color.
        return mSharedPreferences.getInt(accountColorKey, ACCOUNT_COLOR_NOT_DEFINED);
    }

    public void setAccountColorIndex(long accountId, int colorIndex) {
    	String accountColorKey = Preferences.getAccountPropertyKey(accountId, ACCOUNT_COLOR_INDEX);
       mSharedPreferences.edit().putInt(accountColorKey, colorIndex).apply();
    }
    
    public void increaseTotalRecipientsGotEmailWithDefaultSignature(int numRecipentsGotDefaultSig) {
        // Adds the given number to the running total. For example, a total of 10 plus 3 recipients
        // stores 13. The value is an int, so it is limited to int range.
        int recipientsCount = getTotalRecipientsGotEmailWithDefaultSignature();
    	recipientsCount += numRecipentsGotDefaultSig;
    	 mSharedPreferences.edit().putInt(TOTAL_RECIPIENTS_GOT_OUR_SIG, recipientsCount).apply();
    }
    
    public int getTotalRecipientsGotEmailWithDefaultSignature()
    {
    	return mSharedPreferences.getInt(TOTAL_RECIPIENTS_GOT_OUR_SIG,0);
    }
    
    public boolean isDefaltSignatureAlreadyChanged()
    {
    	return mSharedPreferences.getBoolean(DEEFAULT_SIG_ALREADY_CHANGED,false);
    }
    
    public void changeDefaltSignatureInAccount()
    {
    	mSharedPreferences.edit().putBoolean(DEEFAULT_SIG_ALREADY_CHANGED,true).apply();
    }
    
    public long getRateMeLastTimeShown()
    {
    	// Returns RATEME_DIALOG_LAST_TIME_SHOWN_NOT_SET, which starts as -1, when no time is
    	// stored.
    	return mSharedPreferences.getLong(RATEME_DIALOG_LAST_TIME_SHOWN,RATEME_DIALOG_LAST_TIME_SHOWN_NOT_SET);
    }
    
    public void setRateMeLastTimeShown(long val)
    {
    	mSharedPreferences.edit().putLong(RATEME_DIALOG_LAST_TIME_SHOWN, val).apply();
    }
    
    public int getRateMeLastRating()
    {
    	return mSharedPreferences.getInt(RATEME_DIALOG_LAST_USER_RATING,0);
    }
    
    public void setRateMeLastRating(int val)
    {
    	mSharedPreferences.edit().putInt(RATEME_DIALOG_LAST_USER_RATING, val).apply();
    }
    
    public int getRateMeLastRatingVersion()
    {
    	return mSharedPreferences.getInt(RATEME_DIALOG_LAST_VERSION_SHOWN,0);
    }
    
    public void setRateMeLastRatingVersion(int val)
    {
    	mSharedPreferences.edit().putInt(RATEME_DIALOG_LAST_VERSION_SHOWN, val).apply();
    }

    public int getRateMeShownCount()
    {
    	return mSharedPreferences.getInt(RATEME_DIALOG_SHOWN_COUNT,0);
    }

    public void setRateMeShownCount(int val)
    {
    	mSharedPreferences.edit().putInt(RATEME_DIALOG_SHOWN_COUNT, val).apply();
    }
    
    public void incRateMeShownCount()
    {
    	// Goes through the getter and setter, so the first call on an empty key stores 1.
    	int count = getRateMeShownCount();
    	count++;
    	setRateMeShownCount(count);
    }
    
    public long getAppLastOpened()
    {
    	return mSharedPreferences.getLong(LAST_TIME_OPENED, 0);
    }
    
    public void setAppLastOpened()
    {
    	// Uses commit, so the timestamp is written synchronously before the method returns.
    	mSharedPreferences.edit().putLong(LAST_TIME_OPENED, System.currentTimeMillis()).commit();
    }


    public boolean isReportedToParseOnce() {
        return mSharedPreferences.getBoolean(REPORT_SIGNATURE_TO_PARSE_ONCE,false);
    }
    
    public void setReportedToParseOnce()
    {
    	mSharedPreferences.edit().putBoolean(REPORT_SIGNATURE_TO_PARSE_ONCE, true).apply();
    }
    

    private String getBccSelfEnabledKey(long accountId) {
        // The raw account id is appended directly. Account 4 uses "AccountBccSelf4".
        return ACCOUNT_BCC_SELF + accountId;
    }

    public boolean isBccSelfEnabled(long accountId) {
        String key = getBccSelfEnabledKey(accountId);
        return mSharedPreferences.getBoolean(key, false);
    }

    public void setBccSelfEnabled(long accountId, boolean value) {
        String key = getBccSelfEnabledKey(accountId);
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }
    
    private String getBccSelfEmailKey(long accountId) {
        return ACCOUNT_BCC_SELF_EMAIL + accountId;
    }
    
    public String getBccSelfEmailAddress(long accountId, String defaultEmailAddress) {
        String key = getBccSelfEmailKey(accountId);
        // The caller provides the fallback address, which is returned until one is stored for the
        // account.
        return mSharedPreferences.getString(key, defaultEmailAddress);
    }

    public void setBccSelfEmailAddress(long accountId, String bccSelfEmailAddress) {
        String key = getBccSelfEmailKey(accountId);
        mSharedPreferences.edit().putString(key, bccSelfEmailAddress).apply();
    }
 
	public void setUserCommerceType(CommerceType commerceType) {
		// Stores the enum's ordinal, so the order of CommerceType's constants defines the stored
		// format. The cache is updated only after commit returns.
		mSharedPreferences.edit().putInt(COMMERCE_TYPE, commerceType.ordinal()).commit();
		sUserCommerceType=commerceType;
	}
	
	public void setBookApprovedVolume(BookApprovedVolumeValues bookApprovedVolumeValue) {
		mSharedPreferences.edit().putInt(BOOK_APPROVED_VOLUME, bookApprovedVolumeValue.ordinal()).commit();
		sBookApprovedVolume=bookApprovedVolumeValue;
	}
	
	public void setBookSyncStatus(BookSyncStatusValues bookSyncStatus) {
		mSharedPreferences.edit().putInt(BOOK_SYNC_STATUS, bookSyncStatus.ordinal()).commit();
		sBookSyncStatus=bookSyncStatus;
	}
	
	private CommerceType getUserCommerceTypeInternal() {

			int commerceTypeValue=mSharedPreferences.getInt(COMMERCE_TYPE, CommerceType.Ad.ordinal());
			// Maps the stored ordinal back through values(). A stored number must therefore be a
			// valid index, 0 to values().length - 1.
			return CommerceType.values()[commerceTypeValue];
	}
	
	private BookApprovedVolumeValues getBookApprovedVolumeInternal() {
		// Same ordinal scheme as the commerce type. It defaults to noneOrUnknown when the key is
		// missing.
		int bookApprovedVolume=mSharedPreferences.getInt(BOOK_APPROVED_VOLUME, BookApprovedVolumeValues.noneOrUnknown.ordinal());
		return BookApprovedVolumeValues.values()[bookApprovedVolume];
	}
	
	private BookSyncStatusValues getBookSyncStatusInternal() {
		// Ordinal lookup that defaults to BookSyncStatusValues.None.
		int bookSyncStatus=mSharedPreferences.getInt(BOOK_SYNC_STATUS, BookSyncStatusValues.None.ordinal());
		return BookSyncStatusValues.values()[bookSyncStatus];
	}
	
	/**
	 * Depends on sUserCommerceType being set already, through getUserCommerceType. The stored
	 * vendor defaults to sphere's ordinal for non-Free users.
	 */
	private CommerceVendor getCommerceVendorInternal() {
		// Free users have no commerce vendor.
		if(getUserCommerceType()==CommerceType.Free)
			return CommerceVendor.none;
		int commerceVendorValue=mSharedPreferences.getInt(COMMERCE_VENDOR, CommerceVendor.sphere.ordinal());
		return CommerceVendor.values()[commerceVendorValue];
	}
	
	private CommercePosition getCommercePositionInternal() {
		// The default is computed before reading, so it applies only when no position has been
		// stored.
		final int defaultPosition = getCommercePositionDefaultPosition();
		final int commercePostionValue=mSharedPreferences.getInt(COMMERCE_POSITION,defaultPosition);
		return CommercePosition.values()[commercePostionValue];
	}
	
	/**
	 * Privileged users default to Hidden and every other type to Actionbar. This uses the cached
	 * type, so it is correct only after the constructor has set it.
	 */
	private int getCommercePositionDefaultPosition() {
		final int defaultPosition;
		if(getUserCommerceType()==CommerceType.Privileged) {
			defaultPosition=CommercePosition.Hidden.ordinal();
		} else {
			defaultPosition=CommercePosition.Actionbar.ordinal();
		}
		return defaultPosition;
	}
	
	public void setCommercePosition(CommercePosition commercePosition)
	{
		// The cache is set before the commit, so getCommercePosition sees the new value
		// immediately.
		sCommercePosition=commercePosition;
		mSharedPreferences.edit().putInt(COMMERCE_POSITION,commercePosition.ordinal()).commit();
	}
	
	public CommercePosition getCommercePosition(){
		return sCommercePosition;
	}

	public boolean isAdsEnabled()
	{
		// Both cached values must allow ads: a Free user, or a vendor of none, turns ads off.
		return sUserCommerceType!=CommerceType.Free && sCommerceVendor!=CommerceVendor.none;
	}
	
	public CommerceType getUserCommerceType(){
		return sUserCommerceType;
	}
	
	public CommerceVendor getUserCommerceVendor(){
		return sCommerceVendor;
	}
	
	public BookApprovedVolumeValues getUserBookApprovedVolume(){
		return sBookApprovedVolume;
	}
	
	public BookSyncStatusValues getBookSyncStatus(){
		return sBookSyncStatus;
	}
	
	public boolean isSphereAdsEnabled(){
		// True only when the cached vendor is sphere and ads are enabled overall.
		return this.getUserCommerceVendor()==CommerceVendor.sphere && this.isAdsEnabled();
	}
	
	public boolean isAdmobsAdsEnabled() {
		return this.getUserCommerceVendor() == CommerceVendor.admob && this.isAdsEnabled();
	}
	
	public void setCommerceVendor(CommerceVendor commerceVendor)
	{
		sCommerceVendor=commerceVendor;
		// The cache and the file are updated, but cached ads state is otherwise derived only once
		// in the constructor.
		mSharedPreferences.edit().putInt(COMMERCE_VENDOR,commerceVendor.ordinal()).apply();
	}
	
	
	public boolean isTTSEulaAccepted()
	{
		return  mSharedPreferences.getBoolean(TTS_EULA_ACCEPTED, false);
	}
	public void setTTSEulaAccepted()
	{
		mSharedPreferences.edit().putBoolean(TTS_EULA_ACCEPTED, true).apply();
	}
	public void resetTTSEulaAccepted()
	{
		mSharedPreferences.edit().putBoolean(TTS_EULA_ACCEPTED, false).apply();
	}

	public static boolean isTTSEnabled() {
		return s_isTTSEnabled;
	}
	
	public void setTTSEnabled(boolean isEnabled)
	{
		mSharedPreferences.edit().putBoolean(TTS_ENABLED, isEnabled).apply();
		// The static field changes after the write is queued. isTTSEnabled reads only the field.
		s_isTTSEnabled = isEnabled;
	}
	
	public void setPushPopupsToDisplay(List<Integer> popIds)
	{
		// A list such as [3, 5, 8] is stored as "3,5,8". A null list stores null.
		String popupsToDisplay= intListToString(popIds);
		mSharedPreferences.edit().putString(PUSH_POPUPS_DISPLAY, popupsToDisplay).apply();
	}
	
	public List<Integer> getPushPopupsToDisplay()
	{
		String displayPopups = mSharedPreferences.getString(PUSH_POPUPS_DISPLAY, null);
		// Turns the stored string back into integers. A missing or empty value gives null rather
		// than an empty list.
		return stringToIntList(displayPopups);
	}
	
	
	public String getDefaultTTSLang()
	{
		return mSharedPreferences.getString(DEFAULT_TTS_LANG, null);
	}
	
	public void setDefaultTTSLang(String lang)
	{
		mSharedPreferences.edit().putString(DEFAULT_TTS_LANG,lang).apply();
	}
	
	private static String intListToString(List<Integer> popIds) {
		if(popIds==null)
			return null;
		// Joins with a comma and no spaces. An empty list gives "", which stringToIntList later
		// reads back as null.
		return TextUtils.join(ARRAY_SPLITTER, popIds);
	}

	private static List<Integer> stringToIntList(String popupsToDisplay) {
		
		if((popupsToDisplay==null)||(popupsToDisplay.isEmpty()))
			return null;
		// Splits on the comma, and each part must parse as an int. "3,5,8" becomes [3, 5, 8],
		// while a part such as "x" would throw NumberFormatException.
		String[] popStringList = popupsToDisplay.split(ARRAY_SPLITTER.toString());
		List<Integer> popIdsList = new ArrayList<Integer>();
		for(int i=0;i<popStringList.length;i++)
			popIdsList.add(Integer.parseInt(popStringList[i]));
		return popIdsList;
	}

	public String getDistributorId() {
		// Returns the cached id loaded in the constructor, "unknown" if none was stored.
		return sDistributorId;
	}
	
	/**Change this function only if you are sure on what it does*/
	public void setDistributorId(String distributorId) {
		// Both the file and the cache are updated, so getDistributorId reflects the change without
		// reopening the file.
		mSharedPreferences.edit().putString(DISTRIBUTOR_ID, distributorId).apply();
		sDistributorId = distributorId;
	}
	
	public String getDistributorSignature() {
		return mSharedPreferences.getString(DISTRIBUTOR_SIGNATURE, null);
	}
	
	/**Change this function only if you are sure on what it does*/
	public void setDistributorSignature(String distributorSignature) {
		mSharedPreferences.edit().putString(DISTRIBUTOR_SIGNATURE, distributorSignature).apply();
	}
	
	public boolean isExchangeBypassPermitted()
	{
		// Defaults to true, so bypass is permitted until it is explicitly set to false.
		return  mSharedPreferences.getBoolean(IS_EXCHANGE_BYPASS_PERMITTED, true);
	}
	
	public void setIsExchangeBypassPermitted(boolean isBypassEnabled)
	{
		mSharedPreferences.edit().putBoolean(IS_EXCHANGE_BYPASS_PERMITTED, isBypassEnabled).apply();
	}

	public boolean isSimulateDistributorSignature() 
	{
	    return mSharedPreferences.getBoolean(SIMULATE_DISRIBUTOR, false);
	}

	/**
	 * Set the flag of simulating distributor signature. 
	 * @param simulateDistributorSignature
	 */
	public void setSimulateDistributor(boolean simulateDistributorSignature)
	{
		mSharedPreferences.edit().putBoolean(SIMULATE_DISRIBUTOR, simulateDistributorSignature).apply();
	}

	public boolean isOutBrainFirstTime()
	{
		return mSharedPreferences.getBoolean(IS_OUTBRAIN_FIRST, true);
	}
	
	public void setOutBrainFirstTime(boolean val)
	{
		mSharedPreferences.edit().putBoolean(IS_OUTBRAIN_FIRST, val).apply();
	}
	
	public int getSphereViewCounter()
	{
		return mSharedPreferences.getInt(SPHERE_COUNTER, 0);
	}
	
	public void setSphereViewCounter(int val)
	{
		mSharedPreferences.edit().putInt(SPHERE_COUNTER, val).apply();
	}

	public String getSimulatedDistributorConfigFilePath() {
		// Falls back to DistributorsUtils.DEFAULT_DEBUG_SIGNATURE_FILE_PATH when no path is
		// stored.
		return mSharedPreferences.getString(SIMULATE_DISRIBUTOR_CONFIG_FILE, DistributorsUtils.DEFAULT_DEBUG_SIGNATURE_FILE_PATH);
	}

	/**
	 * Set the path for the config file of simulating distributor signature. 
	 * @param simulateDistributorConfigFilePath
	 */
	public void setSimulatedDistributorConfigFilePath(String simulateDistributorConfigFilePath) {
		mSharedPreferences.edit().putString(SIMULATE_DISRIBUTOR_CONFIG_FILE, simulateDistributorConfigFilePath).apply();				
	}
	
	public Set<String> getHiddenSphereRecommendations() 
	{
		
		// Passes a fresh empty HashSet as the default, so callers get an empty set rather than
		// null when nothing is stored.
		return mSharedPreferences.getStringSet(SPHERE_HIDDEN_RECOMMENDATIONS, new HashSet<String>());
	}

	public void setHiddenSphereRecommendations(Set<String> hiddenRecommendations)
	{
		mSharedPreferences.edit().putStringSet(SPHERE_HIDDEN_RECOMMENDATIONS, hiddenRecommendations).apply();					
	}
	
	/**
	 * Returns whether the privileged popup should be displayed.
	 * @return true if privileged popup is needed (Privileged and not displayed yet), false otherwise
	 */
	public boolean isPrivilegedPopupNeeded()
	{
		// Uses the cached commerce type. For a Privileged user it returns true until
		// HAS_PRIVILEGED_POPUP_DISPLAYED is true; for any other type it always returns false.
		if(getUserCommerceType()==CommerceType.Privileged)
		{
			return !(mSharedPreferences.getBoolean(HAS_PRIVILEGED_POPUP_DISPLAYED, false));
		}
		else
		{
			return false;
		}
	}

	public boolean hasPrivilegedPopupDisplayed() {
		return mSharedPreferences.getBoolean(HAS_PRIVILEGED_POPUP_DISPLAYED, false);
	}
	
	public void setPrivilegedPopupDisplayed(boolean value) {
		mSharedPreferences.edit().putBoolean(HAS_PRIVILEGED_POPUP_DISPLAYED, value).apply();
	}
	
	public void setTestUpgradeEnabled(boolean value) {
		mSharedPreferences.edit().putBoolean(ENABLE_TEST_UPGRADE, value).apply();
	}
	
	public boolean isTestUpgradeEnabled() {
		return mSharedPreferences.getBoolean(ENABLE_TEST_UPGRADE, false);
	}

	public boolean isHighlighVipSenders() {
		return mSharedPreferences.getBoolean(HILIGHT_VIP_SENDER, true);
	}
	
	public void setHighlighVipSenders( boolean value) {
		mSharedPreferences.edit().putBoolean(HILIGHT_VIP_SENDER, value).apply();
	}
	
	public boolean getShowVipFolder() {
		return mSharedPreferences.getBoolean(DISPLAY_VIP_SENDERS_FOLDER, true);
	}
	public void setShowVipFolder(boolean value)	{
		mSharedPreferences.edit().putBoolean(DISPLAY_VIP_SENDERS_FOLDER, value).apply();
	}
	public boolean isEnableBookCapability() {
		return mSharedPreferences.getBoolean(ENABLE_BOOK_CAPABILITY,false);
	}

	public void setEnableBookCapability(boolean enabled) {
		mSharedPreferences.edit().putBoolean(ENABLE_BOOK_CAPABILITY,enabled).commit();
	}

	public long getNextTimeToRunBookCapability(String alarmType) {
	     // Keyed by prefix plus alarm type, with a default of -1 when that alarm has no stored
	     // time.
	     return mSharedPreferences.getLong(PREFERENCES_KEY_NEXT_TIME_TO_RUN+alarmType,-1);
	}
	
	public void setNextTimeToRunBookCapability(String alarmType, long timeInMillis) {
		mSharedPreferences.edit().putLong(PREFERENCES_KEY_NEXT_TIME_TO_RUN + alarmType, timeInMillis).commit();
	}
	
	/**
	 * Same per-alarm key scheme, under the base time-in-day prefix, also defaulting to -1.
	 */
	public long getTimeInDayToRunBookCapability(String alarmType) {
		return mSharedPreferences.getLong(PREFERENCES_KEY_BASE_TIME_IN_DAY_TO_RUN + alarmType,-1);
	}
	
	public void setTimeInDayToRunBookCapability(String alarmType, long timeInMillis) {
		mSharedPreferences.edit().putLong(PREFERENCES_KEY_BASE_TIME_IN_DAY_TO_RUN + alarmType, timeInMillis).commit();
	}

	public boolean isRunBookCapabilityInProximity() {
		return mSharedPreferences.getBoolean(RUN_BOOK_CAPABILITY_IN_PROXIMITY,false);
	}

	public void setRunBookCapabilityInProximity(boolean run) {
		mSharedPreferences.edit().putBoolean(RUN_BOOK_CAPABILITY_IN_PROXIMITY,run).commit();
	}
	
	public boolean isResetBookCapabilityTimers() {
		return mSharedPreferences.getBoolean(RESET_BOOK_CAPABILITY_TIMERS,false);
	}

	public void setResetBookCapabilityTimers(boolean reset) {
		mSharedPreferences.edit().putBoolean(RESET_BOOK_CAPABILITY_TIMERS,reset).commit();
	}
	
	public long getNextTimeToDisplayDonation() {
		// Returns DONATION_DIALOG_NEXT_TIME_TO_DISPLAY_NOT_SET (1) when nothing is stored.
		return mSharedPreferences.getLong(DONATION_DIALOG_NEXT_TIME_TO_DISPLAY, DONATION_DIALOG_NEXT_TIME_TO_DISPLAY_NOT_SET);
	}
	
	public void setNextTimeToDisplayDonation(long nextTimeToDisplay) {
		mSharedPreferences.edit().putLong(DONATION_DIALOG_NEXT_TIME_TO_DISPLAY, nextTimeToDisplay).apply();
	}
	
	public void setDonationDontRemindAgain(boolean dontAskAgain) {
		mSharedPreferences.edit().putBoolean(DONATION_DONT_REMIND, dontAskAgain).apply();
	}

	public void incrementDonationRemindersCount() {
		int remindersCount = mSharedPreferences.getInt(DONATION_REMINDER_COUNTER, 0);
		// Read, add one and write. A missing counter counts as 0.
		mSharedPreferences.edit().putInt(DONATION_REMINDER_COUNTER, remindersCount+1).apply();
	}
	
	public void markDonationPushRequestCount() {
		int remindersCount = mSharedPreferences.getInt(DONATION_REMINDER_COUNTER, 0);
		// Snapshots the current reminder count. getDonationRemindersCountSinceLastPushRequest
		// measures from this value.
		mSharedPreferences.edit().putInt(DONATION_REMINDER_COUNT_AT_LAST_PUSH_REQUEST, remindersCount).apply();
	}
	
	public int getDonationRemindersCountSinceLastPushRequest() {
		int remindersCount = mSharedPreferences.getInt(DONATION_REMINDER_COUNTER, 0);
		int remindersCountAtLastPushRequest = mSharedPreferences.getInt(DONATION_REMINDER_COUNT_AT_LAST_PUSH_REQUEST, 0);
		// Difference between the counter and its snapshot. For example, a counter of 7 marked at 4
		// gives 3, and with neither key stored the result is 0.
		return remindersCount - remindersCountAtLastPushRequest;
	}
	
	public boolean getDonationDontRemindAgain() {
		return mSharedPreferences.getBoolean(DONATION_DONT_REMIND, false);
	}
	
	public long getNextTimeToDisplayProReminder() {
		// Returns PRO_DIALOG_NEXT_TIME_TO_DISPLAY_NOT_SET (1) when unset.
		return mSharedPreferences.getLong(PRO_DIALOG_NEXT_TIME_TO_DISPLAY, PRO_DIALOG_NEXT_TIME_TO_DISPLAY_NOT_SET);
	}
	
	public void setNextTimeToDisplayProReminder(long nextTimeToDisplayPro) {
		mSharedPreferences.edit().putLong(PRO_DIALOG_NEXT_TIME_TO_DISPLAY, nextTimeToDisplayPro).apply();
	}
	
	public void incrementProRemindersCountAnsSetLastReminderTime() {
		int remindersCount = mSharedPreferences.getInt(PRO_REMINDER_COUNTER, 0);
		// The count and the last-reminder time go through two separate apply calls, so they are
		// two separate edits.
		mSharedPreferences.edit().putInt(PRO_REMINDER_COUNTER, remindersCount+1).apply();
		mSharedPreferences.edit().putLong(LAST_PRO_REMINDER_TIME,System.currentTimeMillis()).apply();

	}

	public void markProReminderPushRequestCount() {
		int remindersCount = mSharedPreferences.getInt(PRO_REMINDER_COUNTER, 0);
		mSharedPreferences.edit().putInt(PRO_REMINDER_COUNT_AT_LAST_PUSH_REQUEST, remindersCount).apply();
	}
	public boolean hasProReminderDisplayedRecently() {
		final long expiration = 20 * 60 * 1000; // 20 minutes in msec;
		final long lastRemind=mSharedPreferences.getLong(LAST_PRO_REMINDER_TIME,0);
		final long currentTime=System.currentTimeMillis();
		// True only when the last reminder is strictly in the past and less than 1,200,000 ms old.
		// For example, last 1,000,000 and now 1,500,000 gives true, while now 2,300,000 gives
		// false. A time in the future, or the default 0, gives false once the clock is past
		// 1,200,000.
		return((lastRemind + expiration > currentTime) && (lastRemind < currentTime));
	}
	
	public int getProRemindersCountSinceLastPushRequest() {
		int remindersCount = mSharedPreferences.getInt(PRO_REMINDER_COUNTER, 0);
		int remindersCountAtLastPushRequest = mSharedPreferences.getInt(PRO_REMINDER_COUNT_AT_LAST_PUSH_REQUEST, 0);
		// Same counter-minus-snapshot calculation as the donation version, using the pro reminder
		// keys.
		return remindersCount - remindersCountAtLastPushRequest;
	}

	public String getSphereLastCategoryShownId() {
		// Defaults to the literal "all" when no category has been recorded.
		return mSharedPreferences.getString(SPHERE_LAST_SHOWN_CATEGORY_ID, "all");
	}

	public void setSphereLastCategoryShownId(String selectedCatId) {
		mSharedPreferences.edit().putString(SPHERE_LAST_SHOWN_CATEGORY_ID,selectedCatId).apply();
	}
	
	public void setDefaultInterestingSitesSelected(boolean selected) {
		mSharedPreferences.edit().putBoolean(IS_DEFAULT_INTERESTING_SITES_SET,selected).apply();
	}
	
	public boolean getDefaultInterestingSitesSelected() {
		return mSharedPreferences.getBoolean(IS_DEFAULT_INTERESTING_SITES_SET,false);
	}

	public int getUnreadWidgetTextSize() {
		// Returns -1 when no widget text size is stored.
		return mSharedPreferences.getInt(UNREAD_WIDGET_TEXT_SIZE, -1);
	}
	
	public int getUnreadWidgetTextColorIndex() {
		return mSharedPreferences.getInt(UNREAD_WIDGET_TEXT_COLOR, 0);
	}

	public void setUnreadWidgetTextSize(int textSize) {
		mSharedPreferences.edit().putInt(UNREAD_WIDGET_TEXT_SIZE,textSize).apply();		
	}
	
	public void setUnreadWidgetTextColorIndex(int widgetTextColorIndex) {
		mSharedPreferences.edit().putInt(UNREAD_WIDGET_TEXT_COLOR,widgetTextColorIndex).apply();				
	}

	public void setActiveWorkflowSyncCommandTimeId(long requestTimeId) {
		mSharedPreferences.edit().putLong(ACTIVE_BOOK_WORKFLOW_SYNC_COMMAND_TIME_ID,requestTimeId).apply();
	}
	
	public long getActiveWorkflowSyncCommandtTimeId() {
		return mSharedPreferences.getLong(ACTIVE_BOOK_WORKFLOW_SYNC_COMMAND_TIME_ID, 0);
	}
	
	public long getBookStatisticsLastRun() {
		return mSharedPreferences.getLong(BOOK_STATISTICS_LAST_RUN_TIME, 0);
	}
	
	public void setBookStatisticsLastRun(long bookStatisticsLastRun) {
		mSharedPreferences.edit().putLong(BOOK_STATISTICS_LAST_RUN_TIME,bookStatisticsLastRun).apply();
	}

	public void setActiveEngineSyncCommandTimeId(long requestTimeId) {
		mSharedPreferences.edit().putLong(ACTIVE_BOOK_ENGINE_SYNC_COMMAND_TIME_ID,requestTimeId).apply();
	}
	
	public long getActiveEngineSyncCommandtTimeId() {
		return mSharedPreferences.getLong(ACTIVE_BOOK_ENGINE_SYNC_COMMAND_TIME_ID, 0);
	}
	
	public void setLastNetLocationCheckTime(long requestTime) {
		mSharedPreferences.edit().putLong(LAST_NET_LOCATION_CHECK_TIME,requestTime).apply();
	}
	
	public long getLastNetLocationCheckTime() {
		return mSharedPreferences.getLong(LAST_NET_LOCATION_CHECK_TIME, 0);
	}
	
	public void setLastBookIntentServiceCleanTime(long requestTime) {
		mSharedPreferences.edit().putLong(BOOK_INTENT_SERVICE_CACHE_CLEAN_TIME,requestTime).apply();
	}
	
	public long getLastBookIntentServiceCleanTime() {
		return mSharedPreferences.getLong(BOOK_INTENT_SERVICE_CACHE_CLEAN_TIME, 0);
	}
	
	public void setLog4jToLogcat(boolean transmitToLogcat) {
		mSharedPreferences.edit().putBoolean(IS_LOG4J_TO_LOGCAT,transmitToLogcat).commit();
	}
	
	public boolean getLog4jToLogcat() {
		return mSharedPreferences.getBoolean(IS_LOG4J_TO_LOGCAT, false);
	}
	
	public boolean isBackgroudLogsSent() {
		return mSharedPreferences.getBoolean(IS_BG_LOGS_SENT, false);
	}
	
	public void setBackgroudLogsSent(boolean isSent) {
		mSharedPreferences.edit().putBoolean(IS_BG_LOGS_SENT, isSent).commit();
	}	

	public long getLastParseAccountSaveAllTime() {
		return mSharedPreferences.getLong(PARSE_ACCOUNTS_LAST_SAVE_ALL_TIME, 0);
	}

	public void setLastParseAccountSaveAllTime(long currentTimeMillis) {
		mSharedPreferences.edit().putLong(PARSE_ACCOUNTS_LAST_SAVE_ALL_TIME, currentTimeMillis).commit();
	}
	
	public int getParseAccountSaveAllTimeRetriesErrorCount() {
		return mSharedPreferences.getInt(PARSE_ACCOUNTS_SAVE_ERROR_COUNT, 0);
	}
	
	public void resetParseAccountSaveAllTimeRetriesErrorCount() {
		// Removes the key rather than writing 0. The getter still returns 0 afterwards.
		mSharedPreferences.edit().remove(PARSE_ACCOUNTS_SAVE_ERROR_COUNT).commit();
	}
	
	public void incrementParseAccountSaveAllTimeRetriesErrorCount() {
		int errorCount = getParseAccountSaveAllTimeRetriesErrorCount();
		// Read, add one and commit, so the new count is on disk before the method returns.
		mSharedPreferences.edit().putInt(PARSE_ACCOUNTS_SAVE_ERROR_COUNT, errorCount+1).commit();
	}


}
