package com.valvoza.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.valvoza.email.Controller;
import com.valvoza.email.QuietTimeHelper;
import com.valvoza.email.R;
import com.valvoza.email.activity.ProFeaturesHelper;
import com.valvoza.email.activity.Welcome;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.report.context.BasePreferenceFragment;

import java.util.Locale;

/**
 * The settings of one account: its names, signature, sync interval, color, auto-BCC, quiet time,
 * password, and deleting it. Account columns are written to the account at once; the others go
 * to Preferences. Signature and auto-BCC need Pro.
 */
public class AccountSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    public static final String ARG_ACCOUNT_ID = "account_id";

    private static final String PREFERENCE_DESCRIPTION = "account_description";
    private static final String PREFERENCE_NAME = "account_name";
    private static final String PREFERENCE_SIGNATURE = "account_signature";
    private static final String PREFERENCE_FREQUENCY = "account_check_frequency";
    private static final String PREFERENCE_COLOR = "account_color";
    private static final String PREFERENCE_AUTO_BCC = "account_auto_bcc";
    private static final String PREFERENCE_QUIET_TIME = "account_quiet_time";
    private static final String PREFERENCE_QUIET_TIME_START = "account_quiet_time_start";
    private static final String PREFERENCE_QUIET_TIME_END = "account_quiet_time_end";
    private static final String PREFERENCE_CHANGE_PASSWORD = "account_change_password";
    private static final String PREFERENCE_DELETE = "account_delete";

    private Account mAccount;
    private Preferences mPreferences;

    /**
     * Asks for a new password, or for a Google account a new sign-in.
     */
    public static void fixLogin(Activity activity, long accountId) {
        Account account = Account.restoreAccountWithId(activity, accountId);
        if (account == null) {
            return;
        }
        if (account.isUsingOAuth()) {
            GoogleAccountSetupActivity.actionResetToken(activity, accountId, account.mEmailAddress);
        } else {
            AccountChangePasswordDialogFragment.newInstance(accountId).show(activity.getFragmentManager(),
                    "change_password");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = Preferences.getPreferences(getActivity());
        mAccount = Account.restoreAccountWithId(getActivity(), getArguments().getLong(ARG_ACCOUNT_ID));
        addPreferencesFromResource(R.xml.account_settings_preferences);
        if (mAccount == null) {
            // Deleted meanwhile
            getActivity().finish();
            return;
        }
        getActivity().setTitle(mAccount.getDisplayName());
        EditTextPreference description = (EditTextPreference) bind(PREFERENCE_DESCRIPTION);
        description.setText(mAccount.getDisplayName());
        description.setSummary(mAccount.getDisplayName());
        EditTextPreference name = (EditTextPreference) bind(PREFERENCE_NAME);
        name.setText(mAccount.getSenderName());
        name.setSummary(mAccount.getSenderName());
        ((EditTextPreference) bind(PREFERENCE_SIGNATURE)).setText(mAccount.mSignature);
        ListPreference frequency = (ListPreference) bind(PREFERENCE_FREQUENCY);
        frequency.setValue(Integer.toString(mAccount.mSyncInterval));
        frequency.setSummary(frequency.getEntry());
        int colorIndex = mPreferences.getAccountColorIndex(mAccount.mId);
        int[] colors = getResources().getIntArray(R.array.combined_view_account_colors);
        ColorListPreference color = (ColorListPreference) bind(PREFERENCE_COLOR);
        color.setValue(Integer.toString(colors[colorIndex >= 0 && colorIndex < colors.length ? colorIndex : 0]));
        ((CheckBoxPreference) bind(PREFERENCE_AUTO_BCC)).setChecked(mPreferences.isBccSelfEnabled(mAccount.mId));
        ((CheckBoxPreference) bind(PREFERENCE_QUIET_TIME))
                .setChecked(mPreferences.getNotificationQuietTimeEnabled(mAccount.mId));
        findPreference(PREFERENCE_QUIET_TIME_START).setSummary(
                formatTime(mPreferences.getNotificationQuietTimeStarts(mAccount.mId)));
        findPreference(PREFERENCE_QUIET_TIME_END).setSummary(
                formatTime(mPreferences.getNotificationQuietTimeEnds(mAccount.mId)));
    }

    private Preference bind(String key) {
        Preference preference = findPreference(key);
        preference.setOnPreferenceChangeListener(this);
        return preference;
    }

    private static String formatTime(long timestamp) {
        return String.format(Locale.US, "%02d:%02d", QuietTimeHelper.getHoursFromTimestamp(timestamp),
                QuietTimeHelper.getMinsFromTimestamp(timestamp));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (PREFERENCE_DESCRIPTION.equals(key)) {
            mAccount.mDisplayName = ((String) newValue).trim();
            preference.setSummary(mAccount.mDisplayName);
            getActivity().setTitle(mAccount.mDisplayName);
        } else if (PREFERENCE_NAME.equals(key)) {
            mAccount.mSenderName = ((String) newValue).trim();
            preference.setSummary(mAccount.mSenderName);
        } else if (PREFERENCE_SIGNATURE.equals(key)) {
            if (ProFeaturesHelper.singatureSuggestUpgradeIfNeeded(getActivity(), getFragmentManager())) {
                return false;
            }
            mAccount.mSignature = (String) newValue;
        } else if (PREFERENCE_FREQUENCY.equals(key)) {
            ListPreference frequency = (ListPreference) preference;
            mAccount.mSyncInterval = Integer.parseInt((String) newValue);
            frequency.setSummary(frequency.getEntries()[frequency.findIndexOfValue((String) newValue)]);
        } else if (PREFERENCE_COLOR.equals(key)) {
            int[] colors = getResources().getIntArray(R.array.combined_view_account_colors);
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] == (Integer) newValue) {
                    mPreferences.setAccountColorIndex(mAccount.mId, i);
                }
            }
            return true;
        } else if (PREFERENCE_AUTO_BCC.equals(key)) {
            if (ProFeaturesHelper.autoBccSuggestUpgradeIfNeeded(getActivity(), getFragmentManager())) {
                return false;
            }
            mPreferences.setBccSelfEnabled(mAccount.mId, (Boolean) newValue);
            return true;
        } else if (PREFERENCE_QUIET_TIME.equals(key)) {
            mPreferences.setNotificationQuietTimeEnabled(mAccount.mId, (Boolean) newValue);
            return true;
        } else {
            return false;
        }
        AccountSettingsUtils.commitSettings(getActivity(), mAccount);
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        String key = preference.getKey();
        if (PREFERENCE_QUIET_TIME_START.equals(key) || PREFERENCE_QUIET_TIME_END.equals(key)) {
            final boolean start = PREFERENCE_QUIET_TIME_START.equals(key);
            TimePickerFragment picker = TimePickerFragment.newInstance(start
                    ? mPreferences.getNotificationQuietTimeStarts(mAccount.mId)
                    : mPreferences.getNotificationQuietTimeEnds(mAccount.mId));
            picker.setOnTimeSetListener(new TimePickerFragment.Callback() {
                @Override
                public void onTimeSet(long timestamp) {
                    if (start) {
                        mPreferences.setNotificationQuietTimeStarts(mAccount.mId, timestamp);
                    } else {
                        mPreferences.setNotificationQuietTimeEnds(mAccount.mId, timestamp);
                    }
                    preference.setSummary(formatTime(timestamp));
                }
            });
            picker.show(getFragmentManager(), "quiet_time");
            return true;
        }
        if (PREFERENCE_CHANGE_PASSWORD.equals(key)) {
            fixLogin(getActivity(), mAccount.mId);
            return true;
        }
        if (PREFERENCE_DELETE.equals(key)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.account_delete_dlg_title)
                    .setMessage(getString(R.string.account_delete_dlg_instructions_fmt, mAccount.getDisplayName()))
                    .setNegativeButton(R.string.cancel_action, null)
                    .setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteAccount();
                        }
                    }).show();
            return true;
        }
        return false;
    }

    void deleteAccount() {
        Activity activity = getActivity();
        Controller.getInstance(activity).deleteAccount(mAccount.mId);
        activity.finish();
        Welcome.actionStart(activity);
    }

    @Override
    public String getBaseReportId() {
        return "account_settings_account_SCR";
    }
}
