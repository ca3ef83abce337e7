package com.valvoza.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import com.valvoza.email.R;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings of an account, opened as the inbox and compose open them: a change is saved on the
 * account, the Pro-only signature is refused for a free user; the settings list with the general
 * settings (text zoom only for Pro); and a login failure opens the
 * password dialog, whose new password goes to both HostAuths (or Google sign-in for an OAuth
 * account).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    private Account saveAccount(int flags) {
        Account account = new Account();
        account.mEmailAddress = "kim@example.test";
        account.mDisplayName = "Work";
        account.mSyncInterval = 15;
        account.mFlags = flags;
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        recv.mProtocol = "imap";
        recv.mAddress = "127.0.0.1";
        recv.setLogin("kim@example.test", "secret");
        HostAuth send = account.getOrCreateHostAuthSend(mContext);
        send.mProtocol = "smtp";
        send.mAddress = "127.0.0.1";
        send.setLogin("kim@example.test", "secret");
        account.save(mContext);
        return account;
    }

    private AccountSettings open(long accountId, String loginWarning) {
        Intent intent = AccountSettings.createAccountSettingsIntent(mContext, accountId, loginWarning);
        AccountSettings activity = Robolectric.buildActivity(AccountSettings.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AccountSettingsFragment accountFragment(AccountSettings activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof AccountSettingsFragment) {
                return (AccountSettingsFragment) fragment;
            }
        }
        throw new AssertionError("no account settings shown");
    }

    private static boolean change(AccountSettingsFragment fragment, String key, Object value) {
        Preference preference = fragment.findPreference(key);
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void changedSettingsAreSavedOnTheAccountAndSignatureNeedsPro() {
        Account account = saveAccount(0);
        AccountSettingsFragment fragment = accountFragment(open(account.mId, null));

        assertTrue(change(fragment, "account_name", "Kim Lee "));
        assertTrue(change(fragment, "account_check_frequency", "60"));
        Account saved = Account.restoreAccountWithId(mContext, account.mId);
        assertEquals("Kim Lee", saved.mSenderName);
        assertEquals(60, saved.mSyncInterval);
        assertEquals("Work", saved.mDisplayName);

        assertFalse(change(fragment, "account_signature", "My own signature"));
        assertEquals(null, Account.restoreAccountWithId(mContext, account.mId).mSignature);
    }

    @Test
    public void settingsListTheAccountsAndHostGeneralPreferencesWithTextZoomForProOnly() {
        saveAccount(0);
        AccountSettings list = Robolectric.buildActivity(AccountSettings.class,
                new Intent(mContext, AccountSettings.class)).setup().get();
        // the account, general, VIP, reports and adding an account
        assertEquals(5, list.getListAdapter().getCount());

        Intent intent = new Intent(mContext, AccountSettings.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GeneralPreferences.class.getName());
        AccountSettings activity = Robolectric.buildActivity(AccountSettings.class, intent).setup().get();
        GeneralPreferences general = null;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof GeneralPreferences) {
                general = (GeneralPreferences) fragment;
            }
        }
        Preferences prefs = Preferences.getPreferences(mContext);
        boolean confirmDelete = prefs.getConfirmBeforeDelete();
        Preference preference = general.findPreference("confirm_delete");
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, !confirmDelete));
        assertEquals(!confirmDelete, prefs.getConfirmBeforeDelete());

        preference = general.findPreference("text_zoom");
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, "4");
        assertEquals(Preferences.TEXT_ZOOM_NORMAL, prefs.getTextZoom());
    }

    @Test
    public void loginFailureOpensThePasswordDialogOrGoogleSignIn() throws Exception {
        final Account account = saveAccount(0);
        AccountSettings activity = open(account.mId, "Work");
        AccountChangePasswordDialogFragment dialog = (AccountChangePasswordDialogFragment) activity
                .getFragmentManager().findFragmentByTag("change_password");
        assertNotNull(dialog);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.account_password)).setText("new-secret");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        Account changed;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            changed = Account.restoreAccountWithId(mContext, account.mId);
        } while (!"new-secret".equals(changed.getOrCreateHostAuthSend(mContext).mPassword)
                && System.currentTimeMillis() < deadline);
        assertEquals("new-secret", changed.getOrCreateHostAuthRecv(mContext).mPassword);
        assertEquals("new-secret", changed.getOrCreateHostAuthSend(mContext).mPassword);

        Account oauth = saveAccount(Account.FLAGS_OAUTH);
        AccountSettings oauthSettings = open(oauth.mId, "Work");
        Intent started = shadowOf(oauthSettings).getNextStartedActivity();
        assertEquals(GoogleAccountSetupActivity.class.getName(), started.getComponent().getClassName());
    }
}
