package com.valvoza.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valvoza.email.provider.EmailProviderTest;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.provider.Mailbox;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * New mail in a watched inbox posts one notification per account, which sounds outside the
 * account's quiet time and stays silent inside it. A refresh that the IMAP server refuses for a
 * wrong password ends in the login-failed notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    private Context mContext;
    private NotificationManager mNotificationManager;
    private Account mAccount;
    private Mailbox mInbox;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mAccount = EmailProviderTest.saveAccount(mContext, "dana@example.com");
        mInbox = EmailProviderTest.saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_INBOX, "INBOX");
        // already there when the watch starts: no notification for it
        EmailProviderTest.saveMessage(mContext, mAccount, mInbox, "Old news", "old", 1000L);
    }

    private Notification waitForNotification() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (!shadowOf(mNotificationManager).getAllNotifications().isEmpty()) {
                return shadowOf(mNotificationManager).getAllNotifications().get(0);
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void newInboxMessageIsNotifiedWithSoundOutsideQuietTime() throws Exception {
        NotificationController controller = NotificationController.getInstance(mContext);
        controller.watchForMessages(true);
        try {
            EmailProviderTest.saveMessage(mContext, mAccount, mInbox, "Lunch tomorrow?", "hi", 2000L);
            Notification notification = waitForNotification();
            assertNotNull(notification);
            assertEquals(1, shadowOf(mNotificationManager).getAllNotifications().size());
            assertEquals("Lunch tomorrow?", shadowOf(notification).getContentText().toString());
            assertNotNull(notification.sound);
        } finally {
            controller.watchForMessages(false);
        }
    }

    @Test
    public void newInboxMessageIsSilentInQuietTime() throws Exception {
        Preferences prefs = Preferences.getPreferences(mContext);
        prefs.setNotificationQuietTimeEnabled(mAccount.mId, true);
        // equal start and end: the whole day is quiet
        prefs.setNotificationQuietTimeStarts(mAccount.mId, 0);
        prefs.setNotificationQuietTimeEnds(mAccount.mId, 0);
        NotificationController controller = NotificationController.getInstance(mContext);
        controller.watchForMessages(true);
        try {
            EmailProviderTest.saveMessage(mContext, mAccount, mInbox, "Late mail", "zzz", 3000L);
            Notification notification = waitForNotification();
            assertNotNull(notification);
            assertNull(notification.sound);
        } finally {
            controller.watchForMessages(false);
        }
    }

    @Test
    public void aRefreshWithAWrongPasswordEndsInTheLoginFailedNotification() throws Exception {
        GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.IMAP }));
        greenMail.start();
        try {
            greenMail.setUser("dana@example.com", "dana@example.com", "right");
            Account account = new Account();
            account.mEmailAddress = "dana@example.com";
            account.mDisplayName = "Work";
            HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
            recv.mProtocol = "imap";
            recv.mAddress = "127.0.0.1";
            recv.mPort = greenMail.getImap().getPort();
            recv.setLogin("dana@example.com", "wrong");
            account.save(mContext);
            // synced from the server, as the folder list makes the inbox
            Mailbox inbox = new Mailbox();
            inbox.mAccountKey = account.mId;
            inbox.mType = Mailbox.TYPE_INBOX;
            inbox.mServerId = "INBOX";
            inbox.mDisplayName = "Inbox";
            inbox.mFlags = 8;
            inbox.save(mContext);

            final ArrayList<MessagingException> failures = new ArrayList<MessagingException>();
            Controller.getInstance(mContext).addResultCallback(new Controller.Result() {
                @Override
                public void updateMailboxCallback(MessagingException e, long accountId, long mailboxId,
                        int progress, int numNewMessages, ArrayList<Long> addedMessages) {
                    if (e != null) {
                        synchronized (failures) {
                            failures.add(e);
                        }
                    }
                }
            });
            assertTrue(RefreshManager.getInstance(mContext).refreshMessageListUiDriven(account.mId, inbox.mId, true));

            Notification notification = waitForNotification();
            assertNotNull(notification);
            assertEquals(mContext.getString(R.string.login_failed_notification_title),
                    shadowOf(notification).getContentTitle().toString());
            for (int i = 0; i < 100 && failures.isEmpty(); i++) {
                Thread.sleep(20);
            }
            synchronized (failures) {
                assertEquals(MessagingException.AUTHENTICATION_FAILED, failures.get(0).getExceptionType());
            }
        } finally {
            greenMail.stop();
        }
    }
}
