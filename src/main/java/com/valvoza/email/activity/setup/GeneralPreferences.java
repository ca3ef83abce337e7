package com.valvoza.email.activity.setup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.valvoza.email.R;
import com.valvoza.email.activity.MessageListItem;
import com.valvoza.email.activity.OutbrainRecommandationSettingsActivity;
import com.valvoza.email.activity.ProFeaturesHelper;
import com.valvoza.email.activity.TutorialActivity;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.view.SuggestUpgradeToProDialog;
import com.valvoza.email.service.LauncherUnreadCountReceiver;
import com.valvoza.email.service.UpdateLauncherUnreadBadgeIntentService;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.ads.CommerceVendor;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

public class GeneralPreferences extends RestartablePreferenceFragment implements
        Preference.OnPreferenceChangeListener {
    private static final String PREFERENCE_CATEGORY_KEY = "category_general_preferences";
    
    private static final String PREFERENCE_KEY_AUTO_ADVANCE = "auto_advance";
    private static final String PREFERENCE_KEY_TEXT_ZOOM = "text_zoom";
    private static final String PREFERENCE_KEY_CONFIRM_DELETE = "confirm_delete";
    private static final String PREFERENCE_KEY_CONFIRM_ARCHIVE = "confirm_archive";
    private static final String PREFERENCE_KEY_CONFIRM_MOVE = "confirm_move";
    private static final String PREFERENCE_KEY_SWIPE_LEFT = "swipe_left";
    private static final String PREFERENCE_KEY_SWIPE_RIGHT = "swipe_right";
    private static final String PREFERENCE_KEY_GROUP_EMAILS = "group_emails";
    private static final String PREFERENCE_KEY_SENDER_IMAGE = "sender_image";
    private static final String PREFERENCE_KEY_DISPLAY_UNREAD_BADGE = "unread_badge";
    private static final String PREFERENCE_KEY_UNIQUE_NOTIFICATIONS = "unique_notifications";
    private static final String PREFERENCE_KEY_RECOMMANDATIONS = "recommendations";
    private static final String PREFERENCE_KEY_WIDGET_TEXT_SIZE="widget_text_size_edit";
    private static final String PREFERENCE_KEY_WIDGET_TEXT_COLOR="widget_text_color";
    private static final String PREFERENCE_KEY_CLEAR_TRUSTED_SENDERS ="clear_trusted_senders";
    private static final String PREFERENCE_KEY_REPLY_ALL ="reply_all";
    private static final String PREFERENCE_KEY_SHOW_TUTORIAL = "show_tutorial";
    private static final String PREFERENCE_KEY_VIP_CONTACTS = "vip_contacts";

    private static final int MIN_WIDGET_FONT=10;
    private static final int MAX_WIDGET_FONT=60;
    private Preferences mPreferences;

    private ListPreference mAutoAdvance;
    private ListPreference mTextZoom;
    private CheckBoxPreference mConfirmDelete;
    private CheckBoxPreference mConfirmArchive;
    private CheckBoxPreference mConfirmMove;
    private ListPreference mSwipeLeft;
    private ListPreference mSwipeRight;
    private ListPreference mWidgetColor;
    private CheckBoxPreference mGroupEmails;
    private CheckBoxPreference mSenderImage;
    private CheckBoxPreference mUnreadCountBadge;
    private EditTextPreference mWidgetSize;
    
    CharSequence[] mSizeSummaries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = Preferences.getPreferences(getActivity());
        // Must run before addPreferencesFromResource so the XML preferences read and write this
        // shared-preferences file.
        getPreferenceManager().setSharedPreferencesName("AndroidMail.Main");
        addPreferencesFromResource(R.xml.general_preferences);
        PreferenceCategory pc = (PreferenceCategory) findPreference(PREFERENCE_CATEGORY_KEY); // get the section
        if(UiUtilities.useTwoPane(getActivity())) {
            // The reply-all option is removed only in two-pane layouts; single pane keeps it.
            pc.removePreference(findPreference(PREFERENCE_KEY_REPLY_ALL)); // no need to hide it if we are in single pane mode
        }
        if(mPreferences.getUserCommerceVendor() != CommerceVendor.sphere) 
        {
            // The recommendations entry is removed for every vendor except sphere.
            pc.removePreference(findPreference(PREFERENCE_KEY_RECOMMANDATIONS)); // If its not sphere - hide the recommendations menu
        }
    }

	@Override
	public void onResume() {
		// Settings are reloaded on every resume so values changed elsewhere show up when returning
		// to this screen.
		loadSettings();
		super.onResume();
	}
	
	private void handleUnreadCountBadgeDisplayChanged(boolean displayUnreadCount)
    {
		if (displayUnreadCount)
		{
		    UpdateLauncherUnreadBadgeIntentService.updateUnreadBadge(getActivity());
		}
		else
		{
		    UpdateLauncherUnreadBadgeIntentService.resetUnreadBadge(getActivity());
		}
		
		PackageManager pm = getActivity().getPackageManager();
		// The launcher-count receiver is enabled only while the badge is shown, so no count
		// broadcasts are handled when it is off.
		int enableReceiver = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		if (!displayUnreadCount)
		{
		    enableReceiver = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}
		ComponentName receiverName = new ComponentName(getActivity(), LauncherUnreadCountReceiver.class);
		// DONT_KILL_APP stops the package manager from killing the running app when the component
		// state changes.
		pm.setComponentEnabledSetting(receiverName, enableReceiver, PackageManager.DONT_KILL_APP);
		
    }
    

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if(PREFERENCE_KEY_AUTO_ADVANCE.equals(key)) {
            mPreferences.setAutoAdvanceDirection(mAutoAdvance.findIndexOfValue((String) newValue));
            return true;
         }
        if(PREFERENCE_KEY_TEXT_ZOOM.equals(key)) {
        	Activity activity = getActivity();
			// The upgrade suggestion is offered first; the new zoom index is stored only for pro
			// or privileged users.
			ProFeaturesHelper.suggestUpgradeIfNeeded(activity, getFragmentManager(), SuggestUpgradeToProDialog.SugegestUpgradePrefixText.CUSTIMIZE_DEFAULT_MAILVIEW_TEXT_SIZE);
            if(ProFeaturesHelper.isProOrPrivilegedUser(activity)){
            	mPreferences.setTextZoom(mTextZoom.findIndexOfValue((String) newValue));
            }
            // The summary is rebuilt from the stored zoom, so a non-pro choice shows the stored
            // size with the pro note.
            reloadDynamicSummaries();
            return true;
         }
        if (PREFERENCE_KEY_CONFIRM_DELETE.equals(key)) {
            // This runs before the checkbox toggles, so the new value is the inverse of the
            // current checked state. Same for archive, move, grouping and sender image below.
            mPreferences.setConfirmBeforeDelete(!mConfirmDelete.isChecked());
            return true;
        }
		if(PREFERENCE_KEY_DISPLAY_UNREAD_BADGE.equals(key)){
			boolean boolValue = (Boolean)newValue;
			handleUnreadCountBadgeDisplayChanged(boolValue);
			return true;
		}
        if (PREFERENCE_KEY_CONFIRM_ARCHIVE.equals(key)) {
            mPreferences.setConfirmBeforeArchive(!mConfirmArchive.isChecked());
            return true;
        }
        if (PREFERENCE_KEY_CONFIRM_MOVE.equals(key)) {
            mPreferences.setConfirmBeforeMove(!mConfirmMove.isChecked());
            return true;
        }
        if (PREFERENCE_KEY_SWIPE_LEFT.endsWith(key)) {
            mPreferences.setSwipeLeftAction(mSwipeLeft.findIndexOfValue((String) newValue));
            return true;
        }
        if (PREFERENCE_KEY_SWIPE_RIGHT.endsWith(key)) {
            mPreferences.setSwipeRightAction(mSwipeRight.findIndexOfValue((String) newValue));
            return true;
        }
        if (PREFERENCE_KEY_GROUP_EMAILS.equals(key)) {
            mPreferences.setEmailGroupingEnabled(!mGroupEmails.isChecked());
            // Grouping changes how lists are built, so the screen is flagged to restart.
            setShouldRestart();
            
            //Run update query in a different thread to avoid slowness on UI
            new EmailAsyncTask<Void, Void, Void>(null) {

                @Override
                protected Void doInBackground(Void... params) {
                    //Update the unread count accordingly
                    getActivity().getContentResolver().query(Mailbox.UPDATE_UNREAD_COUNT_URI, null, null, null, null);
                    return null;
                }
                
            }.executeParallel();
            return true;
        }
        if (PREFERENCE_KEY_SENDER_IMAGE.equals(key)) {
            mPreferences.setAvatartsInConversationListEnabled(!mSenderImage.isChecked());
            // Cached list-item drawings include or omit the avatar, so they are dropped before the
            // restart redraws them.
            MessageListItem.resetDrawingCaches();
            setShouldRestart();
            return true;
        }
        if (PREFERENCE_KEY_WIDGET_TEXT_SIZE.equals(key))
        {
        	// Null or empty input becomes "0" and is then clamped up to MIN_WIDGET_FONT.
        	String sizeVal=(newValue==null||newValue.toString().isEmpty()?"0":newValue).toString();
        	int size=Integer.parseInt(sizeVal);
        	// Clamp to 10..60: "5" is stored as 10, "75" as 60, "24" as 24.
        	if (size>MAX_WIDGET_FONT)
        	{
        		size=MAX_WIDGET_FONT;
        	}
        	if (size<MIN_WIDGET_FONT)
        	{
        		size=MIN_WIDGET_FONT;
        	}
            mPreferences.setUnreadWidgetTextSize(size);
            return true;
        }
        if (PREFERENCE_KEY_WIDGET_TEXT_COLOR.equals(key))
        {
            mPreferences.setUnreadWidgetTextColorIndex(mWidgetColor.findIndexOfValue((String) newValue));
            return true;
        }
        
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    	// Without an attached activity the toast and the activity launches below cannot run, so
    	// the click is reported as not handled.
    	if (getActivity()==null){ // this place in the code can be reached just when the fragment is not attached to activity (rare usecase) 
            // we don't want it to break...
            return false;
        }
        String key = preference.getKey();
        if(key.equals(PREFERENCE_KEY_CLEAR_TRUSTED_SENDERS)){
        	mPreferences.clearTrustedSenders();
			Toast.makeText(getActivity(), R.string.trusted_senders_cleared, Toast.LENGTH_SHORT).show();
			return true;
        }
        if (key.equals(PREFERENCE_KEY_RECOMMANDATIONS)){
        	OutbrainRecommandationSettingsActivity.startOutbrainRecommandationSettingsActivity(getActivity());
        }
        
        if (key.equals(PREFERENCE_KEY_SHOW_TUTORIAL))
        {
        	TutorialActivity.actionStart(getActivity());
        	return true;
        }
        if (key.equals(PREFERENCE_KEY_VIP_CONTACTS))
        {
        	ProFeaturesHelper.startVipContactsSettings(getActivity(), getFragmentManager());
        	return true;
        }
        if (PREFERENCE_KEY_UNIQUE_NOTIFICATIONS.equals(key)){
            ProFeaturesHelper.startUniqueNotificationSettings(getActivity(), getFragmentManager());
        	return true;
        }

        return false;
    }

    /**
     * Load the current preferences to populate the UI.
     */
    private void loadSettings() {
        // Load auto advance settings
        mAutoAdvance = (ListPreference) findPreference(PREFERENCE_KEY_AUTO_ADVANCE);
        mAutoAdvance.setValueIndex(mPreferences.getAutoAdvanceDirection());
        mAutoAdvance.setOnPreferenceChangeListener(this);

        mTextZoom = (ListPreference) findPreference(PREFERENCE_KEY_TEXT_ZOOM);
        if(mTextZoom!=null){
            mTextZoom.setValueIndex(mPreferences.getTextZoom());
            mTextZoom.setOnPreferenceChangeListener(this);
        }
        
        mConfirmDelete = (CheckBoxPreference) findPreference(PREFERENCE_KEY_CONFIRM_DELETE);
        mConfirmDelete.setChecked(mPreferences.getConfirmBeforeDelete());
        mConfirmDelete.setOnPreferenceChangeListener(this);

        mConfirmArchive = (CheckBoxPreference) findPreference(PREFERENCE_KEY_CONFIRM_ARCHIVE);
        mConfirmArchive.setChecked(mPreferences.getConfirmBeforeArchive());
        mConfirmArchive.setOnPreferenceChangeListener(this);

        mConfirmMove = (CheckBoxPreference) findPreference(PREFERENCE_KEY_CONFIRM_MOVE);
        mConfirmMove.setChecked(mPreferences.getConfirmBeforeMove());
        mConfirmMove.setOnPreferenceChangeListener(this);
        

        mSwipeLeft = (ListPreference) findPreference(PREFERENCE_KEY_SWIPE_LEFT);
        mSwipeLeft.setValueIndex(mPreferences.getSwipeLeftAction());
        mSwipeLeft.setOnPreferenceChangeListener(this);

        mSwipeRight = (ListPreference) findPreference(PREFERENCE_KEY_SWIPE_RIGHT);
        mSwipeRight.setValueIndex(mPreferences.getSwipeRightAction());
        mSwipeRight.setOnPreferenceChangeListener(this);

        mGroupEmails = (CheckBoxPreference) findPreference(PREFERENCE_KEY_GROUP_EMAILS);
        // Grouping and avatar state are read through static accessors, not the instance used for
        // the other settings.
        mGroupEmails.setChecked(Preferences.isEmailGroupingEnabled());
        mGroupEmails.setOnPreferenceChangeListener(this);

        mSenderImage = (CheckBoxPreference) findPreference(PREFERENCE_KEY_SENDER_IMAGE);
        mSenderImage.setChecked(Preferences.isAvatartsInConversationListEnabled());
        mSenderImage.setOnPreferenceChangeListener(this);
        
        // Only the change listener is set; the checkbox state comes from its own persisted value
        // in the XML-backed preferences.
        mUnreadCountBadge = (CheckBoxPreference) findPreference(PREFERENCE_KEY_DISPLAY_UNREAD_BADGE);
        mUnreadCountBadge.setOnPreferenceChangeListener(this);
        
        mWidgetSize = (EditTextPreference) findPreference(PREFERENCE_KEY_WIDGET_TEXT_SIZE);
        float textSize=mPreferences.getUnreadWidgetTextSize();
        
        // A negative stored size means none was set; the resource default is used instead.
        if (textSize<0){
            textSize=getResources().getDimension(R.dimen.unread_widget_default_font_size);
        }
        
        // The cast truncates, so a default of 14.7 is shown as "14".
        mWidgetSize.setText(String.valueOf((int)textSize));
        mWidgetSize.setOnPreferenceChangeListener(this);
        
        mWidgetColor = (ListPreference) findPreference(PREFERENCE_KEY_WIDGET_TEXT_COLOR);
        mWidgetColor.setValueIndex(mPreferences.getUnreadWidgetTextColorIndex());
        mWidgetColor.setOnPreferenceChangeListener(this);

        reloadDynamicSummaries();
    }


    private void reloadDynamicSummaries() {
        int zoomIndex = mPreferences.getTextZoom();
        
        // Summary strings are loaded once and cached for later reloads.
        if(mSizeSummaries==null){
            mSizeSummaries = getActivity().getResources().getTextArray(R.array.general_preference_text_zoom_summary_array);
        }
        CharSequence textZoomSummary = null;
        // An out-of-range stored index leaves the summary null.
        if(zoomIndex>= 0 && zoomIndex < mSizeSummaries.length) {
            textZoomSummary = mSizeSummaries[zoomIndex];
        }
        // Any size other than index 2 requires a pro user
        if(2 != zoomIndex && !ProFeaturesHelper.isProOrPrivilegedUser(getActivity())){
        	// Index 2 is the only zoom level offered without pro, so every other index gets the
        	// pro note when the user lacks it.
        	textZoomSummary = new StringBuilder().append(textZoomSummary).append(" [Mailwise Pro Required]").toString();
        }
        
        // The zoom preference can be absent, so it is null-checked here as in loadSettings.
        if (mTextZoom != null){
            mTextZoom.setSummary(textZoomSummary);
        }
    }

    
    
	@Override
	public String getBaseReportId() {		
		return "general_settings_SCR";
	}

}
