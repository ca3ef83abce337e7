package com.valvoza.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valvoza.email.service.AttachmentDownloadService;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SubjectTerm;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mail jobs the screens hand to Controller and RefreshManager, against GreenMail's IMAP and
 * SMTP servers on loopback: the inbox refreshed from the message list brings the server's mail
 * into the provider, and a message sent from the outbox reaches the SMTP server and moves to Sent;
 * a second refresh takes the server's changes and deletions; read, favourite, move and delete made
 * here reach the server; a message's body comes with the sync and its attachment through the
 * download queue.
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
        Account account = LoopbackAccount.imap(mContext, ADDRESS, PASSWORD, mGreenMail.getImap().getPort(),
                mGreenMail.getSmtp().getPort());
        account.mDisplayName = "Work";
        account.mSenderName = "Dana Ray";
        // as account setup makes an IMAP account: deleting a message deletes it on the server
        account.mFlags = 2 << Account.FLAGS_DELETE_POLICY_SHIFT;
        account.save(mContext);
        return Account.restoreAccountWithId(mContext, account.mId);
    }

    /** Runs the main looper until the condition holds; the mail work runs on real threads. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        MainLooper.waitFor(what, 10000, condition);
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

    private void deliver(String subject, String text) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("lee@example.test", "Lee Park"));
        message.setRecipients(javax.mail.Message.RecipientType.TO, ADDRESS);
        message.setSubject(subject);
        message.setText(text, "UTF-8");
        message.saveChanges();
        mUser.deliver(message);
    }

    /** A client's own connection to the IMAP server, to change or look at the mail there. */
    private Store serverStore() throws Exception {
        Store store = mGreenMail.getImap().createStore();
        store.connect(ADDRESS, PASSWORD);
        return store;
    }

    private static javax.mail.Message onServer(Folder folder, String subject) throws Exception {
        javax.mail.Message[] found = folder.search(new SubjectTerm(subject));
        return found.length == 0 ? null : found[0];
    }

    /** The folder list, then the inbox, as account setup and the message list refresh them. */
    private long syncFoldersAndInbox(final Account account) throws Exception {
        Controller.getInstance(mContext).updateMailboxList(account.mId);
        waitFor("the inbox", () -> Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX)
                != Mailbox.NO_MAILBOX);
        long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        refresh(account, inboxId);
        return inboxId;
    }

    /** Refreshes the mailbox from the message list and waits until the sync has ended. */
    private void refresh(Account account, final long mailboxId) throws Exception {
        final ArrayList<MessagingException> ended = new ArrayList<MessagingException>();
        final boolean[] done = new boolean[1];
        Controller.Result result = new Controller.Result() {
            @Override
            public void updateMailboxCallback(MessagingException e, long accountId, long mbox, int progress,
                    int numNewMessages, ArrayList<Long> addedMessages) {
                if (mbox == mailboxId && (e != null || progress == 100)) {
                    synchronized (done) {
                        ended.add(e);
                        done[0] = true;
                    }
                }
            }
        };
        Controller.getInstance(mContext).addResultCallback(result);
        try {
            assertTrue(RefreshManager.getInstance(mContext).refreshMessageListUiDriven(account.mId, mailboxId, true));
            waitFor("the end of the sync", () -> {
                synchronized (done) {
                    return done[0];
                }
            });
        } finally {
            Controller.getInstance(mContext).removeResultCallback(result);
        }
        assertNull(ended.get(0));
    }

    private EmailContent.Message local(long mailboxId, String subject) {
        long id = messageIn(mailboxId, subject);
        return id == -1 ? null : EmailContent.Message.restoreMessageWithId(mContext, id);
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
        // written half an hour ago: its copy goes to the server's Sent with the next refresh of Sent
        // (a newer one waits 20 minutes there, for a server that files its own copy)
        outgoing.mTimeStamp = System.currentTimeMillis() - 30 * 60 * 1000;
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

        refresh(account, sentId);
        Store store = serverStore();
        Folder sent = store.getFolder("Sent");
        sent.open(Folder.READ_ONLY);
        assertEquals(1, sent.getMessageCount());
        assertEquals("Agenda", sent.getMessage(1).getSubject());
        sent.close(false);
        store.close();
        // the uploaded copy is the local one: the refresh brought no second copy
        assertEquals(1, EmailContent.count(mContext, EmailContent.Message.CONTENT_URI, "mailboxKey=?",
                new String[] { Long.toString(sentId) }));
        assertTrue(local(sentId, "Agenda").mServerId != null);
    }

    @Test
    public void aSecondRefreshTakesTheServersNewChangedAndDeletedMessages() throws Exception {
        deliver("Quarterly report", "The numbers are in.");
        deliver("Lunch", "Noon?");
        Account account = saveAccount();
        long inboxId = syncFoldersAndInbox(account);
        assertFalse(local(inboxId, "Quarterly report").mFlagRead);
        assertNotNull(local(inboxId, "Lunch"));

        // elsewhere, the report is read and starred, lunch deleted, and new mail comes in
        Store store = serverStore();
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        onServer(inbox, "Quarterly report").setFlags(new Flags(Flags.Flag.SEEN), true);
        onServer(inbox, "Quarterly report").setFlags(new Flags(Flags.Flag.FLAGGED), true);
        onServer(inbox, "Lunch").setFlag(Flags.Flag.DELETED, true);
        inbox.close(true);
        store.close();
        deliver("Minutes", "From today's meeting.");

        refresh(account, inboxId);
        assertNotNull(local(inboxId, "Minutes"));
        assertNull(local(inboxId, "Lunch"));
        EmailContent.Message report = local(inboxId, "Quarterly report");
        assertTrue(report.mFlagRead);
        assertTrue(report.mFlagFavorite);
    }

    @Test
    public void readFavouriteMoveAndDeleteMadeHereReachTheServer() throws Exception {
        Store store = serverStore();
        store.getFolder("Projects").create(Folder.HOLDS_MESSAGES);
        deliver("Quarterly report", "The numbers are in.");
        deliver("Budget", "Draft attached.");
        deliver("Spam", "Buy now.");
        final Account account = saveAccount();
        long inboxId = syncFoldersAndInbox(account);
        // the folder list brought the server's other folder
        Cursor c = mContext.getContentResolver().query(Mailbox.CONTENT_URI, Mailbox.ID_PROJECTION,
                "accountKey=? and serverId=?", new String[] { Long.toString(account.mId), "Projects" }, null);
        final long projectsId;
        try {
            assertTrue(c.moveToFirst());
            projectsId = c.getLong(0);
        } finally {
            c.close();
        }

        // downloading the messages left them unread on the server
        final Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        assertFalse(onServer(inbox, "Quarterly report").isSet(Flags.Flag.SEEN));
        assertFalse(onServer(inbox, "Budget").isSet(Flags.Flag.SEEN));
        inbox.close(false);

        // the message view marks the report read and starred, as EmailActivity does; the next
        // refresh sends that to the server before it takes the server's flags
        ContentValues cv = new ContentValues();
        cv.put("flagRead", true);
        cv.put("flagFavorite", true);
        mContext.getContentResolver().update(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                messageIn(inboxId, "Quarterly report")), cv, null, null);
        refresh(account, inboxId);
        assertTrue(local(inboxId, "Quarterly report").mFlagRead);
        inbox.open(Folder.READ_ONLY);
        javax.mail.Message report = onServer(inbox, "Quarterly report");
        assertTrue(report.isSet(Flags.Flag.SEEN));
        assertTrue(report.isSet(Flags.Flag.FLAGGED));
        inbox.close(false);

        // moved from the list, deleted from the message view
        Controller.getInstance(mContext).moveMessages(new long[] { messageIn(inboxId, "Budget") }, projectsId);
        Controller.getInstance(mContext).deleteMessage(messageIn(inboxId, "Spam"));
        final Folder projects = store.getFolder("Projects");
        final Folder trash = store.getFolder("Trash");
        waitFor("the move and the delete on the server", () -> trash.exists() && trash.getMessageCount() == 1
                && projects.getMessageCount() == 1 && inbox.getMessageCount() == 1);
        projects.open(Folder.READ_ONLY);
        assertNotNull(onServer(projects, "Budget"));
        projects.close(false);
        trash.open(Folder.READ_ONLY);
        assertNotNull(onServer(trash, "Spam"));
        trash.close(false);
        store.close();
        // the moved rows took their new server uids: refreshing the folders brings no second copy
        long trashId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_TRASH);
        refresh(account, projectsId);
        refresh(account, trashId);
        for (long mailboxId : new long[] { projectsId, trashId }) {
            assertEquals(1, EmailContent.count(mContext, EmailContent.Message.CONTENT_URI, "mailboxKey=?",
                    new String[] { Long.toString(mailboxId) }));
        }
    }

    @Test
    public void theSyncBringsTheBodyAndTheDownloadQueueTheAttachment() throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("lee@example.test", "Lee Park"));
        message.setRecipients(javax.mail.Message.RecipientType.TO, ADDRESS);
        message.setSubject("Quarterly report");
        javax.mail.internet.MimeMultipart mixed = new javax.mail.internet.MimeMultipart("mixed");
        javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart();
        text.setText("See the numbers attached.", "UTF-8");
        mixed.addBodyPart(text);
        // over 25 KB: the sync fetches the text part alone and leaves the attachment on the server
        final byte[] numbers = new byte[30000];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = (byte) i;
        }
        javax.mail.internet.MimeBodyPart attachment = new javax.mail.internet.MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(numbers, "application/octet-stream")));
        attachment.setFileName("numbers.bin");
        mixed.addBodyPart(attachment);
        message.setContent(mixed);
        message.saveChanges();
        mUser.deliver(message);
        final Account account = saveAccount();
        long inboxId = syncFoldersAndInbox(account);

        EmailContent.Message synced = local(inboxId, "Quarterly report");
        assertEquals(1, synced.mFlagLoaded);
        assertTrue(synced.mFlagAttachment);
        assertTrue(EmailContent.Body.restoreBodyWithMessageId(mContext, synced.mId).mTextContent
                .contains("See the numbers attached."));
        EmailContent.Attachment[] attachments =
                EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, synced.mId);
        assertEquals(1, attachments.length);
        assertEquals("numbers.bin", attachments[0].mFileName);
        assertNull(attachments[0].mContentUri);

        // the attachment view asks for it; the queue's service downloads it
        final long attachmentId = attachments[0].mId;
        final boolean[] loaded = new boolean[1];
        Controller.Result result = new Controller.Result() {
            @Override
            public void loadAttachmentCallback(MessagingException e, long accountId, long messageId,
                    long attId, int progress) {
                if (attId == attachmentId && e == null && progress == 100) {
                    synchronized (loaded) {
                        loaded[0] = true;
                    }
                }
            }
        };
        Controller.getInstance(mContext).addResultCallback(result);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            Controller.getInstance(mContext).loadAttachment(attachmentId, synced.mId, account.mId);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(AttachmentDownloadService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(AttachmentDownloadService.class, started).create().startCommand(0, 1);
            waitFor("the attachment", () -> {
                synchronized (loaded) {
                    return loaded[0];
                }
            });
        } finally {
            Controller.getInstance(mContext).removeResultCallback(result);
        }
        EmailContent.Attachment downloaded = EmailContent.Attachment.restoreAttachmentWithId(mContext, attachmentId);
        assertEquals(numbers.length, downloaded.mSize);
        assertArrayEquals(numbers,
                FileUtils.readFileToByteArray(new File(Uri.parse(downloaded.mContentUri).getPath())));
        assertFalse(AttachmentDownloadService.isAttachmentQueued(attachmentId));
    }
}
