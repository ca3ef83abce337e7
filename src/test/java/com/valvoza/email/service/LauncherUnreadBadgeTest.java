package com.valvoza.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valvoza.email.activity.setup.AccountSettings;
import com.valvoza.email.activity.setup.GeneralPreferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher badge: the number of unread inbox messages of all accounts, kept up to date as
 * messages arrive and are read, and cleared when the badge is turned off.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherUnreadBadgeTest {
    private Application mApp;
    private Account mAccount;
    private Mailbox mInbox;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mAccount = new Account();
        mAccount.mEmailAddress = "dana@example.com";
        mAccount.mDisplayName = "Work";
        mAccount.save(mApp);
        mInbox = saveMailbox(Mailbox.TYPE_INBOX, "INBOX");
        final Mailbox sent = saveMailbox(Mailbox.TYPE_SENT, "Sent");
        saveMessage(mInbox, false);
        saveMessage(mInbox, false);
        saveMessage(mInbox, true);
        saveMessage(sent, false);
    }

    /** The watch lasts for the process; each test has a fresh application to watch. */
    @After
    public void tearDown() throws Exception {
        final Field observer = LauncherUnreadCountReceiver.class.getDeclaredField("sMessageObserver");
        observer.setAccessible(true);
        observer.set(null, null);
    }

    private Mailbox saveMailbox(int type, String name) {
        final Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = mAccount.mId;
        mailbox.mType = type;
        mailbox.mServerId = name;
        mailbox.mDisplayName = name;
        mailbox.save(mApp);
        return mailbox;
    }

    private EmailContent.Message saveMessage(Mailbox mailbox, boolean read) {
        final EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = mAccount.mId;
        message.mMailboxKey = mailbox.mId;
        message.mSubject = "Hello";
        message.mFlagRead = read;
        message.mTimeStamp = System.currentTimeMillis();
        message.save(mApp);
        return message;
    }

    /** Runs the badge service for the intent and returns the count it sent to the launcher. */
    private int runBadgeService(Intent intent) {
        shadowOf(mApp).clearBroadcastIntents();
        Robolectric.buildIntentService(UpdateLauncherUnreadBadgeIntentService.class, intent)
                .create().get().onHandleIntent(intent);
        final List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        final Intent badge = sent.get(sent.size() - 1);
        assertEquals(UpdateLauncherUnreadBadgeIntentService.ACTION_BADGE_COUNT_UPDATE, badge.getAction());
        assertEquals(mApp.getPackageName(), badge.getStringExtra(
                UpdateLauncherUnreadBadgeIntentService.EXTRA_BADGE_COUNT_PACKAGE_NAME));
        return badge.getIntExtra(UpdateLauncherUnreadBadgeIntentService.EXTRA_BADGE_COUNT, -1);
    }

    /** The service intent that the last step started, or null. */
    private Intent nextBadgeServiceStart() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(mApp).getNextStartedService()) != null) {
            if (UpdateLauncherUnreadBadgeIntentService.class.getName().equals(
                    started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void badgeCountsUnreadInboxMessagesAndFollowsNewAndReadMessages() {
        UpdateLauncherUnreadBadgeIntentService.updateUnreadBadge(mApp);
        assertEquals(2, runBadgeService(nextBadgeServiceStart()));

        // A new unread message reaches the receiver, which updates the badge.
        final EmailContent.Message arrived = saveMessage(mInbox, false);
        assertEquals(3, runBadgeService(nextBadgeServiceStart()));

        final ContentValues cv = new ContentValues();
        cv.put("flagRead", 1);
        arrived.update(mApp, cv);
        assertEquals(2, runBadgeService(nextBadgeServiceStart()));
    }

    @Test
    public void turningTheBadgePreferenceOffResetsTheBadge() {
        final Intent intent = new Intent(mApp, AccountSettings.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GeneralPreferences.class.getName());
        final AccountSettings settings = Robolectric.buildActivity(AccountSettings.class, intent).setup().get();
        GeneralPreferences general = null;
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof GeneralPreferences) {
                general = (GeneralPreferences) fragment;
            }
        }
        final Preference badge = general.findPreference("unread_badge");
        final ComponentName receiver = new ComponentName(mApp, LauncherUnreadCountReceiver.class);
        assertTrue(badge.getOnPreferenceChangeListener().onPreferenceChange(badge, true));
        assertEquals(2, runBadgeService(nextBadgeServiceStart()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mApp.getPackageManager().getComponentEnabledSetting(receiver));

        assertTrue(badge.getOnPreferenceChangeListener().onPreferenceChange(badge, false));
        assertEquals(0, runBadgeService(nextBadgeServiceStart()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mApp.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void theReceiverUpdatesTheBadge() {
        new LauncherUnreadCountReceiver().onReceive(mApp,
                new Intent(LauncherUnreadCountReceiver.ACTION_UNREAD_COUNT_CHANGED));
        final Intent started = nextBadgeServiceStart();
        assertNotNull(started);
        assertEquals(2, runBadgeService(started));
    }
}
