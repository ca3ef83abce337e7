package com.valvoza.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.valvoza.email.AppStarted;
import com.valvoza.email.LoopbackAccount;
import com.valvoza.email.MainLooper;
import com.valvoza.email.QuietTimeHelper;
import com.valvoza.email.R;
import com.valvoza.email.activity.EmailActivity;
import com.valvoza.email.activity.Welcome;
import com.valvoza.email.activity.compose.ComposeActivity;
import com.valvoza.email.activity.uniquenotifications.UniqueNotificationsSettingsActivity;
import com.valvoza.email.activity.view.SuggestUpgradeToProDialog;
import com.valvoza.email.activity.vip.VipContactsSettingsActivity;
import com.valvoza.email.activity.vip.VipSettingsFragment;
import com.valvoza.email.provider.EmailProviderTest;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.uniquenotifications.UniqueNotificationsStore;
import com.valvoza.emailcommon.vip.VipContactStore;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings of an account, opened as the inbox and compose open them: a change is saved on the
 * account, the Pro-only signature is refused for a free user; quiet time; deleting the account
 * takes its mail; the settings list with the general settings (text zoom only for Pro), the VIP and
 * the report settings; VIP senders (a free user gets one) and a sender's own sound; and a login
 * failure opens the password dialog, whose new password goes to both HostAuths (or Google sign-in
 * for an OAuth account).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    private Account saveAccount(int flags) {
        Account account = LoopbackAccount.imap(mContext, "kim@example.test", "secret", 0, 0);
        account.mDisplayName = "Work";
        account.mSyncInterval = 15;
        account.mFlags = flags;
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

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        MainLooper.waitFor(what, 10000, condition);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(Activity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private ActivityController<AccountSettings> openSection(Class<? extends Fragment> section) {
        Intent intent = new Intent(mContext, AccountSettings.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, section.getName());
        ActivityController<AccountSettings> controller = Robolectric.buildActivity(AccountSettings.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void click(PreferenceFragment fragment, String key) {
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent opens the settings on the account */
    private void assertOpensSettingsOf(Intent intent, long accountId) {
        assertEquals(AccountSettings.class.getName(), intent.getComponent().getClassName());
        AccountSettings settings = Robolectric.buildActivity(AccountSettings.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(accountId, accountFragment(settings).getArguments().getLong(AccountSettingsFragment.ARG_ACCOUNT_ID));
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
    public void settingsOpenFromComposeAndFromTheInbox() throws Exception {
        AppStarted.settle(RuntimeEnvironment.getApplication());
        Account account = saveAccount(0);
        account.mIsDefault = true;
        account.update(mContext, account.toContentValues());
        EmailProviderTest.saveMailbox(mContext, account.mId, Mailbox.TYPE_INBOX, "INBOX");

        // compose's menu
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ComposeActivity.actionCompose(launcher, account.mId);
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        shadowOf(compose).clickMenuItem(R.id.settings);
        assertOpensSettingsOf(shadowOf(compose).getNextStartedActivity(), account.mId);

        // the inbox of an account that is never checked shows a popup whose accept opens its settings
        account.mSyncInterval = -1;
        account.update(mContext, account.toContentValues());
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(new android.accounts.Account(account.mEmailAddress, "com.valvoza.email"),
                EmailContent.AUTHORITY, true);
        final EmailActivity inbox = Robolectric.buildActivity(EmailActivity.class,
                Welcome.createOpenAccountInboxIntent(mContext, account.mId).setClass(mContext, EmailActivity.class))
                .setup().get();
        final String neverChecked = mContext.getString(R.string.account_sync_interval_never_toast);
        waitFor("the sync popup", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return popup != null && neverChecked.equals(((TextView) popup.getContentView()
                        .findViewById(R.id.popup_message_text)).getText().toString());
            }
        });
        while (shadowOf(inbox).getNextStartedActivity() != null) {
            // what the inbox opened before
        }
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_accept_button).performClick();
        assertOpensSettingsOf(shadowOf(inbox).getNextStartedActivity(), account.mId);
    }

    @Test
    public void quietTimeIsSetOnTheAccount() {
        Account account = saveAccount(0);
        AccountSettings activity = open(account.mId, null);
        AccountSettingsFragment fragment = accountFragment(activity);
        Preferences prefs = Preferences.getPreferences(mContext);

        assertTrue(change(fragment, "account_quiet_time", true));
        assertTrue(prefs.getNotificationQuietTimeEnabled(account.mId));
        pickTime(activity, fragment, "account_quiet_time_start", 22, 30);
        pickTime(activity, fragment, "account_quiet_time_end", 7, 0);

        long start = prefs.getNotificationQuietTimeStarts(account.mId);
        assertEquals(22, QuietTimeHelper.getHoursFromTimestamp(start));
        assertEquals(30, QuietTimeHelper.getMinsFromTimestamp(start));
        long end = prefs.getNotificationQuietTimeEnds(account.mId);
        assertEquals(7, QuietTimeHelper.getHoursFromTimestamp(end));
        assertEquals(0, QuietTimeHelper.getMinsFromTimestamp(end));
        assertEquals("22:30", fragment.findPreference("account_quiet_time_start").getSummary().toString());
    }

    private static void pickTime(Activity activity, AccountSettingsFragment fragment, String key, int hour, int minute) {
        click(fragment, key);
        TimePickerFragment picker = (TimePickerFragment) activity.getFragmentManager().findFragmentByTag("quiet_time");
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletingTheAccountTakesItsMail() throws Exception {
        final Account account = saveAccount(0);
        Mailbox inbox = EmailProviderTest.saveMailbox(mContext, account.mId, Mailbox.TYPE_INBOX, "INBOX");
        EmailProviderTest.saveMessage(mContext, account, inbox, "Hello", "Hi there", 1000L);
        Account other = saveAccount(0);
        Mailbox otherInbox = EmailProviderTest.saveMailbox(mContext, other.mId, Mailbox.TYPE_INBOX, "INBOX");
        EmailProviderTest.saveMessage(mContext, other, otherInbox, "Kept", "Still here", 1000L);

        AccountSettings activity = open(account.mId, null);
        click(accountFragment(activity), "account_delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the account gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Account.restoreAccountWithId(mContext, account.mId) == null;
            }
        });
        String[] args = new String[] { Long.toString(account.mId) };
        assertEquals(0, EmailContent.count(mContext, EmailContent.Message.CONTENT_URI, "accountKey=?", args));
        assertEquals(0, EmailContent.count(mContext, Mailbox.CONTENT_URI, "accountKey=?", args));
        assertEquals(1, EmailContent.count(mContext, EmailContent.Message.CONTENT_URI, "accountKey=?",
                new String[] { Long.toString(other.mId) }));
        assertTrue(activity.isFinishing());
        assertEquals(Welcome.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vipAndReportSettingsChangeWhatTheyHold() throws Exception {
        Preferences prefs = Preferences.getPreferences(mContext);
        boolean highlight = prefs.isHighlighVipSenders();
        boolean vipFolder = prefs.getShowVipFolder();
        ActivityController<AccountSettings> controller = openSection(VipSettingsFragment.class);
        VipSettingsFragment vip = shown(controller.get(), VipSettingsFragment.class);
        for (String key : new String[] { "highlight_vip_contact", "show_vip_folder" }) {
            CheckBoxPreference preference = (CheckBoxPreference) vip.findPreference(key);
            // as a tap does: the listener agrees, then the box changes
            assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, !preference.isChecked()));
            preference.setChecked(!preference.isChecked());
        }
        controller.pause().stop();
        assertEquals(!highlight, prefs.isHighlighVipSenders());
        assertEquals(!vipFolder, prefs.getShowVipFolder());

        // the reports: feedback goes out as a mail
        AccountSettings reportsHost = openSection(ReportsPreferenceFragment.class).get();
        click(shown(reportsHost, ReportsPreferenceFragment.class), "send_feedback");
        Intent feedback = shadowOf(reportsHost).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals("message/rfc822", feedback.getType());
        assertEquals(1, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    @Test
    public void leavingTheVipSettingsWithoutPickingASoundKeepsTheDefaultSound() {
        UniqueNotificationsStore store = UniqueNotificationsStore.getInstance(mContext);
        String sound = store.getDefaultNotificationUri();
        assertNotNull(sound);
        openSection(VipSettingsFragment.class).pause().stop();
        assertEquals(sound, store.getDefaultNotificationUri());
    }

    /** From the general settings' entry, as a user reaches the list of VIP senders or of senders' sounds */
    private Activity startFromGeneralSettings(String key, Class<? extends Activity> expected) {
        AccountSettings host = openSection(GeneralPreferences.class).get();
        click(shown(host, GeneralPreferences.class), key);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void addContact(Activity activity, String address) {
        ((TextView) activity.findViewById(R.id.contact_input)).setText(address);
        activity.findViewById(R.id.add_contact_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean upgradeSuggested(Activity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof SuggestUpgradeToProDialog) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aVipSenderIsAddedAndASecondOneAsksForPro() {
        Activity vip = startFromGeneralSettings("vip_contacts", VipContactsSettingsActivity.class);
        VipContactStore store = VipContactStore.getInstance(mContext);

        addContact(vip, "Bob Lane <bob@example.test>");
        assertTrue(store.isExists("bob@example.test"));
        assertEquals("Bob Lane", store.getDisplayName("bob@example.test"));
        assertFalse(upgradeSuggested(vip));

        addContact(vip, "carol@example.test");
        assertFalse(store.isExists("carol@example.test"));
        assertEquals(1, store.getContactListSize());
        assertTrue(upgradeSuggested(vip));
    }

    @Test
    public void aSenderGetsItsOwnSound() {
        Activity sounds = startFromGeneralSettings("unique_notifications", UniqueNotificationsSettingsActivity.class);
        addContact(sounds, "bob@example.test");

        Intent picker = shadowOf(sounds).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(sounds).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));

        assertEquals(chime.toString(), UniqueNotificationsStore.getInstance(mContext).getContactNotificationUri("bob@example.test"));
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
