/*
 * Shows the VIP-contact settings screen and keeps it in step with the app's stored preferences.
 * onCreate inflates the preference screen, and onAttach fetches the Preferences object that later
 * steps use. Each onStart loads the stored values into the checkboxes and attaches listeners that
 * only log analytics events. Each onStop writes the checkbox states back and copies any chosen
 * ringtone URI into UniqueNotificationsStore. saveSettings uses the preference fields that
 * loadSettings assigns, so it relies on onStart having run first.
 */
package com.valvoza.email.activity.vip;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvoza.email.R;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.context.BasePreferenceFragment;
import com.valvoza.emailcommon.uniquenotifications.UniqueNotificationsStore;

public class VipSettingsFragment extends BasePreferenceFragment {

    /**
     * These keys must match the keys in the vip_settings XML, because findPreference returns null
     * for an unknown key and the later setChecked call would then fail.
     */
    private static final String OVERRIDE_QUIET_TIME_KEY = "vip_contact_notification";
    private static final String HIGHLIGH_CONTACT_KEY = "highlight_vip_contact";
    private static final String DISAPLY_VIP_SENDER_KEY = "show_vip_folder";
    private static final String REINGTONE_KEY = "ringtone";
    private CheckBoxPreference mOverrideQuietTimeVip;
    private CheckBoxPreference mHighlightVip;
    private RingtonePreference mDefaultRingtone;
    private CheckBoxPreference mDisplayVipSendersFolder;
    private Preferences mPreferences;

    /**
     * Each change listener only logs an event and returns true, which lets the preference keep the
     * new value. For a checkbox, newValue is a Boolean, so the logged detail is "true" or "false".
     */
    private Preference.OnPreferenceChangeListener OVERRIDE_QUIET_TIME_PREF_CHANGED_LISTENER = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            logEvent("vip_contacts","vip_contacts_should_override_quiet_time_ACT",newValue.toString());
            return true;
        }
    };

    private Preference.OnPreferenceChangeListener HIGHLIGH_CONTACT_PREF_CHANGED_LISTENER = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            logEvent("vip_contacts","vip_contacts_should_highlight_ACT",newValue.toString());
            return true;
        }
    };

    private Preference.OnPreferenceChangeListener DISAPLY_VIP_SENDER_PREF_CHANGED_LISTENER = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            logEvent("vip_contacts","vip_contacts_should_display_folder_ACT",newValue.toString());
            return true;
        }
    };

    private Preference.OnPreferenceChangeListener REINGTONE_LISTENER_CHANGED_LISTENER = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Unlike the checkbox listeners, this one logs an empty detail, so the chosen sound is
            // not reported.
            logEvent("vip_contacts","vip_sound_selected_ACT","");
            return true;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This inflation must happen before onStart, since loadSettings looks up these preferences
        // by key.
        addPreferencesFromResource(R.xml.vip_settings);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment is attached before onCreate and onStart, so mPreferences is set before
        // loadSettings and saveSettings use it.
        mPreferences = Preferences.getPreferences(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.setBackgroundResource(android.R.color.white);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        logEvent("vip_contacts","vip_contacts_settings_tab_opened_ACT","");
        // Because this runs on every start, the checkboxes are refreshed from storage each time
        // the screen becomes visible.
        loadSettings();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves on every stop, writing all three checkbox states even if none of them changed.
        saveSettings();
    }

    private void loadSettings() {

        mOverrideQuietTimeVip = (CheckBoxPreference) findPreference(OVERRIDE_QUIET_TIME_KEY);
        mOverrideQuietTimeVip.setChecked(mPreferences.getNotificationQuietTimeVipOverride());
        mOverrideQuietTimeVip.setOnPreferenceChangeListener(OVERRIDE_QUIET_TIME_PREF_CHANGED_LISTENER);

        mHighlightVip = (CheckBoxPreference) findPreference(HIGHLIGH_CONTACT_KEY);
        mHighlightVip.setChecked(mPreferences.isHighlighVipSenders());
        mHighlightVip.setOnPreferenceChangeListener(HIGHLIGH_CONTACT_PREF_CHANGED_LISTENER);

        mDefaultRingtone = (RingtonePreference) findPreference(REINGTONE_KEY);
        // The notification store's current default URI becomes the ringtone preference's default
        // value.
        mDefaultRingtone.setDefaultValue(UniqueNotificationsStore.getInstance(getActivity()).getDefaultNotificationUri());
        mDefaultRingtone.setOnPreferenceChangeListener(REINGTONE_LISTENER_CHANGED_LISTENER);

        mDisplayVipSendersFolder =  (CheckBoxPreference) findPreference(DISAPLY_VIP_SENDER_KEY);
        mDisplayVipSendersFolder.setChecked(mPreferences.getShowVipFolder());
        mDisplayVipSendersFolder.setOnPreferenceChangeListener(DISAPLY_VIP_SENDER_PREF_CHANGED_LISTENER);
    }

    private void saveSettings() {
        mPreferences.setNotificationQuietTimeVipOverride(mOverrideQuietTimeVip.isChecked());
        mPreferences.setHighlighVipSenders(mHighlightVip.isChecked());
        mPreferences.setShowVipFolder(mDisplayVipSendersFolder.isChecked());

        // The ringtone picker writes its choice to shared preferences, so it is read back from
        // there and copied into the notification store. If no ringtone was ever chosen this is
        // null, and the stored default is kept.
        SharedPreferences prefs = mDefaultRingtone.getPreferenceManager().getSharedPreferences();
        String defaultUri = prefs.getString(REINGTONE_KEY, null);
        if (defaultUri != null) {
            UniqueNotificationsStore.getInstance(getActivity()).setDefaultNotificationUri(defaultUri);
        }
    }

    @Override
    public String getBaseReportId() {
        // This identifier is the screen's base id for reports.
        return "vip_settings_SCR";
    }
}
