package com.valvoza.booklib;

public final class R {

    public static final class array {
		
		public static final int account_settings_mail_window_entries = 2131755008;
    }

    public static final class attr {

		
		public static final int adSize = 2130771976;
		
		public static final int adSizes = 2130771977;
		
		public static final int adUnitId = 2130771978;

        
        public static final int invalidChipBackground = 2130771968;

		
        public static final int chipBackground = 2130771969;

		
        public static final int chipBackgroundPressed = 2130771970;

		
        public static final int chipDelete = 2130771971;

		
        public static final int chipAlternatesLayout = 2130771972;

		
        public static final int chipPadding = 2130771973;

		
        public static final int chipHeight = 2130771974;

		
        public static final int chipFontSize = 2130771975;

		
        public static final int cameraBearing = 2130771980;

		
        public static final int cameraTargetLat = 2130771981;

		
        public static final int cameraTargetLng = 2130771982;

		
        public static final int cameraTilt = 2130771983;

		
        public static final int cameraZoom = 2130771984;

		
        public static final int mapType = 2130771979;

		
        public static final int uiCompass = 2130771985;

		
        public static final int uiRotateGestures = 2130771986;

		
        public static final int uiScrollGestures = 2130771987;

		
        public static final int uiTiltGestures = 2130771988;

		
        public static final int uiZoomControls = 2130771989;

		
        public static final int uiZoomGestures = 2130771990;

		
        public static final int useViewLifecycle = 2130771991;

		
        public static final int zOrderOnTop = 2130771992;

		
        public static final int appTheme = 2130771993;

		
        public static final int environment = 2130771994;

		
        public static final int fragmentStyle = 2130771995;

		
        public static final int fragmentMode = 2130771996;
        
        public static final int buyButtonHeight = 2130771997;
        
        public static final int buyButtonWidth = 2130771998;
        
        public static final int buyButtonText = 2130771999;
        
        public static final int buyButtonAppearance = 2130772000;
        
        public static final int maskedWalletDetailsTextAppearance = 2130772001;
        
        public static final int maskedWalletDetailsHeaderTextAppearance = 2130772002;
        
        public static final int maskedWalletDetailsBackground = 2130772003;
        
        public static final int maskedWalletDetailsButtonTextAppearance = 2130772004;
        
        public static final int maskedWalletDetailsButtonBackground = 2130772005;
        
        public static final int maskedWalletDetailsLogoTextColor = 2130772006;
        
        public static final int maskedWalletDetailsLogoImageType = 2130772007;

		
        public static final int show_pictures = 2130772008;

		
        public static final int extra_fields = 2130772009;

		
        public static final int show_title_bar = 2130772010;

		
        public static final int title_text = 2130772011;

		
        public static final int done_button_text = 2130772012;

		
        public static final int title_bar_background = 2130772013;

		
        public static final int done_button_background = 2130772014;

		
        public static final int multi_select = 2130772015;

		
        public static final int radius_in_meters = 2130772016;

		
        public static final int results_limit = 2130772017;

		
        public static final int search_text = 2130772018;

		
        public static final int show_search_box = 2130772019;

		
        public static final int confirm_logout = 2130772020;

		
        public static final int fetch_user_info = 2130772021;

		
        public static final int login_text = 2130772022;

		
        public static final int logout_text = 2130772023;

		
        public static final int preset_size = 2130772024;

		
        public static final int is_cropped = 2130772025;
    }

    public static final class bool {
		
		public static final int ads_enabled = 2131623937;
		
		public static final int appsflyer_report = 2131623936;
		
		public static final int display_debug_toast = 2131623939;
		
		public static final int is_tablet = 2131623938;
    }

    public static final class color {
		
		public static final int actionbar_secondary = 2131361793;
		
		public static final int com_facebook_blue = 2131361819;
		
		public static final int com_facebook_loginview_text_color = 2131361823;
		
		public static final int com_facebook_picker_search_bar_background = 2131361817;
		
		public static final int com_facebook_picker_search_bar_text = 2131361818;
		
		public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131361821;
		
		public static final int com_facebook_usersettingsfragment_connected_text_color = 2131361820;
		
		public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131361822;
		
		public static final int common_action_bar_splitter = 2131361803;
		
		public static final int common_signin_btn_dark_text_default = 2131361794;
		
		public static final int common_signin_btn_dark_text_disabled = 2131361796;
		
		public static final int common_signin_btn_dark_text_focused = 2131361797;
		
		public static final int common_signin_btn_dark_text_pressed = 2131361795;
		
		public static final int common_signin_btn_default_background = 2131361802;
		
		public static final int common_signin_btn_light_text_default = 2131361798;
		
		public static final int common_signin_btn_light_text_disabled = 2131361800;
		
		public static final int common_signin_btn_light_text_focused = 2131361801;
		
		public static final int common_signin_btn_light_text_pressed = 2131361799;
		
		public static final int common_signin_btn_text_dark = 2131362119;
		
		public static final int common_signin_btn_text_light = 2131362120;
		
		public static final int compose_label_text = 2131361792;
		
		public static final int text_color_primary_invertible = 2131362121;
		
		public static final int wallet_bright_foreground_disabled_holo_light = 2131361809;
		
		public static final int wallet_bright_foreground_holo_dark = 2131361804;
		
		public static final int wallet_bright_foreground_holo_light = 2131361810;
		
		public static final int wallet_dim_foreground_disabled_holo_dark = 2131361806;
		
		public static final int wallet_dim_foreground_holo_dark = 2131361805;
		
		public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 2131361808;
		
		public static final int wallet_dim_foreground_inverse_holo_dark = 2131361807;
		
		public static final int wallet_highlighted_text_holo_dark = 2131361814;
		
		public static final int wallet_highlighted_text_holo_light = 2131361813;
		
		public static final int wallet_hint_foreground_holo_dark = 2131361812;
		
		public static final int wallet_hint_foreground_holo_light = 2131361811;
		
		public static final int wallet_holo_blue_light = 2131361815;
		
		public static final int wallet_link_text_light = 2131361816;
		
		public static final int wallet_primary_text_holo_light = 2131362124;
		
		public static final int wallet_secondary_text_holo_dark = 2131362125;
    }

    public static final class dimen {
		// Font sizes for the conversation list
		public static final int wide_senders_font_size = 2131492864;
		public static final int wide_subject_font_size = 2131492865;
		public static final int senders_font_size = 2131492866;
		public static final int message_count_font_size = 2131492867;
		public static final int subject_font_size = 2131492868;
		public static final int snippet_font_size = 2131492869;
		public static final int date_font_size = 2131492870;
		 
		public static final int account_dropdown_dropdownwidth = 2131492871;
		
		public static final int actionbar_subject_padding_right = 2131492872;
		
		public static final int spinner_frame_width = 2131492873;
		
		public static final int actionbar_mailbox_name_font_size = 2131492874;
		 // Internal padding in chips.
		public static final int chip_padding = 2131492875;
		 // The chip height
		public static final int chip_height = 2131492876;
		 // The chip text size
		public static final int chip_text_size = 2131492877;
		
		public static final int line_spacing_extra = 2131492878;
		 // Height and width of place picture.
		public static final int com_facebook_picker_place_image_size = 2131492879;
		
		public static final int com_facebook_picker_divider_width = 2131492880;
		 // Dimensions of profile picture on the settings fragment
		public static final int com_facebook_usersettingsfragment_profile_picture_width = 2131492881;
		public static final int com_facebook_usersettingsfragment_profile_picture_height = 2131492882;

		
		public static final int com_facebook_loginview_padding_left = 2131492883;
		
		public static final int com_facebook_loginview_padding_right = 2131492884;
		
		public static final int com_facebook_loginview_padding_top = 2131492885;
		
		public static final int com_facebook_loginview_padding_bottom = 2131492886;
		
		public static final int com_facebook_loginview_compound_drawable_padding = 2131492887;
		
		public static final int com_facebook_loginview_text_size = 2131492888;
		
		public static final int com_facebook_profilepictureview_preset_size_small = 2131492889;
		
		public static final int com_facebook_profilepictureview_preset_size_normal = 2131492890;
		
		public static final int com_facebook_profilepictureview_preset_size_large = 2131492891;
    }

    public static final class drawable {
		
		public static final int attachment_bg_holo = 2130837563;
		
		public static final int bg_separator = 2130837578;
		
		public static final int bg_separator_inset = 2130837579;
		
		public static final int chip_background = 2130837647;
		
		public static final int chip_background_invalid = 2130837648;
		
		public static final int chip_background_selected = 2130837649;
		
		public static final int chip_checkmark = 2130837650;
		
		public static final int chip_delete = 2130837651;
		
		public static final int com_facebook_button_blue = 2130837656;
		
		public static final int com_facebook_button_blue_focused = 2130837657;
		
		public static final int com_facebook_button_blue_normal = 2130837658;
		
		public static final int com_facebook_button_blue_pressed = 2130837659;
		
		public static final int com_facebook_button_check = 2130837660;
		
		public static final int com_facebook_button_check_off = 2130837661;
		
		public static final int com_facebook_button_check_on = 2130837662;
		
		public static final int com_facebook_button_grey_focused = 2130837663;
		
		public static final int com_facebook_button_grey_normal = 2130837664;
		
		public static final int com_facebook_button_grey_pressed = 2130837665;
		
		public static final int com_facebook_close = 2130837666;
		
		public static final int com_facebook_inverse_icon = 2130837667;
		
		public static final int com_facebook_list_divider = 2130837668;
		
		public static final int com_facebook_list_section_header_background = 2130837669;
		
		public static final int com_facebook_loginbutton_silver = 2130837670;
		
		public static final int com_facebook_logo = 2130837671;
		
		public static final int com_facebook_picker_item_background = 2130837672;
		
		public static final int com_facebook_picker_list_focused = 2130837673;
		
		public static final int com_facebook_picker_list_longpressed = 2130837674;
		
		public static final int com_facebook_picker_list_pressed = 2130837675;
		
		public static final int com_facebook_picker_list_selector = 2130837676;
		
		public static final int com_facebook_picker_list_selector_background_transition = 2130837677;
		
		public static final int com_facebook_picker_list_selector_disabled = 2130837678;
		
		public static final int com_facebook_picker_magnifier = 2130837679;
		
		public static final int com_facebook_picker_top_button = 2130837680;
		
		public static final int com_facebook_place_default_icon = 2130837681;
		
		public static final int com_facebook_profile_default_icon = 2130837682;
		
		public static final int com_facebook_profile_picture_blank_portrait = 2130837683;
		
		public static final int com_facebook_profile_picture_blank_square = 2130837684;
		
		public static final int com_facebook_top_background = 2130837685;
		
		public static final int com_facebook_top_button = 2130837686;
		
		public static final int com_facebook_usersettingsfragment_background_gradient = 2130837687;
		
		public static final int common_full_open_on_phone = 2130837688;
		
		public static final int common_ic_googleplayservices = 2130837689;
		
		public static final int common_signin_btn_icon_dark = 2130837690;
		
		public static final int common_signin_btn_icon_disabled_dark = 2130837691;
		
		public static final int common_signin_btn_icon_disabled_focus_dark = 2130837692;
		
		public static final int common_signin_btn_icon_disabled_focus_light = 2130837693;
		
		public static final int common_signin_btn_icon_disabled_light = 2130837694;
		
		public static final int common_signin_btn_icon_focus_dark = 2130837695;
		
		public static final int common_signin_btn_icon_focus_light = 2130837696;
		
		public static final int common_signin_btn_icon_light = 2130837697;
		
		public static final int common_signin_btn_icon_normal_dark = 2130837698;
		
		public static final int common_signin_btn_icon_normal_light = 2130837699;
		
		public static final int common_signin_btn_icon_pressed_dark = 2130837700;
		
		public static final int common_signin_btn_icon_pressed_light = 2130837701;
		
		public static final int common_signin_btn_text_dark = 2130837702;
		
		public static final int common_signin_btn_text_disabled_dark = 2130837703;
		
		public static final int common_signin_btn_text_disabled_focus_dark = 2130837704;
		
		public static final int common_signin_btn_text_disabled_focus_light = 2130837705;
		
		public static final int common_signin_btn_text_disabled_light = 2130837706;
		
		public static final int common_signin_btn_text_focus_dark = 2130837707;
		
		public static final int common_signin_btn_text_focus_light = 2130837708;
		
		public static final int common_signin_btn_text_light = 2130837709;
		
		public static final int common_signin_btn_text_normal_dark = 2130837710;
		
		public static final int common_signin_btn_text_normal_light = 2130837711;
		
		public static final int common_signin_btn_text_pressed_dark = 2130837712;
		
		public static final int common_signin_btn_text_pressed_light = 2130837713;
		
		public static final int conversation_read_selector = 2130837722;
		
		public static final int conversation_unread_selector = 2130837724;
		
		public static final int conversation_wide_read_selector = 2130837725;
		
		public static final int conversation_wide_unread_selector = 2130837726;

		
		public static final int ic_attachment_holo_light = 2130837797;

		
		public static final int ic_cancel_holo_light = 2130837801;
		
		public static final int ic_contact_picture = 2130837810;
		
		public static final int ic_dropbox_logo = 2130837813;
		
		public static final int ic_launcher = 2130837825;
		
		public static final int ic_plusone_medium_off_client = 2130837854;
		
		public static final int ic_plusone_small_off_client = 2130837855;
		
		public static final int ic_plusone_standard_off_client = 2130837856;
		
		public static final int ic_plusone_tall_off_client = 2130837857;
		
		public static final int list_activated_holo = 2130837887;
		
		public static final int list_arrow_activated_holo = 2130837888;
		
		public static final int list_arrow_focused_holo = 2130837889;
		
		public static final int list_arrow_pressed_holo = 2130837890;
		
		public static final int list_arrow_selected_holo = 2130837891;
		
		public static final int list_conversation_wide_read_focused_holo = 2130837892;
		
		public static final int list_conversation_wide_read_normal_holo = 2130837893;
		
		public static final int list_conversation_wide_read_pressed_holo = 2130837894;
		
		public static final int list_conversation_wide_read_selected_holo = 2130837895;
		
		public static final int list_conversation_wide_unread_focused_holo = 2130837896;
		
		public static final int list_conversation_wide_unread_normal_holo = 2130837897;
		
		public static final int list_conversation_wide_unread_pressed_holo = 2130837898;
		
		public static final int list_conversation_wide_unread_selected_holo = 2130837899;
		
		public static final int list_focused_holo = 2130837901;

		
		public static final int list_item_font_primary = 2130837903;

		
		public static final int list_item_font_secondary = 2130837904;
		
		public static final int list_pressed_holo = 2130837906;
		
		public static final int list_read_holo = 2130837909;
		
		public static final int list_selected_holo = 2130837910;
		
		public static final int list_unread_holo = 2130837912;
		
		public static final int powered_by_google_dark = 2130837969;
		
		public static final int powered_by_google_light = 2130837970;
		
		public static final int stat_notify_calendar = 2130838069;
		
		public static final int com_facebook_picker_default_separator_color = 2130838197;
    }

    public static final class id {
		
		public static final int attachment_name = 2131820726;
		
		public static final int attachment_size = 2131820727;
		
		public static final int attachment_thumbnail = 2131820724;
		
		public static final int book_now = 2131820571; 
		
		public static final int buyButton = 2131820567; 
		
		public static final int buy_now = 2131820572; 
		
		public static final int buy_with_google = 2131820573; 
		
		public static final int classic = 2131820574; 
		
		public static final int grayscale = 2131820575; 
		
		public static final int monochrome = 2131820576; 
		
		public static final int progress = 2131820725;
		
		public static final int progress_circular = 2131820731;
		
		public static final int remove_attachment = 2131820728;
		
		public static final int remove_dropbox_attachment = 2131820836;
		
		public static final int selectionDetails = 2131820568; 
		
		public static final int small = 2131820578; 
		
		public static final int large = 2131820577; 
		
		public static final int text1 = 2131820730;
		
		public static final int holo_dark = 2131820562;
		
		public static final int holo_light = 2131820563;
		
		public static final int hybrid = 2131820557;
		
		public static final int match_parent = 2131820569;
		
		public static final int none = 2131820558;
		
		public static final int normal = 2131820559;
		
		public static final int production = 2131820564;
		
		public static final int sandbox = 2131820565;
		
		public static final int satellite = 2131820560;
		
		public static final int strict_sandbox = 2131820566;
		
		public static final int terrain = 2131820561;
		
		public static final int webview = 2131820894;
		
		public static final int wrap_content = 2131820570;

		
		public static final int thumbnail = 2131820723;

		
        public static final int EMAIL_MENU = 2131821250;

		
        public static final int PHONE_MENU = 2131821245;

		
        public static final int ANCHOR_MENU = 2131821256;

		
        public static final int GEO_MENU = 2131821253;

		
        public static final int HELP_FEEDBACK_GROUP = 2131821260;

		
        public static final int add_contact_context_menu_id = 2131821248;

		
        public static final int copy_geo_context_menu_id = 2131821255;

		
        public static final int copy_link_context_menu_id = 2131821258;

		
        public static final int copy_mail_context_menu_id = 2131821252;

		
        public static final int copy_phone_context_menu_id = 2131821249;

		
        public static final int dial_context_menu_id = 2131821246;

		
        public static final int email_context_menu_id = 2131821251;

		
        public static final int feedback_menu_item = 2131821262;

		
        public static final int help_info_menu_item = 2131821261;

		
        public static final int map_context_menu_id = 2131821254;

		
        public static final int open_context_menu_id = 2131821257;

		
        public static final int share_link_context_menu_id = 2131821259;

		
        public static final int sms_context_menu_id = 2131821247;

		
		public static final int com_facebook_picker_activity_circle = 2131820736;

		
		public static final int com_facebook_picker_checkbox = 2131820739;

		
		public static final int com_facebook_picker_checkbox_stub = 2131820743;

		
		public static final int com_facebook_picker_divider = 2131820747;

		
		public static final int com_facebook_picker_done_button = 2131820746;

		
		public static final int com_facebook_picker_image = 2131820740;

		
		public static final int com_facebook_picker_list_section_header = 2131820744;

		
		public static final int com_facebook_picker_list_view = 2131820735;

		
		public static final int com_facebook_picker_profile_pic_stub = 2131820741;

		
		public static final int com_facebook_picker_row_activity_circle = 2131820738;

		
		public static final int com_facebook_picker_search_text = 2131820752;

		
		public static final int com_facebook_picker_title = 2131820742;

		
		public static final int com_facebook_picker_title_bar = 2131820749;

		
		public static final int com_facebook_picker_title_bar_stub = 2131820748;

		
		public static final int com_facebook_picker_top_bar = 2131820745;

		
		public static final int com_facebook_search_bar_view = 2131820751;

		
		public static final int com_facebook_usersettingsfragment_login_button = 2131820755;

		
		public static final int com_facebook_usersettingsfragment_logo_image = 2131820753;

		
		public static final int com_facebook_usersettingsfragment_profile_name = 2131820754;

		
		public static final int com_facebook_login_activity_progress_bar = 2131820737;

		
		public static final int picker_subtitle = 2131820750;
		
		public static final int title = 2131820733;
    }

    public static final class integer {
		
		public static final int chips_max_lines = 2131427329;

		
		public static final int google_play_services_version = 2131427330;
		
		public static final int max_num_notification_digest_items = 2131427328;
    }

    public static final class layout {
		
		public static final int attachment = 2130968622;
		
		public static final int chips_alternate_item = 2130968624;
		
		public static final int chips_recipient_dropdown_item = 2130968625;
		
		public static final int chips_waiting_for_directory_search = 2130968626;
		
		public static final int com_facebook_friendpickerfragment = 2130968628;
		
		public static final int com_facebook_login_activity_layout = 2130968629;
		
		public static final int com_facebook_picker_activity_circle_row = 2130968630;
		
		public static final int com_facebook_picker_checkbox = 2130968631;
		
		public static final int com_facebook_picker_image = 2130968632;
		
		public static final int com_facebook_picker_list_row = 2130968633;
		
		public static final int com_facebook_picker_list_section_header = 2130968634;
		
		public static final int com_facebook_picker_search_box = 2130968635;
		
		public static final int com_facebook_picker_title_bar = 2130968636;
		
		public static final int com_facebook_picker_title_bar_stub = 2130968637;
		
		public static final int com_facebook_placepickerfragment = 2130968638;
		
		public static final int com_facebook_placepickerfragment_list_row = 2130968639;
		
		public static final int com_facebook_search_bar_layout = 2130968640;
		
		public static final int com_facebook_usersettingsfragment = 2130968641;
		
		public static final int copy_chip_dialog_layout = 2130968653;

		
		public static final int dropbox_attachment = 2130968660;
		
		public static final int google_oauth_web_view = 2130968674;
		
		public static final int mail_browser_link_context_header = 2130968679;
		
		public static final int more_item = 2130968706;
    }

    public static final class menu {
		
		public static final int webview_context_menu = 2131886097;
    }

    public static final class mipmap {
		
		public static final int icon = 2130903041;
    }

    public static final class plurals {
		
		public static final int message_view_attachment_bytes = 2131689472;
		
		public static final int message_view_attachment_gigabytes = 2131689475;
		
		public static final int message_view_attachment_kilobytes = 2131689473;
		
		public static final int message_view_attachment_megabytes = 2131689474;
    }

    public static final class raw {
		
		public static final int beep = 2131230721;
    }

    public static final class string {
		
		public static final int accept = 2131558421;
		
		public static final int account_setup_options_mail_window_1day = 2131558549;
		
		public static final int account_setup_options_mail_window_1month = 2131558553;
		
		public static final int account_setup_options_mail_window_1week = 2131558551;
		
		public static final int account_setup_options_mail_window_2weeks = 2131558552;
		
		public static final int account_setup_options_mail_window_3days = 2131558550;
		
		public static final int account_setup_options_mail_window_all = 2131558554;
		
		public static final int account_setup_options_mail_window_auto = 2131558548;
		
		public static final int ads_banner_id = 2131558487;
		
		public static final int app_id = 2131558488;
		
		public static final int app_name = 2131558489;
		
		public static final int chips_waiting_for_directory_result = 2131558418;
		
		public static final int choosertitle_sharevia = 2131558402;

		
		public static final int com_facebook_choose_friends = 2131558469;

		
		public static final int com_facebook_dialogloginactivity_ok_button = 2131558454;

		
		public static final int com_facebook_internet_permission_error_message = 2131558473;

		
		public static final int com_facebook_internet_permission_error_title = 2131558472;

		
		public static final int com_facebook_loading = 2131558471;

		
		public static final int com_facebook_loginview_cancel_action = 2131558460;

		
		public static final int com_facebook_loginview_log_in_button = 2131558456;

		
		public static final int com_facebook_loginview_log_out_action = 2131558459;

		
		public static final int com_facebook_loginview_log_out_button = 2131558455;

		
		public static final int com_facebook_loginview_logged_in_as = 2131558457;

		
		public static final int com_facebook_loginview_logged_in_using_facebook = 2131558458;

		
		public static final int com_facebook_logo_content_description = 2131558461;

		
		public static final int com_facebook_nearby = 2131558470;

		
		public static final int com_facebook_picker_done_button_text = 2131558468;

		
		public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131558466;

		
		public static final int com_facebook_placepicker_subtitle_format = 2131558465;

		
		public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131558467;

		
		public static final int com_facebook_requesterror_password_changed = 2131558476;

		
		public static final int com_facebook_requesterror_permissions = 2131558478;

		
		public static final int com_facebook_requesterror_reconnect = 2131558477;

		
		public static final int com_facebook_requesterror_relogin = 2131558475;

		
		public static final int com_facebook_requesterror_web_login = 2131558474;

		
		public static final int com_facebook_usersettingsfragment_log_in_button = 2131558462;

		
		public static final int com_facebook_usersettingsfragment_logged_in = 2131558463;

		
		public static final int com_facebook_usersettingsfragment_not_logged_in = 2131558464;
		
		public static final int common_android_wear_notification_needs_update_text = 2131558428;
		
		public static final int common_android_wear_update_text = 2131558441;
		
		public static final int common_android_wear_update_title = 2131558439;
		
		public static final int common_google_play_services_enable_button = 2131558437;
		
		public static final int common_google_play_services_enable_text = 2131558436;
		
		public static final int common_google_play_services_enable_title = 2131558435;
		
		public static final int common_google_play_services_error_notification_requested_by_msg = 2131558430;
		
		public static final int common_google_play_services_install_button = 2131558434;
		
		public static final int common_google_play_services_install_text_phone = 2131558432;
		
		public static final int common_google_play_services_install_text_tablet = 2131558433;
		
		public static final int common_google_play_services_install_title = 2131558431;
		
		public static final int common_google_play_services_invalid_account_text = 2131558445;
		
		public static final int common_google_play_services_invalid_account_title = 2131558444;
		
		public static final int common_google_play_services_needs_enabling_title = 2131558429;
		
		public static final int common_google_play_services_network_error_text = 2131558443;
		
		public static final int common_google_play_services_network_error_title = 2131558442;
		
		public static final int common_google_play_services_notification_needs_installation_title = 2131558426;
		
		public static final int common_google_play_services_notification_needs_update_title = 2131558427;
		
		public static final int common_google_play_services_notification_ticker = 2131558425;
		
		public static final int common_google_play_services_unknown_issue = 2131558446;
		
		public static final int common_google_play_services_unsupported_text = 2131558448;
		
		public static final int common_google_play_services_unsupported_title = 2131558447;
		
		public static final int common_google_play_services_update_button = 2131558449;
		
		public static final int common_google_play_services_update_text = 2131558440;
		
		public static final int common_google_play_services_update_title = 2131558438;
		
		public static final int common_open_on_phone = 2131558452;
		
		public static final int common_signin_button_text = 2131558450;
		
		public static final int common_signin_button_text_long = 2131558451;
		
		public static final int contextmenu_add_contact = 2131558408;
		
		public static final int contextmenu_copy = 2131558404;
		
		public static final int contextmenu_copylink = 2131558405;
		
		public static final int contextmenu_dial_dot = 2131558406;
		
		public static final int contextmenu_feedback = 2131558413;
		
		public static final int contextmenu_help = 2131558412;
		
		public static final int contextmenu_map = 2131558410;
		
		public static final int contextmenu_openlink = 2131558403;
		
		public static final int contextmenu_send_mail = 2131558409;
		
		public static final int contextmenu_sharelink = 2131558411;
		
		public static final int contextmenu_sms_dot = 2131558407;
		
		public static final int copy_email = 2131558415;
		
		public static final int copy_number = 2131558416;
		
		public static final int create_calendar_message = 2131558424;
		
		public static final int create_calendar_title = 2131558423;
		
		public static final int decline = 2131558422;
		
		public static final int default_distributor_signature = 2131558492;
		
		public static final int default_push_pro_notifcation_content = 2131558510;
		
		public static final int done = 2131558417;
		
		public static final int exception_cancel = 2131558524;
		
		public static final int exception_updated = 2131558525;
		
		public static final int exchange_name = 2131558511;
		
		public static final int exchange_name_alternate = 2131558512;
		
		public static final int extra_notification_push_popup_content_json = 2131558501;
		
		public static final int extra_push_notification_content_text = 2131558504;
		
		public static final int extra_push_notification_id_suffix = 2131558505;
		
		public static final int extra_push_notification_ticker = 2131558503;
		
		public static final int extra_push_notification_title = 2131558502;
		
		public static final int extra_push_popup_id = 2131558506;
		
		public static final int feature_list_dialog_error_accessing_playstore_account = 2131558491;
		
		public static final int feedback_about_mailwise_read_aloud = 2131558494;

		
		public static final int flurry_dev_key = 2131558486;

		
		public static final int gmail_oauth_failed_to_get_token = 2131558507;

		
		public static final int gmail_oauth_failed_to_get_token_unknown = 2131558508;

		
		public static final int gmail_oauth_failed_wrong_email = 2131558509;

		
		public static final int google_app_error = 2131558481;

		
		public static final int google_background_report = 2131558483;

		
		public static final int google_engine_error = 2131558479;

		
		public static final int google_exchange_error = 2131558480;

		
		public static final int google_tts_report = 2131558482;

		
		public static final int meeting_accepted = 2131558513;
		
		public static final int meeting_allday = 2131558521;
		
		public static final int meeting_allday_recurring = 2131558522;
		
		public static final int meeting_canceled = 2131558516;
		
		public static final int meeting_declined = 2131558514;
		
		public static final int meeting_recurring = 2131558520;
		
		public static final int meeting_tentative = 2131558515;
		
		public static final int meeting_updated = 2131558517;
		
		public static final int meeting_when = 2131558518;
		
		public static final int meeting_where = 2131558519;

		
		public static final int more_string = 2131558414;

		
		public static final int multiple_new_message_notification_item = 2131558400;
		
		public static final int notification_exchange_calendar_added = 2131558523;

		
		public static final int outbrain_all_category_name = 2131558499;
		
		public static final int parse_app_id = 2131558484;
		
		public static final int parse_client_key = 2131558485;
		
		public static final int please_wait = 2131558490;
		
		public static final int policy_app_blacklist = 2131558539;
		
		public static final int policy_app_whitelist = 2131558540;
		
		public static final int policy_bluetooth_restricted = 2131558538;
		
		public static final int policy_dont_allow_attachments = 2131558544;
		
		public static final int policy_dont_allow_browser = 2131558534;
		
		public static final int policy_dont_allow_consumer_email = 2131558535;
		
		public static final int policy_dont_allow_html = 2131558533;
		
		public static final int policy_dont_allow_internet_sharing = 2131558536;
		
		public static final int policy_dont_allow_irda = 2131558532;
		
		public static final int policy_dont_allow_pop_imap = 2131558531;
		
		public static final int policy_dont_allow_storage_cards = 2131558526;
		
		public static final int policy_dont_allow_text_messaging = 2131558530;
		
		public static final int policy_dont_allow_unsigned_apps = 2131558527;
		
		public static final int policy_dont_allow_unsigned_installers = 2131558528;
		
		public static final int policy_dont_allow_wifi = 2131558529;
		
		public static final int policy_html_truncation = 2131558542;
		
		public static final int policy_max_attachment_size = 2131558545;
		
		public static final int policy_require_encryption = 2131558547;
		
		public static final int policy_require_manual_sync_roaming = 2131558546;
		
		public static final int policy_require_sd_encryption = 2131558543;
		
		public static final int policy_require_smime = 2131558537;
		
		public static final int policy_text_truncation = 2131558541;

		
		public static final int read_aloud_report_body = 2131558497;

		
		public static final int read_aloud_report_subject = 2131558498;

		
		public static final int report_body = 2131558496;

		
		public static final int report_subject = 2131558493;

		
		public static final int single_new_message_notification_big_text = 2131558401;
		
		public static final int sphere_share_not_supported = 2131558500;
		
		public static final int store_picture_message = 2131558420;
		
		public static final int store_picture_title = 2131558419;
		
		public static final int the_android_report = 2131558495;
		
		public static final int wallet_buy_button_place_holder = 2131558453;
    }

    public static final class style {
		
		public static final int ComposeFieldLayout = 2131296262;
		
		public static final int RecipientComposeFieldLayout = 2131296263;
		
		public static final int RecipientComposeFieldSpacer = 2131296259;
		
		public static final int RecipientComposeHeading = 2131296261;
		
		public static final int com_facebook_loginview_default_style = 2131296285;
		
		public static final int com_facebook_loginview_silver_style = 2131296286;
		
		public static final int ComposeHeading = 2131296260;

		
		public static final int AccountSpinnerAnchorTextPrimary = 2131296276;

		
		public static final int AccountSpinnerAnchorTextSecondary = 2131296277;

		
		public static final int AccountSpinnerDropdownTextPrimary = 2131296274;

		
		public static final int AccountSpinnerDropdownTextSecondary = 2131296275;

		
		public static final int AccountSwitchSpinnerItem = 2131296273;
		
		public static final int AppBaseTheme = 2131296287;
		
		public static final int AppTheme = 2131296288;
		
		public static final int ComposeBodyStyle = 2131296264;
		
		public static final int ComposeButton = 2131296266;
		
		public static final int ComposeButtonColumn = 2131296265;
		
		public static final int ComposeEditTextView = 2131296258;
		
		public static final int RecipientEditTextView = 2131296256;
		
		public static final int RecipientEditTextViewStyle = 2131296257;

		
		public static final int NotificationPrimaryText = 2131296278;

		
		public static final int NotificationSecondaryText = 2131296279;

		
		public static final int Theme_IAPTheme = 2131296280;

		
		public static final int attachment_container = 2131296267;

		
		public static final int attachment_name = 2131296268;

		
		public static final int attachment_size = 2131296269;

		
		public static final int attachment_thumbnail = 2131296270;

		
		public static final int unreadCount = 2131296271;

		
		public static final int unreadCountActionBar = 2131296272;

		
		public static final int WalletFragmentDefaultDetailsTextAppearance = 2131296281;

		
		public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 2131296282;

		
		public static final int WalletFragmentDefaultButtonTextAppearance = 2131296283;

		
		public static final int WalletFragmentDefaultStyle = 2131296284;
    }

    public static final class styleable {
		
		public static final int[] AdsAttrs = {
				2130771976, 2130771977, 2130771978
		};
		
		public static final int AdsAttrs_adSize = 0;
		
		public static final int AdsAttrs_adSizes = 1;
		
		public static final int AdsAttrs_adUnitId = 2;
		
		public static final int[] MapAttrs = {
				2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992
		};
		
		public static final int MapAttrs_cameraBearing = 1;
		
		public static final int MapAttrs_cameraTargetLat = 2;
		
		public static final int MapAttrs_cameraTargetLng = 3;
		
		public static final int MapAttrs_cameraTilt = 4;
		
		public static final int MapAttrs_cameraZoom = 5;
		
		public static final int MapAttrs_mapType = 0;
		
		public static final int MapAttrs_uiCompass = 6;
		
		public static final int MapAttrs_uiRotateGestures = 7;
		
		public static final int MapAttrs_uiScrollGestures = 8;
		
		public static final int MapAttrs_uiTiltGestures = 9;
		
		public static final int MapAttrs_uiZoomControls = 10;
		
		public static final int MapAttrs_uiZoomGestures = 11;
		
		public static final int MapAttrs_useViewLifecycle = 12;
		
		public static final int MapAttrs_zOrderOnTop = 13;
		
		public static final int[] RecipientEditTextView = {
				2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975
		};
		
		public static final int RecipientEditTextView_chipAlternatesLayout = 4;
		
		public static final int RecipientEditTextView_chipBackground = 1;
		
		public static final int RecipientEditTextView_chipBackgroundPressed = 2;
		
		public static final int RecipientEditTextView_chipDelete = 3;
		
		public static final int RecipientEditTextView_chipFontSize = 7;
		
		public static final int RecipientEditTextView_chipHeight = 6;
		
		public static final int RecipientEditTextView_chipPadding = 5;
		
		public static final int RecipientEditTextView_invalidChipBackground = 0;
		
		public static final int[] WalletFragmentOptions = {
				2130771993, 2130771994, 2130771995, 2130771996
		};
		
		public static final int WalletFragmentOptions_appTheme = 0;
		
		public static final int WalletFragmentOptions_environment = 1;
		
		public static final int WalletFragmentOptions_fragmentMode = 3;
		
		public static final int WalletFragmentOptions_fragmentStyle = 2;
		
		public static final int[] WalletFragmentStyle = {
				2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004, 2130772005, 2130772006, 2130772007
		};
		
		public static final int WalletFragmentStyle_buyButtonAppearance = 3;
		
		public static final int WalletFragmentStyle_buyButtonHeight = 0;
		
		public static final int WalletFragmentStyle_buyButtonText = 2;
		
		public static final int WalletFragmentStyle_buyButtonWidth = 1;
		
		public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
		
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
		
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
		
		public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
		
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
		
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
		
		public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
		
		public static final int[] com_facebook_friend_picker_fragment = {
				2130772015
		};
		
		public static final int com_facebook_friend_picker_fragment_multi_select = 0;
		
		public static final int[] com_facebook_login_view = {
				2130772020, 2130772021, 2130772022, 2130772023
		};
		
		public static final int com_facebook_login_view_confirm_logout = 0;
		
		public static final int com_facebook_login_view_fetch_user_info = 1;
		
		public static final int com_facebook_login_view_login_text = 2;
		
		public static final int com_facebook_login_view_logout_text = 3;
		
		public static final int[] com_facebook_picker_fragment = {
				2130772008, 2130772009, 2130772010, 2130772011, 2130772012, 2130772013, 2130772014
		};
		
		public static final int com_facebook_picker_fragment_done_button_background = 6;
		
		public static final int com_facebook_picker_fragment_done_button_text = 4;
		
		public static final int com_facebook_picker_fragment_extra_fields = 1;
		
		public static final int com_facebook_picker_fragment_show_pictures = 0;
		
		public static final int com_facebook_picker_fragment_show_title_bar = 2;
		
		public static final int com_facebook_picker_fragment_title_bar_background = 5;
		
		public static final int com_facebook_picker_fragment_title_text = 3;
		
		public static final int[] com_facebook_place_picker_fragment = {
				2130772016, 2130772017, 2130772018, 2130772019
		};
		
		public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
		
		public static final int com_facebook_place_picker_fragment_results_limit = 1;
		
		public static final int com_facebook_place_picker_fragment_search_text = 2;
		
		public static final int com_facebook_place_picker_fragment_show_search_box = 3;
		
		public static final int[] com_facebook_profile_picture_view = {
				2130772024, 2130772025
		};
		
		public static final int com_facebook_profile_picture_view_is_cropped = 1;
		
		public static final int com_facebook_profile_picture_view_preset_size = 0;
    }

    public static final class xml {
		
		public static final int analytics = 2131165186;
		
		public static final int analytics600dp = 2131165187;
		
		public static final int syncadapter_calendar = 2131165202;
		
		public static final int syncadapter_contacts = 2131165203;
		
		public static final int syncadapter_email = 2131165204;
    }
}
