package com.valvoza.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.provider.Mailbox;

import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mail jobs the screens hand to Controller and RefreshManager, against GreenMail's IMAP and
 * SMTP servers on loopback: the inbox refreshed from the message list brings the server's mail
 * into the provider, and a message sent from the outbox reaches the SMTP server and moves to Sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerMailTest {
    private static final String ADDRESS = "dana@example.test";
    private static final String PASSWORD = "secret";

    private GreenMail mGreenMail;
    private GreenMailUser mUser;
    private Context mContext;

    @Before
    public void setUp() {
        mGreenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mGreenMail.start();
        mUser = mGreenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mGreenMail.stop();
    }

    private Account saveAccount() {
        Account account = new Account();
        account.mEmailAddress = ADDRESS;
        account.mDisplayName = "Work";
        account.mSenderName = "Dana Ray";
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        recv.mProtocol = "imap";
        recv.mAddress = "127.0.0.1";
        recv.mPort = mGreenMail.getImap().getPort();
        recv.setLogin(ADDRESS, PASSWORD);
        HostAuth send = account.getOrCreateHostAuthSend(mContext);
        send.mProtocol = "smtp";
        send.mAddress = "127.0.0.1";
        send.mPort = mGreenMail.getSmtp().getPort();
        send.setLogin(ADDRESS, PASSWORD);
        account.save(mContext);
        return Account.restoreAccountWithId(mContext, account.mId);
    }

    /** Runs the main looper until the condition holds; the mail work runs on real threads. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private long messageIn(long mailboxId, String subject) {
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "mailboxKey=? and subject=?",
                new String[] { Long.toString(mailboxId), subject }, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    @Test
    public void refreshingTheInboxBringsTheServersMessagesIntoTheProvider() throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("lee@example.test", "Lee Park"));
        message.setRecipients(javax.mail.Message.RecipientType.TO, ADDRESS);
        message.setSubject("Quarterly report");
        message.setText("The numbers are in.", "UTF-8");
        message.saveChanges();
        mUser.deliver(message);
        final Account account = saveAccount();

        // as account setup does: the folder list first, then the message list refreshes its mailbox
        Controller.getInstance(mContext).updateMailboxList(account.mId);
        waitFor("the inbox", () -> Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX)
                != Mailbox.NO_MAILBOX);
        final long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        assertTrue(RefreshManager.getInstance(mContext).refreshMessageListUiDriven(account.mId, inboxId, true));

        waitFor("the synced message", () -> messageIn(inboxId, "Quarterly report") != -1);
        EmailContent.Message synced = EmailContent.Message.restoreMessageWithId(mContext,
                messageIn(inboxId, "Quarterly report"));
        assertEquals(account.mId, synced.mAccountKey);
        assertTrue(synced.mFrom, synced.mFrom.contains("lee@example.test"));
        assertTrue(synced.mServerId != null && !synced.mServerId.isEmpty());
        assertTrue(!synced.mFlagRead);
    }

    @Test
    public void aMessageSentFromTheOutboxReachesTheSmtpServerAndMovesToSent() throws Exception {
        final Account account = saveAccount();
        final EmailContent.Message outgoing = new EmailContent.Message();
        outgoing.mAccountKey = account.mId;
        outgoing.mFrom = ADDRESS;
        outgoing.mTo = "ann@example.test";
        outgoing.mSubject = "Agenda";
        outgoing.mText = "See you at noon.";
        outgoing.mTimeStamp = System.currentTimeMillis();
        outgoing.mFlagLoaded = 1;
        Controller.getInstance(mContext).saveToMailbox(outgoing, Mailbox.TYPE_DRAFTS);

        Controller.getInstance(mContext).sendMessage(outgoing);
        waitFor("the delivery", () -> mGreenMail.getReceivedMessages().length == 1);
        MimeMessage received = mGreenMail.getReceivedMessages()[0];
        assertEquals("Agenda", received.getSubject());
        assertEquals("ann@example.test", received.getRecipients(javax.mail.Message.RecipientType.TO)[0].toString());
        assertTrue(String.valueOf(received.getContent()).contains("See you at noon."));

        // an IMAP account keeps the sent message: it moves from the outbox to Sent
        final long sentId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_SENT);
        waitFor("the message in Sent", () -> messageIn(sentId, "Agenda") == outgoing.mId);
        long outboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_OUTBOX);
        assertEquals(-1, messageIn(outboxId, "Agenda"));
    }
}
