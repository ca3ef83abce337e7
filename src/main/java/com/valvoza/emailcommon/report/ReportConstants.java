/*
 * Declares fixed names and values for reporting screens, actions, parameters, outcomes and errors,
 * grouped by feature: account setup, conversation views, sphere, book sync, VIP contacts,
 * purchases and autodiscover. It has no methods; callers read the public static fields directly.
 * Several keys are built from others, mostly by appending "_PAR" to a screen key, and several
 * fields alias or repeat the value of another field. Most values are snake_case with a trailing
 * tag such as _SCR, _PAR, _ACT, _GEN or _BTN, but some are CamelCase or plain sentences, so values
 * cannot be assumed to follow one format.
 */
package com.valvoza.emailcommon.report;

/**
 * Every String field here is initialised with a literal or a concatenation of constants, so each
 * is a compile-time constant that javac copies into the classes that use it. Changing a value
 * therefore only takes effect in callers that are recompiled. The two-letter-free Long fields
 * further down are boxed and are not inlined this way.
 */
public class ReportConstants
{
	/**
	 * Screen keys in this group end in _SCR; each _PARAMS companion below it repeats its screen
	 * key with "_PAR" added, written out in full rather than concatenated.
	 */
	public static final String TTS_ACTIVITY    = "tts_main_SCR";
	public static final String TTS_INTRODUCE_DIALOG = "tts_introduce_SCR";
	/**
	 * Equals TTS_INTRODUCE_DIALOG + "_PAR" ("tts_introduce_SCR_PAR"), but as a separate literal it
	 * will not follow a rename of the screen key; the same holds for
	 * TTS_SEND_FEEDBACK_DIALOG_PARAMS.
	 */
	public static final String TTS_INTRODUCE_DIALOG_PARAMS = "tts_introduce_SCR_PAR";
	public static final String TTS_EULA_DIALOG = "tts_eula_SCR";
	public static final String DROPBOX_ATTACHMENT_REQUEST_DIALOG = "dropbox_attachment_dialog_SCR";
    public static final String TTS_SEND_FEEDBACK_DIALOG = "tts_feedback_SCR";
    public static final String TTS_SEND_FEEDBACK_DIALOG_PARAMS = "tts_feedback_SCR_PAR";	

	/**
	 * Values with numbered INST_ prefixes are compared as text, so text ordering differs from the
	 * numeric ordering: "INST_10_tutorial_SCR" sorts before "INST_2_eula_SCR" because '1' (49) is
	 * below '2' (50) at the first differing position.
	 */
	public static final String FIRST_COVERSATION_VIEW_DISPLAYED = "INST_13.1_first_conv_view_dispalyed_GEN";
	public static final String FIRST_ORIGINAL_VIEW_DISPLAYED = "INST_13.2_first_original_view_dispalyed_GEN";

	
	/**
	 * CamelCase and without a suffix tag, unlike most neighbouring values, so code that matches
	 * values by their trailing tag will not match this one.
	 */
	public static final String SYNC_TOO_PROXIMATE = "syncTooProximate"; 

	public static final String EXISTING_USER_UPGRADE_FRAGMENT_SCR = "existing_user_upgrade_fragment_SCR";
	public static final String EXISTING_USER_UPGRADE_FRAGMENT_PAGE1_SCR = "existing_user_upgrade_fragment_page1_SCR"; 
	public static final String TUTORIAL_EVENT = "INST_10_tutorial_SCR";
	/**
	 * Folded at compile time from TUTORIAL_EVENT: "INST_10_tutorial_SCR" + "_PAR" gives
	 * "INST_10_tutorial_SCR_PAR". A change to TUTORIAL_EVENT carries over to this key.
	 */
	public static final String TUTORIAL_EVENT_UI_MEASURMENTS = TUTORIAL_EVENT+"_PAR";
	public static final String TUTORIAL_CURRENT_PAGE = "current_page_GEN";
	public static final String AD_VENDOR_PARAM = "ad_vendor";
	/**
	 * Holds the same text as USER_COMMERCE_TYPE further down ("user_ecommerce_type_info"), so
	 * values reported under either field cannot be told apart by key.
	 */
	public static final String AD_USER_ECOMMERCE_TYPE_PARAM = "user_ecommerce_type_info";
	public static final String AD_USER_ECOMMERCE_VENDOR_PARAM = "user_commerce_vendor";
	public static final String AD_LOCATION_PARAM = "ad_location";
	/**
	 * These two keys end in "_counter" instead of a suffix tag; AD_LOCATION_PARAM and
	 * AD_VENDOR_PARAM are the plain parameter names used beside them.
	 */
	public static final String AD_IMPRESSION = "ad_impression_counter";
	public static final String AD_CLICK = "ad_click_counter";
	
	/**
	 * Short lowercase values with no tag; they can only be distinguished from other values by the
	 * key they are paired with.
	 */
	public static final String ADD_ACCOUNT_EXPAND = "expand";
	public static final String ADD_ACCOUNT_COLLAPSE = "collapse";
	public static final String ADD_ACCOUNT_PROVIDER_SELECTED = "add_account_email_provider_selected_ACT";
	public static final String ADD_ACCOUNT_PRIMARY_ACCOUNT_SELECTED = "add_account_primary_account_selected_ACT";
	public static final String ADD_ACCOUNT_EXISTING_ACCOUNT_SELECTED = "add_account_existing_account_selected_ACT";
	public static final String ADD_ACCOUNT_EXISTING_ACCOUNT_TOGGLE = "add_account_other_existing_toggle_ACT";
	
	/**
	 * The parameter key here is not derived from the screen key: "compose_SCR" pairs with
	 * "email_sent_PAR", not "compose_SCR_PAR".
	 */
	public static final String SEND_MESSAGES_STATISTICS_EVENT = "compose_SCR";
	public static final String SEND_MESSAGES_STATISTICS_EVENT_UI_MEASURMENTS = "email_sent_PAR";
	
	/**
	 * Ends in both tags, "_ACT_PAR". HELP_MENU_CLICKED and SHARE_US_MENU_CLICKED both hold
	 * "menu_clicked", so that value alone does not say which menu it came from.
	 */
	public static final String HELP_MENU_EVENT = "help_menu_ACT_PAR";
	public static final String HELP_MENU_CLICKED = "menu_clicked";
	
	public static final String SHARE_US_OPTION = "share_option";
	public static final String SHARE_US_EVENT = "share_us_ACT_PAR";
	public static final String SHARE_US_MENU_CLICKED = "menu_clicked";
	/**
	 * Values for the SHARE_US_OPTION parameter; SHARE_US_FAIL_PAR is a separate parameter name,
	 * not one of these option values.
	 */
	public static final String SHARE_US_TWITTER_VALUE = "twitter";
	public static final String SHARE_US_GOOGLE_VALUE = "google";
	public static final String SHARE_US_FACEBOOK_VALUE = "facebook";
	public static final String SHARE_US_OTHER_VALUE = "other";
	public static final String SHARE_US_FAIL_PAR = "share_fail";
	
	public static final String DEFAULT_SIGNATURE_CHANGED = "default_sig_changed_ACT";
	
	public static final String OPEN_SUFFIX_ID = "open_suffix_ACT";
	public static final String CLOSE_SUFFIX_ID = "close_suffix_ACT";
	/**
	 * The parameter name and its two values are capitalised, and String comparison is
	 * case-sensitive, so "closed" would not equal CLOSE_SUFFIX_PARM_CLOSED.
	 */
	public static final String CLOSE_SUFFIX_PARM_NAME = "Operation";
	public static final String CLOSE_SUFFIX_PARM_CLOSED = "CLOSED";
	public static final String CLOSE_SUFFIX_PARM_OPENED = "OPENED";
	
	/**
	 * These identifiers are readable phrases containing spaces rather than snake_case keys, and
	 * must be matched exactly as written.
	 */
	public static final String OPEN_AM_KNOB_ID = "Open AM knob";
	public static final String CLOSE_AM_KNOB_ID = "Close AM knob";
	public static final String OPEN_AM_BODY_ID = "Open AM body";
	public static final String CLOSE_AM_BODY_ID = "Close AM body";
	public static final String SHOW_FULL_CONV_BUTTON_ID = "Show full coversation button";
	
	/**
	 * A full sentence used as a label; the "3 times" is only text here, and no counter or
	 * threshold for it is defined in this class.
	 */
	public static final String ACCOUNT_WIPES_ERROR = "Account wipes failure - wipe happens 3 times in a row";
	
	/**
	 * Held as a String, not a number, so it is compared with other String values as text.
	 */
	public static final String AD_LOCATION_BANNER_VALUE = "-2";

	/**
	 * Phrases with spaces and capitals, unlike the snake_case widget keys in UNREAD_WIDGET_*
	 * further down.
	 */
	public static final String WIDGET_EVENT = "Set Widget";
	public static final String WIDGET_OPEN_ACTIVITY_EVENT = "Open Widget";
	
	/**
	 * ADD_ACCOUNT_CATEGORY and ADD_ACCOUNT_CLICKED_VALUE both hold "add_account", so two constants
	 * with equal values cannot both be case labels in one switch.
	 */
	public static final String ADD_ACCOUNT_CATEGORY = "add_account";
    public static final String ADD_ACCOUNT_CLICKED_VALUE = "add_account";
	public static final String NOT_NOW_CLICKED_VALUE = "not_now";
	public static final String CHOOSE_NOTICIATION_CLICKED = "choose_notification_clicked";
	/**
	 * Ends in "_GEN_PAR", carrying two tags in one key.
	 */
	public static final String USER_ACTIVITY_OPENED_APP = "app_opened_counter_GEN_PAR";
	public static final String USER_COMMERCE_TYPE ="user_ecommerce_type_info";

    /**
     * Uses an INST_0.1 number, placing it ahead of INST_1 in the numbered setup sequence.
     */
    public static final String ACCOUNT_ECCOMERCE_TYPE = "INST_0.1_user_eccomerce_type_info_GEN";
    
    public static final String ACCOUNT_SETUP_FLOW_TYPE_EVENT = "flow_type_GEN";
    public static final String AUTO_BCC_FEATURE_DIALOG_SCREEN = "auto_bcc_feature_dialog_SCR";
    public static final String FILTER_FOLDER_FEATURE_DIALOG_SCREEN = "filter_folder_feature_dialog_SCR";
    public static final String CONVERSATION_SCREEN_ID = "conv_view_SCR";
    public static final String MESSAGE_FILE_VIEW = "message_file_view_SRC";
    /**
     * Compile-time concatenation: "conv_view_SCR" + "_PAR" yields "conv_view_SCR_PAR".
     */
    public static final String CONVERSATION_SCREEN_PARAMS = CONVERSATION_SCREEN_ID+"_PAR";
    public static final String SIMPLE_ORGINAL_EMAIL_SCREEN_ID = "original_view_user_selected_SCR";
    public static final String ORGINAL_EMAIL_SCREEN_ID = "original_view_SCR";
    /**
     * CONVERSATION_LIST_SEARCH_SCREEN_ID and EMAIL_LIST_SCREEN_ID hold the same "conv_list_SCR";
     * search mode is told apart only through CONVERSATION_LIST_SEARCH_SCREEN_PARM.
     */
    public static final String CONVERSATION_LIST_SEARCH_SCREEN_ID = "conv_list_SCR";
    public static final String EMAIL_LIST_SCREEN_ID = "conv_list_SCR";
    public static final String CONVERSATION_LIST_SEARCH_SCREEN_PARM = "conv_list_search_mode_submited";
    public static final String DAILY_REPORT_EVENT = "daily_report_GEN";
    /**
     * "public final static" and "public static final" declare the same thing; modifier order has
     * no effect in Java.
     */
    public final static String MOBILE_DATA_USAGE_REPORT_EVENT = "mobile_data_report_GEN";

    /*
     * Active User Report
     */
    public final static String USER_ACTIVITY_RETENTION = "active_user_retention_day_count_GEN";
    /**
     * A parameter name without a tag, for use beside the USER_ACTIVITY_RETENTION key;
     * USER_ACTIVITY_RETENTION_SHORT is a shorter alternative name for the same retention figure.
     */
    public final static String USER_ACTIVITY_DAYS = "user_activity_days";
	public final static String USER_ACTIVITY_RETENTION_SHORT = "retention_days";

    /**
     * The _SHORT variants in this class drop the INST_ numbering and tags, so a long key and its
     * short form share no common substring to match on.
     */
    public static final String FIRST_RUN = "first_run_after_install_ACT";
	public static final String FIRST_RUN_SHORT = "1st_run_after_install";
    public static final String WELCOME_SCREEN_ID = "welcome_SCR";
    public static final String VIP_CONTACT_POPUP_SCREEN_ID = "atomic_message_contact_setting_SCR";
    public static final String SETTINGS_CHANGED_CONTACT_POPUP = "vip_contacts_atomic_message_contact_settings_ACT";
    public static final String SETTINGS_SCREEN_GENERAL = "account_general_settings_SCR";
    /**
     * Derived as "account_general_settings_SCR" + "_PAR" = "account_general_settings_SCR_PAR".
     */
    public static final String SETTINGS_SCREEN_PARAMS = SETTINGS_SCREEN_GENERAL+"_PAR";
    public static final String SETTINGS_SCREEN_DELETE_ACCOUNT = "account_general_settings_delete_account_ACT";
    public static final String SETTINGS_SCREEN_BCC_SELF = "account_settings_auto_bcc_ACT";
    public static final String GENERAL_SETTINGS_SCREEN = "general_settings_SCR";
    /**
     * Error keys in this class mostly start with "ERR_", but some place the tag at the end instead
     * (for example "exchange_sync_12_ERR" and "message_compose_load_attachments_ERR").
     */
    public static final String FAILED_INITIALIZE_LOG4J = "ERR_log4j";
    /**
     * Neither this value nor EAS_REDUCE carries a tag, so suffix- or prefix-based grouping will
     * leave them out.
     */
    public static final String EAS_FETCH_BODY_ERROR = "fetch_body_error";
	public static final String EAS_REDUCE = "reduce_extended_search";
    /**
     * Spelled out as a literal that equals EMAIL_LIST_SCREEN_ID + "_PAR"; it will not change if
     * that screen key changes.
     */
    public static final String CONVERSATION_LIST_SCREEN_UI_MEASURMENTS = "conv_list_SCR_PAR"; // General facts about the mail list screen
    /**
     * Generic outcome values shared across many screens and actions; they say nothing about which
     * screen they came from without the key they are sent under.
     */
    public static final String ON_CHECKED ="checked";
    public static final String ON_UNCHECKED ="un_checked";
    public static final String ON_CANCELED = "cancel";
    public static final String ON_COMPLETED = "success";
    public static final String ON_FAILURE = "failure";
    public static final String EMAIL_ACTIVITY_MAIN = "email_activity_GEN";
    public static final String GOOGLE_ACCOUNT_SELECTION_DIALOG_ID = "google_account_selection_SCR";
    public static final String PICK_GOOGLE_ACCOUNT_DIALOG_SCR = "pick_google_account_dialog_SCR";
    public static final String MAILBOX_SCREEN = "folder_list_SCR";
    /**
     * Phrase-style keys with spaces, unlike the snake_case keys around them.
     */
    public static final String ACCOUNT_TYPE_INFO = "Account type information";
    public static final String MAILBOX_TYPE_INFO = "Folder display type";
    /**
     * These setup field names end in "_GEN"; they name account details such as the protocol, the
     * server addresses and the ports.
     */
    public static final String ACCOUNT_SETUP_NAME_EMAIL_ADDR = "email_GEN";
    public static final String ACCOUNT_SETUP_NAME_EMAIL_NON_PRIVATE_ADDR = "email_non_private_GEN";
    public static final String ACCOUNT_SETUP_NAME_PROTOCOL = "protocol_GEN";
    public static final String ACCOUNT_SETUP_NAME_INCOMING_ADDR = "incoming_addr_GEN";
    public static final String ACCOUNT_SETUP_NAME_OUTGOING_ADDR = "outgoing_addr_GEN";
    public static final String ACCOUNT_SETUP_NAME_INCOMING_PORT = "incoming_port_GEN";
    public static final String ACCOUNT_SETUP_NAME_OUTGOING_PORT = "outgoing_port_GEN";
    /**
     * INST_7.5 sits between INST_7 (ADMINISTRATOR_PERMISSIONS) and INST_8 in the numbered setup
     * sequence.
     */
    public static final String ACCOUNT_SETUP_OPTIONS_ESTABLISHED_ACCOUNT = "INST_7.5_account_created_GEN";
    
    /**
     * A short untagged name, separate from the long setup keys just above.
     */
    public static final String ACCOUNT_SETUP_NAMES_SHORT = "inst_server";
    
    public static final String ACCOUNT_SETUP_NAMES_SCREEN = "INST_8_account_setup_display_name_SCR";
    /**
     * Derived: "INST_8_account_setup_display_name_SCR" + "_PAR".
     */
    public static final String ACCOUNT_SETUP_NAMES_SCREEN_UI_MEASURMENTS = ACCOUNT_SETUP_NAMES_SCREEN+"_PAR";
	/**
	 * INST_9 follows the INST_8 screen key just above; this value ends in _ACT rather than _SCR.
	 */
	public static final String ACCOUNT_SETUP_NAMES = "INST_9_account_setup_completed_display_name_chosen_ACT";
    
    public static final String ACCOUNT_SELECTIONS_SCREEN_INFO = "INST_1_account_setup_account_type_selection_SCR";
    /**
     * Written as a literal that already ends in "_SCR_PAR"; there is no matching screen-only key
     * for INST_1.1.
     */
    public static final String ACCOUNT_SELECTIONS_SCREEN_EXISTING_ACCOUNT = "INST_1.1_account_setup_existing_account_selection_SCR_PAR";
    /**
     * Derived as "INST_1_account_setup_account_type_selection_SCR_PAR".
     */
    public static final String ACCOUNT_SELECTIONS_SCREEN_INFO_UIMEASURMENTS = ACCOUNT_SELECTIONS_SCREEN_INFO+"_PAR";
    public static final String ACCOUNT_SETUP_BASICS_INFO = "INST_3_account_setup_credentials_SCR";
    public static final String ACCOUNT_SETUP_BASICS_INFO_UI_MEASURMENTS = ACCOUNT_SETUP_BASICS_INFO+"_PAR";
    /**
     * Button values in this class end in "_BTN".
     */
    public static final String ACCOUNT_SETUP_BASIC_SHOW_PASSWORD_CHECKBOX_CHECKED = "show_password_BTN";
    public static final String ACCOUNT_SETUP_SECURITY_DIALOG = "INST_5.6_account_security_dialog_SCR";
    public static final String ACCOUNT_SETUP_CHECK_SETTINGS = "INST_5.4_account_check_settings_SCR";
    /**
     * A literal equal to ACCOUNT_SETUP_CHECK_SETTINGS + "_PAR"; it will not follow that key if it
     * is renamed.
     */
    public static final String ACCOUNT_SETUP_CHECK_SETTINGS_PARAM = "INST_5.4_account_check_settings_SCR_PAR";
    public static final String ACCOUNT_SETUP_CHECK_DIALOG = "check_dialog_ACT";
    public static final String ACCOUNT_SETUP_CHECK_DIALOG_CANCEL_STATE = "check_dialog_cancel_state_ACT";
    public static final String EULA_EVENT = "INST_2_eula_SCR";
    /**
     * Derived as "INST_2_eula_SCR_PAR".
     */
    public static final String EULA_EVENT_UI_MEASURMENTS = EULA_EVENT+"_PAR";
    /**
     * Generic button values reused across setup screens; which screen they belong to comes from
     * the key they are sent under.
     */
    public static final String ON_PREVIOUS_BUTTON_CLICK = "previous_BTN";
    public static final String ON_NEXT_BUTTON_CLICK = "next_BTN";
    public static final String ON_YES_BUTTON_CLICK = "yes_BTN";
    public static final String ON_NO_BUTTON_CLICK = "no_BTN";
    public static final String ON_DEVICE_BACK_BUTTON_CLICK = "device_back_BTN";
    
    public static final String ACCOUNT_SETUP_EXCHANGE = "INST_5.1_account_setup_exchange_config_SCR";
    /**
     * Derived as "INST_5.1_account_setup_exchange_config_SCR_PAR".
     */
    public static final String ACCOUNT_SETUP_EXCHANGE_UI_MEASURMENTS = ACCOUNT_SETUP_EXCHANGE+"_PAR";
    public static final String ACCOUNT_SETUP_EXCHANGE_SYNC_DIALOG = "sync_dialog_ACT";
    /**
     * Both this field and ACCOUNT_SETUP_EXCHANGE_SECURITY_DIALOG hold "security_dialog_ACT", so
     * the two cannot be told apart by value.
     */
    public static final String ACCOUNT_SETUP_EXCHANGE_SECURITY_PERMISSION_DIALOG = "security_dialog_ACT";
    public static final String ACCOUNT_SETUP_EXCHANGE_SECURITY_DIALOG = "security_dialog_ACT";
    public static final String ACCOUNT_SETUP_EXCHANGE_AUTH_EVENT = "auth_ACT";
    public static final String ACCOUNT_SETUP_EXCHANGE_PROGRESS_DIALOG = "INST_5.5_account_setup_config_progress_dialog_SCR";
    /**
     * Ends in "_SCR_PAR" with no matching screen key in this class.
     */
    public static final String ADMINISTRATOR_PERMISSIONS = "INST_7_account_setup_exchange_permissions_SCR_PAR";
    public static final String ACCOUNT_SETUP_EXCHANGE_AUTO_DISCOVERY_EVENT = "auto_discovery_ACT";
    /**
     * AUTODISCOVER_EVENT_PARMS is the parameter name "Param", capitalised, so it must be matched
     * with the same case.
     */
    public static final String AUTODISCOVER_EVENT = "INST_ERR_exchange";
    public static final String AUTODISCOVER_EVENT_PARMS = "Param";
    
    /**
     * Sub-numbers such as "5.2.0" sort after "5.2_" as text, because '.' (46) is greater than
     * '_'... no: '.' (46) is less than '_' (95), so "INST_5.2.0_" sorts before "INST_5.2_".
     */
    public static final String ACCOUNT_SETUP_IMAP_INCOMING = "INST_5.2_account_setup_manual_imap_incloming_config_SCR";
    public static final String ACCOUNT_SETUP_IMAP_INCOMING_ACTIVITY = "INST_5.2.0_account_setup_manual_imap_incloming_config_activity";
    public static final String ACCOUNT_SETUP_IMAP_OUTING = "INST_5.3_account_setup_manual_imap_outgoing_config_SCR";
    public static final String ACCOUNT_SETUP_IMAP_OUTING_ACTIVITY = "INST_5.3.0_account_setup_manual_imap_outgoing_config_activity";
    /**
     * Prefixed with "ERR_", while the neighbouring INST_ keys use numbered prefixes.
     */
    public static final String ACCOUNT_SETUP_FAIL = "ERR_account_setup_fail";
    public static final String ACCOUNT_SETUP_OPTIONS_SCREEN = "INST_6_account_setup_sync_options_SCR";
    public static final String ACCOUNT_SETUP_OPTIONS_SCREEN_UI_MEASURMENTS = ACCOUNT_SETUP_OPTIONS_SCREEN+"_PAR"; 
    /**
     * Numbered INST_3.0, next to INST_3 (ACCOUNT_SETUP_BASICS_INFO).
     */
    public static final String ACCOUNT_SETUP_EXCHANGE_ACTIVITY = "INST_3.0_account_setup_credentials_activity";
    public static final String ADMOB_LABEL = "admob";
    /**
     * Button values for the type selection screen; the Google and POP button values at the end of
     * the group belong to the same set.
     */
    public static final String ACCOUNT_SETUP_TYPE_SELECTION_EXCHANGE_ON_CLICK = "exchange_BTN";
    public static final String ACCOUNT_SETUP_TYPE_SELECTION_IMAP_ON_CLICK = "imap_BTN";
    public static final String ACCOUNT_SETUP_TYPE_SELECTION = "INST_4_account_setup_retroactive_account_type_selection_SCR";
    /**
     * Derived as "INST_4_account_setup_retroactive_account_type_selection_SCR_PAR".
     */
    public static final String ACCOUNT_SETUP_TYPE_SELECTION_MEASURMENTS = ACCOUNT_SETUP_TYPE_SELECTION+"_PAR";
    public static final String ACCOUNT_SETUP_TYPE_SELECTION_GOOGLE_ON_CLICK = "google_BTN";
    public static final String ACCOUNT_SETUP_TYPE_SELECTION_POP_ON_CLICK = "pop_BTN";    
    
    /**
     * SPHERE_CONFIG_SCREEN_ID is a screen key; SPHERE_POSITION_CONFIG_SELECTED_ACTION is the
     * action reported from it.
     */
    public static final String SPHERE_CONFIG_SCREEN_ID = "sphere_config_SCR";
    public static final String SPHERE_POSITION_CONFIG_SELECTED_ACTION =  "sphere_display_loc_config_selected_ACT";
    public static final String TOPIC_UV_SCREEN = "topic_uv_SCR";
    /**
     * The help-screen group repeats one pattern: each "_uv_SCR" key has a _PARMS companion built
     * by appending "_PAR".
     */
    public static final String TOPIC_UV_SCREEN_PARMS = TOPIC_UV_SCREEN+"_PAR";
    public static final String FORUM_UV_SCREEN = "forum_uv_SCR";
    public static final String FORUM_UV_SCREEN_PARMS = FORUM_UV_SCREEN+"_PAR";
    public static final String PORTAL_UV_SCREEN = "portal_uv_SCR";
    public static final String PORTAL_UV_SCREEN_PARMS = PORTAL_UV_SCREEN+"_PAR";
    public static final String CONTACT_US_UV_SCREEN = "contact_us_uv_SCR";
    public static final String CONTACT_US_UV_SCREEN_PARMS = CONTACT_US_UV_SCREEN+"_PAR";
    /**
     * "type" is the parameter name; CONTACT_US_UV_SCREEN_PARMS_TYPE_FEEDBACK and
     * CONTACT_US_UV_SCREEN_PARMS_TYPE_ISSUE are its two values.
     */
    public static final String CONTACT_US_UV_SCREEN_PARMS_FEEDBACK_TYPE = "type";
    public static final String CONTACT_US_UV_SCREEN_PARMS_INSTANT_ANSWER = "instant_answers";
    public static final String CONTACT_US_UV_SCREEN_PARMS_SENT = "contact_us_sent";
    public static final String CONTACT_US_UV_SCREEN_PARMS_TYPE_FEEDBACK = "feedback";
    public static final String CONTACT_US_UV_SCREEN_PARMS_TYPE_ISSUE = "issue";
    public static final String ARTICLE_UV_SCREEN = "article_uv_SCR";
    public static final String ARTICLE_UV_SCREEN_PARMS = ARTICLE_UV_SCREEN+"_PAR";
    /**
     * "helpful" is the parameter name, with "yes" and "no" as its values; "id" and "topic" are
     * further parameter names for the same screen.
     */
    public static final String ARTICLE_UV_SCREEN_PARMS_HELPFUL = "helpful";
    public static final String ARTICLE_UV_SCREEN_PARMS_HELPFUL_NO = "no";
    public static final String ARTICLE_UV_SCREEN_PARMS_HELPFUL_YES = "yes";
    public static final String ARTICLE_UV_SCREEN_PARMS_ID = "id";
    public static final String ARTICLE_UV_SCREEN_PARMS_TOPIC = "topic";
    public static final String POST_IDIA_UV_SCREEN = "post_idea_uv_SCR";
    public static final String POST_IDIA_UV_SCREEN_PARMS = POST_IDIA_UV_SCREEN+"_PAR";
    public static final String SUBSCRIBE_DIALOG_UV_SCREEN = "subscribe_dialog_uv_SCR";
    public static final String SUBSCRIBE_DIALOG_UV_SCREEN_PARMS = SUBSCRIBE_DIALOG_UV_SCREEN+"_PAR";
    public static final String SUGGEST_UV_SCREEN = "suggest_dialog_uv_SCR";
    public static final String SUGGEST_UV_SCREEN_PARMS = SUGGEST_UV_SCREEN+"_PAR";    
    public static final String ASK_FOR_FEED_BACK_SCREEN = "ask_for_feedback_SCR";
    public static final String ASK_FOR_FEED_BACK_SCREEN_PAR = ASK_FOR_FEED_BACK_SCREEN+"_PAR";
    /**
     * Same value as MANAGE_VIP_CONTACTS ("vip_contacts"), although the name ends in _SCR_PAR and
     * the value carries no tag.
     */
    public static final String CONTACT_SETTINGS_POPUP_SCR_PAR = "vip_contacts";
    public static final String COVERSATION_ACTION_CONFIRM_DIALOG = "coversation_action_confirm_SCR";
    public static final String ACCOUNT_CHANGE_PASSWORD_DIALOG_SCREEN = "account_change_pass_SCR";
    /**
     * Derived as "account_change_pass_SCR_PAR".
     */
    public static final String ACCOUNT_CHANGE_PASSWORD_DIALOG_SCREEN_UI_MEASURMENTS = ACCOUNT_CHANGE_PASSWORD_DIALOG_SCREEN+"_PAR";

    /*
     * Reminders
     */
    public static final String ADD_FIRST_ACCOUNTS_DIALOG_SCREEN = "add_first_account_SCR";
    /**
     * Pages 1 and 2 have their own screen keys beside the dialog key; ADD_MORE_ACCOUNT_CATEGORY is
     * an untagged category name.
     */
    public static final String ADD_MORE_ACCOUNTS_DIALOG_SCREEN = "add_more_accounts_dialog_SCR";
    public static final String ADD_MORE_ACCOUNTS_DIALOG_PAGE_1_SCREEN = "add_more_accounts_dialog_page1_SCR";
    public static final String ADD_MORE_ACCOUNTS_DIALOG_PAGE_2_SCREEN = "add_more_accounts_dialog_page2_SCR";
    public static final String ADD_MORE_ACCOUNT_CATEGORY = "add_more_accounts_dialog";
    /**
     * PARSE_-named fields hold CamelCase values with no tag, unlike the snake_case keys in the
     * same group.
     */
    public static final String PARSE_ADD_MORE_ACCOUNTS_NOT_NOW_CLICKED = "AddMoreAccountsNotNowClicked";
    public static final String PARSE_ADD_MORE_ACCOUNTS_POSITVE_CLICKED = "AddMoreAccountsPostiveClicked";
    public static final String PARSE_ADD_MORE_ACCOUNT_PAGE_CHANGE = "AddMoreAccountPageCahnge";
    /*Book sync*/
    public static final String  BOOK_CATEGORY = "book";
    /**
     * The book-sync group mixes CamelCase labels, "_ACT" actions and ERR_ errors; only the tagged
     * ones will match tag-based grouping.
     */
    public static final String  BOOK_ACCOUNT_ID = "AccountID";
    public static final String  BOOK_LOCATION_BLOCKED = "BookLocationBlocked"; 
    public static final String  BOOK_NO_ACCOUNTS_TO_SYNC = "BookNoAccountsToSync";
    public static final String  BOOK_TIMER_STARTED = "BookTimerStarted";
    public static final String  BOOK_SYNC_ACCOUNT_TYPE = "BookSyncAccountType";
    public static final String  BOOK_SYNC_DISCOVER_STARTED = "BookSyncDiscoverStarted";
    public static final String  BOOK_DISCOVER_STARTED_ACTION = "discoverNewEmailsIdsForAccountStarted_ACT";
    public static final String  BOOK_LOCAL_DISCOVER_STARTED_ACTION = "localDiscoverNewEmailsIdsForAccountStarted_ACT";
    public static final String  BOOK_SYNC_LOCAL_DISCOVER_STARTED = "BookLocalSyncDiscoverStarted";
    public static final String  BOOK_PUB_SUB_SERVICE_EXCEPTION = "ERR_pub_sub_service_exception";
    /**
     * The value contains a space between "discover" and "finished", so it has to be matched
     * exactly as written.
     */
    public static final String  BOOK_DISCOVER_FINISHED_ACTION = "book_discover finished_ACT";
    public static final String  BOOK_SKIPPED_SYNC = "bookSkippedSync";
    public static final String  BOOK_APPROVED_REPORTED_ACTION = "book_approved_reported_ACT";
    public static final String  BOOK_REPORT_SEND_PARSE_EVENT = "BookReportSend";
    public static final String  BOOK_REPORT_SEND_RESULT_PARSE_LABEL = "BookReportSendResult";
    public static final String  BOOK_REPORT_SYNC_TYPE_PARSE_LABEL = "BookReportSyncType";
    public static final String BOOK_REPORT_SEND_ACTION = "reportSend_ACT";
    /**
     * The value repeats the field name in upper case, whereas BOOK_REPORT_AGENT_FAILED_SEND_ERROR
     * below uses spaces instead of underscores.
     */
    public static final String BOOK_WAITING_FOR_REPORT_WITH_NO_BODY_DELETED = "BOOK_WAITING_FOR_REPORT_WITH_NO_BODY_DELETED";
    public static final String BOOK_REPORT_AGENT_FAILED_SEND_ERROR = "BOOK REPORT AGENT FAILED SEND ERROR";
    public static final String BOOK_DB_SYNC_CATLOG_BAD_STATE = "BOOK_DB_SYNC_CATLOG_BAD_STATE";
    
    /**
     * The PARSE_BOOK_* names below are labels for book-sync details: URI keys, phases, counts and
     * errors.
     */
    public static final String PARSE_BOOK_URI_KEY = "BookUriKey";
    public static final String PARSE_BOOK_URI_KEY_MISMATCH = "BookUriKeyMisMatchError";
    public static final String PARSE_BOOK_URI_SET_KEY_MISMATCH = "BookUriSetKeyMisMatchError";
    public static final String PARSE_BOOK_URI_GET_KEY_MISMATCH = "BookUriGetKeyMisMatchError";
    public static final String PARSE_BOOK_URI_VLADIATION_ERROR = "BookUriValidationError";
    public static final String PARSE_BOOK_FIELD_NAME = "BookFieldName";
    public static final String PARSE_BOOK_HEADERS_URI = "BookHeadersUri";
    public static final String PARSE_BOOK_SET_REPORTED_PHASE_ERROR = "bookSetReportedPhaseError";
    /**
     * PARSE_BOOK_CUERRENT_PHASE and PARSE_BOOK_NEW_PHASE name the two sides of a phase change.
     */
    public static final String PARSE_BOOK_CUERRENT_PHASE = "bookCurrentPhase";
    public static final String PARSE_BOOK_NEW_PHASE = "bookNewPhase";
    public static final String PARSE_BOOK_EMAIL_HEADER_HASH = "bookEmailHeaderHash";
    public static final String PARSE_BOOK_VALUE = "BookValue";
    /**
     * Holds "PageNumber" with no "Book" prefix, although it sits in the book group.
     */
    public static final String PARSE_PAGE_NUMBER = "PageNumber";
    public static final String PARSE_BOOK_CURRENT_DISCOVER_SYNC_STATS = "CurrentDiscoverSyncStats";
    public static final String PARSE_BOOK_EXCHANGE_IDS_WITHOUT_HEADER = "BookIdsWithoutHeader";
    public static final String PARSE_BOOK_MISSING_EMAIL_GETTING_WAITING_FOR_REPORT = "bookMissingEmailGettingWaitingForReport";
    public static final String PARSE_BOOK_SYNC_WINDOW_HELPER_START_TIME_ERROR = "BookSyncWindowStartTimeError";
    public static final String PARSE_BOOK_SET_DOWNLOAD_PHASE_ERROR = "bookSetDownloadPhaseError";
    public static final String PARSE_BOOK_DOWNLOAD_RESULT = "bookDownloadResult";
    public static final String PARSE_BOOK_REPORT_AGENT_ERROR = "bookReportAgentError";
    public static final String PARSE_BOOK_SET_FILTERED_PHASE_ERROR = "bookSetFilteredPhaseError";
    /**
     * These labels name counts, so the values reported under them are numbers, not the strings
     * defined here.
     */
    public static final String PARSE_BOOK_FETCHED_EMAILS_COUNT = "bookFetchedEmailsCount";
    public static final String PARSE_BOOK_NEWLY_ADDED_EMAILS_COUNT = "bookNewlyAddedEmailsCount";
    public static final String PARSE_DOWNLOADED_NOT_INTERESTING = "bookDownloadedNotInterestingBody";
    
  // Send dropbox attachment
    public static final String PARSE_SEND_DROPBOX_DIALOG_UPLOAD_COMPLETED = "SendWithDropBoxFileUploadCompleted";
	/**
	 * Each PARSE_ CamelCase label in this group is paired with a short snake_case value:
	 * "upload_completed", "cancel_upload" and "send".
	 */
	public static final String SEND_DROPBOX_DIALOG_UPLOAD_COMPLETED = "upload_completed";
	public static final String PARSE_SEND_DROPBOX_DIALOG_CANCEL_CLICKED = "SendWithDropBoxDialogCancelClicked";
	public static final String SEND_DROPBOX_DIALOG_CANCEL_UPLOAD = "cancel_upload";
	
	public static final String PARSE_SEND_DROPBOX_DIALOG_SEND_CLICKED = "SendWithDropBoxDialogSendClicked";
	public static final String SEND_DROPBOX_DIALOG_SEND = "send";
	/**
	 * Snake_case, unlike the CamelCase PARSE_ labels next to it.
	 */
	public static final String PARSE_SEND_DROPBOX_DIALOG_LINKED_SEND_STARTING = "send_request_on_linked";
	public static final String SEND_DROPBOX_CATEGORY = "send_dropbox";
	public static final String SPHERE_CATEGORY = "sphere";
	/**
	 * Aliases SPHERE_CATEGORY, so both read "sphere" and change together.
	 */
	public static final String SPHERE_LABEL = SPHERE_CATEGORY;
	public static final String RECOMMENDATIONS_FRAGMENT = "sphere_view_SCR";
	public static final String SPHERE_DOCUMENT_WEB_VIEW_FRAGMENT = "sphere_document_SCR";
	public static final String SPHERE_VIEW_RECOMMENDATION_ACTION = "sphere_view_recommendation_ACT";
	public static final String SPHERE_VIEW_RECOMMENDATION_OPEN_ACTION = "sphere_view_recommendation_open_ACT";
	public static final String SPHERE_VIEW_MENU_ACTION = "sphere_view_menu_ACT";
	/**
	 * The menu types "tutorial", "settings", "about" and "favorite_sites" are repeated in the
	 * SPHERE_VIEW_MENU_ITEM_* fields below with equal values.
	 */
	public static final String SPHERE_VIEW_MENU_ACTION_TYPE_TUTORIAL = "tutorial";
	public static final String SPHERE_VIEW_MENU_ACTION_TYPE_SETTINGS = "settings";
	public static final String SPHERE_VIEW_MENU_ACTION_TYPE_ABOUT = "about";
	public static final String SPHERE_VIEW_MENU_ACTION_TYPE_FAVORITE_SITES = "favorite_sites";
	/**
	 * Holds the same text as SPHERE_CATEGORY_TAB_CLICKED, while SPHERE_VIEW_MENU_ITEM_NO_CLICK
	 * holds "NO_CLICK", so the two no-click fields differ in value.
	 */
	public static final String SPHERE_VIEW_MENU_ACTION_TYPE_NO_CLICK = "sphere_view_category_tab_clicked_ACT";
	public static final String SPHERE_RECOMMENDATION_ACTION_TYPE_MORE_CLICKED = "more_clicked";	
    /**
     * Same value as SPHERE_VIEW_MENU_ACTION ("sphere_view_menu_ACT").
     */
    public static final String SPHERE_VIEW_MENU_CLICKED = "sphere_view_menu_ACT";
	public static final String SPHERE_CATEGORY_LOAD_MORE_ACTION = "sphere_view_load_more_ACT";
    public static final String SPHERE_RECOMMENDATION_ACTION_TYPE_SHARE_CLICKED = "share_clicked";
	public static final String SPHERE_CATEGORY_TAB_CLICKED = "sphere_view_category_tab_clicked_ACT";	
	public static final String SPHERE_VIEW_MENU_ITEM_TUTORIAL = "tutorial";
	public static final String SPHERE_VIEW_MENU_ITEM_SETTINGS = "settings";
	public static final String SPHERE_VIEW_MENU_ITEM_ABOUT = "about";
	public static final String SPHERE_VIEW_MENU_ITEM_FAVORITE_SITES = "favorite_sites";
	/**
	 * The only upper-case value among the menu item values.
	 */
	public static final String SPHERE_VIEW_MENU_ITEM_NO_CLICK = "NO_CLICK";
	public static final String SPHERE_WEB_VIEW_RECOMMENDATION_ACTION = "sphere_web_view_recommendation_ACT";
	public static final String SPHERE_WEB_VIEW_RECOMMENDATION_OPEN_ACTION = "sphere_web_view_recommendation_open_ACT";
	public static final String SPHERE_VIEW_SITE_LIKE_ACTION = "sphere_view_site_like_toggle_ACT";
	public static final String SPHERE_VIEW_TOPIC_LIKE_ACTION = "sphere_view_topic_like_toggle_ACT";
	public static final String SPHERE_VIEW_SPHERE_LOGO_CLICKED= "sphere_view_sphere_logo_clicked_ACT";
	public static final String SPHERE_TUTORIAL_SPHERE_LOGO_CLICKED = "sphere_tutorial_sphere_logo_clicked_ACT";
	
	public static final String SPHERE_ACTION_TYPE_LIKE = "like"; 
	/**
	 * Boxed Long, not a compile-time constant, so it is read from this class at run time.
	 * Autoboxing uses Long.valueOf, which caches -128 to 127, so 1L and -1L are shared instances;
	 * equals() is still the reliable comparison.
	 */
	public static final Long SPHERE_ACTION_TYPE_LIKE_NUMERIC = 1L;
	public static final String SPHERE_ACTION_TYPE_UNLIKE = "unlike"; 
	/**
	 * LIKE maps to 1 and UNLIKE to -1; DISLIKE and UNDISLIKE below have no numeric counterpart.
	 */
	public static final Long SPHERE_ACTION_TYPE_UNLIKE_NUMERIC = -1L;
	public static final String SPHERE_ACTION_TYPE_DISLIKE = "dislike";
	public static final String SPHERE_ACTION_TYPE_UNDISLIKE = "undislike"; 
	public static final String SPHERE_CONV_LIST_TOP_BAR_ICON_CLICKED_ACTION = "sphere_conv_list_top_bar_icon_click_ACT";
	public static final String SPHERE_CONV_LIST_RECOMMENDATION_ACTION = "sphere_conv_list_recommendation_ACT";
	public static final String SPHERE_CONV_LIST_RECOMMENDATION_OPEN_ACTION = "sphere_conv_list_recommendation_open_ACT";
	
    /**
     * The two values for whether a recommendation is promoted.
     */
    public final static String SPHERE_RECOMMENDATION_NON_PROMOTED ="non_promoted";
    public final static String SPHERE_RECOMMENDATION_PROMOTED ="promoted";
    /**
     * Also a boxed Long; SUCCESS is 1 and COMINGSOON is 2. These are separate from the like values
     * even though SUCCESS and LIKE_NUMERIC are both 1.
     */
    public final static Long SPHERE_POSITION_SELECTED_SUCCESS = 1L;
    public final static Long SPHERE_POSITION_SELECTED_COMINGSOON = 2L;
    public static final String SPHERE_RECOMMENDATION_ACTION_TYPE_HIDE = "hide";
    
    /**
     * Screen keys for the about, feature, improve and sphere tutorial pages;
     * "improve_SCR_show_tutorial" extends the improve screen key with an untagged suffix.
     */
    public static final String MAILWISE_ABOUT_SCREEN = "about_SCR";
    public static final String MAILWISE_FEATURE_LIST_SCREEN = "mailwise_feature_list_SCR";
    public static final String MAILWISE_IMPROVE_SCREEN = "improve_SCR";
    public static final String MAILWISE_IMPROVE_SCREEN_SHOW_TUTORIAL = "improve_SCR_show_tutorial";
    public static final String MAILWISE_SPHERE_EXISTING_USER_UPGRADE_SCREEN = "sphere_existing_user_upgrade_screen_SCR";
    public static final String MAILWISE_SPHERE_FIRST_TIME_TUTORIAL_SCREEN = "sphere_first_time_tutorial_SCR";
    public static final String MAILWISE_SPHERE_VIEW_INTERNAL_TUTORIAL_SCREEN = "sphere_view_internal_tutorial_SCR";
    
	/*User activites*/
	public static final String SELECT_ALL_ACTION_EVENT = "select_all_ACT";
	public static final String COMPOSE_EMAIL_ACTION_EVENT = "compose_ACT";
	public static final String BYPASS_EXCHANGE_DIALOG_SCREEN = "bypass_exchange_SCR";
	/**
	 * Derived as "bypass_exchange_SCR_PAR".
	 */
	public static final String BYPASS_EXCHANGE_DIALOG_SCREEN_UI_MEASURMENTS = BYPASS_EXCHANGE_DIALOG_SCREEN+"_PAR";
	public static final String BYPASS_EXCHANGE_DIALOG_ACTION = "bypass_exchange_ACT";
	public static final String ACCOUNT_SETTINGS_SCREEN = "account_settings_SCR";
	/**
	 * Derived as "account_settings_SCR_PAR".
	 */
	public static final String ACCOUNT_SETTINGS_SCREEN_UI_MEASURMENTS = ACCOUNT_SETTINGS_SCREEN+"_PAR";
	/**
	 * The error tag sits at the end here, while DAILY_REPORT_ERROR and CONVERSATION_SCREEN_ERROR
	 * below carry it at the start.
	 */
	public static final String EXCHANGE_SYNC_ERROR_12 = "exchange_sync_12_ERR";
	public static final String DAILY_REPORT_ERROR = "ERR_daily_report";
	public static final String CONVERSATION_SCREEN_ERROR = "ERR_conv_view";
	/**
	 * Starts with "NOTIFCATION_" and carries no trailing tag.
	 */
	public static final String FLAGS_CONDITION_NOTIFICATION = "NOTIFCATION_new_term_is_diffrent";
	public static final String CONVERSATION_NOT_DISPLAYED = "disp_original_decision_made_GEN";
	/**
	 * UNHANDLED_EXCEPTION is ERR_-prefixed, while GENERIC_HANDLED_EXCEPTION ends in "_handled_err"
	 * in lower case.
	 */
	public static final String UNHANDLED_EXCEPTION = "ERR_unhandled";
	public static final String GENERIC_HANDLED_EXCEPTION = "GENERIC_handled_err";
	/**
	 * ADDED_VIP_CONTACT and REMOVED_VIP_CONTACT are aliased by the MANAGE_VIP_CONTACTS_* and
	 * *_UNIQUE_NOTIFICATIONS fields, so changing either value changes three fields at once.
	 */
	public static final String REMOVED_VIP_CONTACT = "contact_removed";
	public static final String ADDED_VIP_CONTACT = "contact_added";
	/**
	 * Equal to CONTACT_SETTINGS_POPUP_SCR_PAR ("vip_contacts").
	 */
	public static final String MANAGE_VIP_CONTACTS = "vip_contacts";
	public static final String MANAGE_VIP_CONTACTS_ACTION = "vip_contacts_settings_screen_ACT";
	public static final String MANAGE_VIP_CONTACTS_HELP_CLICKED = "vip_contacts_help_clicked_ACT";
	public static final String MANAGE_VIP_CONTACTS_HOW_TO_CLICKED = "vip_contacts_how_to_clicked_ACT";
	public static final String MANAGE_VIP_CONTACTS_SCR = "vip_contacts_SCR";
	/**
	 * Aliases ADDED_VIP_CONTACT, giving "contact_added".
	 */
	public static final String MANAGE_VIP_CONTACTS_ADD_CONTACT = ADDED_VIP_CONTACT;
	public static final String MANAGE_VIP_CONTACTS_REMOVE_CONTACT = REMOVED_VIP_CONTACT;
	public static final String GENERIC_DIALOG = "generic_push_SCR";
	public static final String GENERIC_DIALOG_PARAMS = "generic_push_SCR_PAR";
	public static final String ON_BUTTON_CLICK_EVENT = "on_button_click_ACT";
	/**
	 * Same value as VIP_CONTACT_POPUP_SCREEN_ID ("atomic_message_contact_setting_SCR").
	 */
	public static final String VIP_CONTACTS_SETTINGS_SCREEN_ID = "atomic_message_contact_setting_SCR";
	public static final String VIP_SETTINGS_SCREEN_ID = "vip_settings_SCR";
    public final static String VIP_SOUND_SELECTED = "vip_sound_selected_ACT";
	public final static String VIP_HIGHLIGHT_SETTINGS = "vip_contacts_should_highlight_ACT";
	public final static String VIP_QUIET_TIMES_SETTINGS = "vip_contacts_should_override_quiet_time_ACT";
	public final static String VIP_FOLDER_DIAPLAY_SETTINGS= "vip_contacts_should_display_folder_ACT";
	public final static String VIP_SETTINGS_TAB_OPENED = "vip_contacts_settings_tab_opened_ACT";
	/**
	 * Aliases of the VIP add and remove values, so unique-notification and VIP contact changes
	 * share "contact_added" and "contact_removed".
	 */
	public static final String ADDED_CONTACT_UNIQUE_NOTIFICATIONS = ADDED_VIP_CONTACT;
	public static final String REMOVED_CONTACT_UNIQUE_NOTIFICATIONS = REMOVED_VIP_CONTACT;
	public static final String UNIQUE_NOTIFICATIONS = "unique_notifications";
	public static final String UNIQUE_NOTIFICATIONS_ACTION = "unique_notifications_ACT";
	public static final String UNIQUE_NOTIFICATIONS_HELP_CLICKED = "unique_notifications_help_clicked_ACT";
	public static final String UNIQUE_NOTIFICATIONS_HOW_TO_CLICKED = "unique_notifications_how_to_clicked_ACT";
	/**
	 * The two settings screen keys differ: this one has "notifications" and
	 * UNIQUE_NOTIFICATIONS_SETTINGS_SCREEN_ID has "notification", so they are reported as
	 * different screens.
	 */
	public static final String UNIQUE_NOTIFICATIONS_SETTINGS_SCR = "unique_notifications_settings_SCR";
	public static final String UNIQUE_NOTIFICATIONS_SETTINGS_SCREEN_ID = "unique_notification_settings_SCR";
	public static final String UNIQUE_NOTIFICATIONS_SOUND_SELECTED_ACTION = "unique_notifications_sound_selected_ACT";
	public static final String SELECTED_UNIQUE_NOTIFICATIONS_FROM_ATOMIC_MESSAGE_CONTACT_MENU_ACTION = "selected_unique_notifications_atomic_message_contact_settings_ACT";
	public static final String UNREAD_WIDGET_CATEGORY = "unread_widget";
	/**
	 * Untagged values for the unread widget's counter state.
	 */
	public static final String UNREAD_WIDGET_COUNTER_VISIBLE = "counter_visible";
	public static final String UNREAD_WIDGET_COUNTER_INVISIBLE = "counter_invisible";
	public static final String UNREAD_WIDGET_SCREEN = "unread_widget_config_SCR";
	public static final String UNREAD_WIDGET_INSTALLED = "unread_widget_installed_ACT";
	public static final String MESSAGE_COMPOSE_FAILED_LOAD_ATTACHMENT = "message_compose_load_attachments_ERR";
	public static final String MESSAGE_LIST_BLOCKED_FRAGMENT = "message_list_blocked_fragment_SCR";
	/**
	 * Each first-list key has a _SHORT form without INST_ numbering.
	 */
	public static final String FIRST_CONVERSATION_LIST_DISPLAYED = "INST_11_first_conv_list_displayed_GEN";
	public static final String FIRST_CONVERSATION_LIST_DISPLAYED_SHORT = "1st_empty_list_shown";
	public static final String FIRST_CONVERSATION_LIST_WITH_EMAILS_DISPLAYED= "INST_12_first_conv_list_with_emails_displayed_GEN";
	public static final String FIRST_CONVERSATION_LIST_WITH_EMAILS_DISPLAYED_SHORT= "1st_list_shown";
	/**
	 * The value repeats the field name exactly.
	 */
	public static final String PARSE_YSER_SIGNUP_FAILED = "PARSE_YSER_SIGNUP_FAILED";
	public static final String NO_ACTIVITY_FOUND_TO_HANDLE_INTENT_ERROR = "ERR_no_activity_found_to_handle_intent";
	public static final String TABLET_NOT_SUPPORTED_POPUP_SCREEN = "tablet_not_supported_SCR";
	
	/**
	 * BLOCKED_EXCHANGE_CATEGORY is an untagged category; the three keys after it are _ACT actions.
	 */
	public static final String BLOCKED_EXCHANGE_CATEGORY = "blocked_exchange";
	public static final String BLOCKED_EXCHANGE_DELETE_ACCOUNT_ACT = "blocked_exchange_delete_account_ACT";
	public static final String BLOCKED_EXCHANGE_DELETE_BUTTON_CLICKED = "blocked_exchange_delete_button_clicked_ACT";
	public static final String BLOCKED_EXCHANGE_UPGRADE_BUTTON_CLICKED = "blocked_exchange_upgrade_button_clicked_ACT";
	
	/**
	 * Screen keys for purchase, upgrade, donation and related popups, all ending in _SCR.
	 */
	public static final String PURCHASE_SCREEN_ID = "purchase_SCR";
	public static final String EXCHANGE_PURCHASE_SCREEN_ID = "exchange_purchase_SCR";
	public static final String SUGGEST_UPGRADE_SCREEN_ID = "suggest_upgrade_SCR";
	public static final String PLEASE_UPGRADE_SCREEN = "please_upgrade_SCR";
	public static final String SPHERE_BETA_UPGRADE_POPUP_SCREEN_ID = "sphere_beta_upgrade_popup_SCR";
	public static final String SPHERE_FAVORITE_SITES_SCREEN_ID = "sphere_favorite_sites_SCR";	
	public static final String SPHERE_FAVORITE_SITES_SITE_LIKE_ACTION = "sphere_favorite_sites_site_like_toggle_ACT";
	public static final String SPHERE_FIRST_TIME_TUTORIAL_SITE_LIKE_ACTION = "sphere_first_time_tutorial_site_like_toggle_ACT";
	
	public static final String GOOGLE_OAUTH_WEBVIEW_SCREEN_ID = "google_oauth_web_view_SCR";
	public static final String GOOGLE_OAUTH_SCREEN_ID = "google_oauth_install_SCR";
	public static final String DONATION_SCREEN_ID = "donation_SCR";
	public static final String HELP_WEB_VIEW_SCREEN_ID = "help_web_view_SCR";
	public static final String UPGRADE_THANK_YOU_POPUP_SCREEN_ID = "upgrade_thank_you_popup_SCR";
	public static final String DONATION_THANK_YOU_POPUP_SCREEN_ID = "donation_thank_you_popup_SCR";
	
	/**
	 * A generic button action; which button was clicked comes from the parameters sent with it.
	 */
	public static final String BUTTON_CLCIKED_ACTION = "button_clicked_ACT";
	public static final String OPEN_NAVIGATION_FOLDER = "folder_selected_ACT";
	public static final String SORT_BY_POPUP_SCREEN = "sort_by_popup_SCR";
	/**
	 * Derived as "sort_by_popup_SCR_PAR"; "sort_mode" is the parameter name used with it.
	 */
	public static final String SORT_BY_POPUP_SCREEN_PARAMS = SORT_BY_POPUP_SCREEN+"_PAR";
	public static final String SORT_BY_POPUP_SCREEN_SORT_MODE = "sort_mode";
	public static final String RATE_POPUP_SCREEN = "rate_popup_SCR";
	/**
	 * Derived as "rate_popup_SCR_PAR"; the two _BTN values below are its button values.
	 */
	public static final String RATE_POPUP_SCREEN_PARAMS = RATE_POPUP_SCREEN+"_PAR";
	public static final String RATE_POPUP_SCREEN_CLOSED_BUTTON = "closed_rating_BTN";
	public static final String RATE_POPUP_SCREEN_RATE_BUTTON = "rate_BTN";
	/**
	 * A plain untagged parameter name.
	 */
	public static final String DISTRIBUTOR_ID = "distributor_id";
	
	/**
	 * Full sentences sharing the "Autodiscover failure - " prefix, which distinguishes them from
	 * other labels.
	 */
	public static final String AUTODISCOVER_NOT_IMPLEMENTED = "Autodiscover failure - Not implemented method";
	public static final String AUTODISCOVER_PARSING_ERROR = "Autodiscover failure - can't parse the reply from server";
	public static final String AUTODISCOVER_WRONG_PASSWORD = "Autodiscover failure - wrong password";
	public static final String AUTODISCOVER_UNKNOWN_ERROR = "Autodiscover failure - unknown error";
	
	
	/**
	 * ERR_-prefixed; GROUP_STATISICS_UPDATE_ERROR mixes underscores with a hyphen in its value.
	 */
	public static final String ARCHIVE_FOLDER_NOT_FOUND = "ERR_cant_archive_folder_not_found";
	public static final String ACCOUNT_IMAP_SEARCH_NOT_SUPPORTED = "ERR_imap_search_not_supported";
	public static final String GROUP_STATISICS_UPDATE_ERROR = "ERR_group_statitics-update";
	
	/**
	 * Nested enums are implicitly static, so this is reached as ReportConstants.CustomMetrics.
	 */
	public static enum CustomMetrics
	{
		/**
		 * The only constant: ordinal 0, and name() returns "BookApprovedEmails". Adding a constant
		 * before it changes its ordinal.
		 */
		BookApprovedEmails
	}


}
