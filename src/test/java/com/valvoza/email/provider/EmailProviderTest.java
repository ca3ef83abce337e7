package com.valvoza.email.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.HighPriorityEmail;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.provider.Mailbox;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mail data through the provider declared in the manifest: an account with its host auths, a
 * mailbox, a message with body and attachment, read back through the tree's own restore methods and
 * the engine's EmailContentResolver; then the upsync tables the sync reads.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailProviderTest {
    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
    }

    public static Account saveAccount(Context context, String address) {
        Account account = new Account();
        account.mEmailAddress = address;
        account.mDisplayName = "Work";
        account.mSenderName = "Dana";
        account.mSignature = "-- Dana";
        HostAuth recv = account.getOrCreateHostAuthRecv(context);
        recv.mProtocol = "imap";
        recv.mAddress = "127.0.0.1";
        recv.mPort = 3143;
        recv.setLogin(address, "secret");
        HostAuth send = account.getOrCreateHostAuthSend(context);
        send.mProtocol = "smtp";
        send.mAddress = "127.0.0.1";
        send.mPort = 3025;
        account.save(context);
        return account;
    }

    public static Mailbox saveMailbox(Context context, long accountId, int type, String name) {
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = accountId;
        mailbox.mType = type;
        mailbox.mServerId = name;
        mailbox.mDisplayName = name;
        mailbox.save(context);
        return mailbox;
    }

    public static EmailContent.Message saveMessage(Context context, Account account, Mailbox mailbox,
            String subject, String text, long timeStamp) {
        EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = account.mId;
        message.mMailboxKey = mailbox.mId;
        message.mSubject = subject;
        message.mDisplayName = "Bob";
        message.mFrom = "Bob <bob@example.com>";
        message.mTo = account.mEmailAddress;
        message.mTimeStamp = timeStamp;
        message.mFlagLoaded = 1;
        message.mEngineFeedType = 2;
        message.mServerId = "uid-" + timeStamp;
        message.mText = text;
        message.mHtml = "<p>" + text + "</p>";
        message.save(context);
        return message;
    }

    @Test
    public void savedAccountMailboxAndMessageComeBackThroughTheRestoreMethods() {
        Account account = saveAccount(mContext, "dana@example.com");
        assertTrue(account.mId > 0);
        Mailbox inbox = saveMailbox(mContext, account.mId, 0, "INBOX");
        EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = account.mId;
        message.mMailboxKey = inbox.mId;
        message.mSubject = "Lunch";
        message.mFrom = "Bob <bob@example.com>";
        message.mTimeStamp = 1000L;
        message.mText = "See you at noon";
        message.mHtml = "<b>See you at noon</b>";
        EmailContent.Attachment attachment = new EmailContent.Attachment();
        attachment.mFileName = "menu.pdf";
        attachment.mMimeType = "application/pdf";
        attachment.mSize = 1234;
        message.mAttachments = new ArrayList<EmailContent.Attachment>();
        message.mAttachments.add(attachment);
        message.save(mContext);

        Account restored = Account.restoreAccountWithId(mContext, account.mId);
        assertEquals("dana@example.com", restored.getEmailAddress());
        assertEquals("Dana", restored.getSenderName());
        HostAuth recv = restored.getOrCreateHostAuthRecv(mContext);
        assertEquals("imap", recv.mProtocol);
        assertEquals(3143, recv.mPort);
        assertEquals("secret", recv.mPassword);
        assertEquals("smtp", restored.getOrCreateHostAuthSend(mContext).mProtocol);
        assertEquals("imap", Account.getProtocol(mContext, account.mId));
        assertEquals("dana@example.com", Account.getAddress(mContext, String.valueOf(account.mId)));

        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, inbox.mId);
        assertEquals("INBOX", mailbox.mServerId);
        assertEquals(account.mId, mailbox.mAccountKey);

        EmailContent.Message read = EmailContent.Message.restoreMessageWithId(mContext, message.mId);
        assertEquals("Lunch", read.mSubject);
        assertEquals(inbox.mId, read.mMailboxKey);
        assertTrue("a new message gets its own conversation", read.mConversationId > 0);
        EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(mContext, message.mId);
        assertEquals("See you at noon", body.mTextContent);
        assertEquals("<b>See you at noon</b>", body.mHtmlContent);
        EmailContent.Attachment[] attachments =
                EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, message.mId);
        assertEquals(1, attachments.length);
        assertEquals("menu.pdf", attachments[0].mFileName);
        assertEquals(message.mId, attachments[0].mMessageKey);

        // the engine reads the same rows straight from the two databases
        EmailContentResolver engineResolver = new EmailContentResolver(mContext);
        assertEquals("Lunch", engineResolver.restoreMessageWithId(message.mId).mSubject);
        assertEquals("See you at noon", engineResolver.restoreBodyWithMessageId(message.mId).mTextContent);
        assertEquals("INBOX", engineResolver.restoreMailboxWithId(inbox.mId).mServerId);
        assertEquals("dana@example.com", engineResolver.restoreAccountWithId(account.mId).mEmailAddress);
    }

    @Test
    public void changesThroughTheMessageUriAreKeptForUpsyncButNotThroughTheSyncedUri() {
        Account account = saveAccount(mContext, "dana@example.com");
        Mailbox inbox = saveMailbox(mContext, account.mId, 0, "INBOX");
        Mailbox trash = saveMailbox(mContext, account.mId, 6, "Trash");
        EmailContent.Message message = saveMessage(mContext, account, inbox, "Hello", "hi", 1000L);

        ContentValues moved = new ContentValues();
        moved.put("mailboxKey", trash.mId);
        mResolver.update(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, message.mId), moved, null, null);
        ContentValues read = new ContentValues();
        read.put("flagRead", true);
        mResolver.update(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, message.mId), read, null, null);
        // the updated table keeps the row as it was before the first change
        Cursor updates = mResolver.query(EmailContent.Message.UPDATED_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, "accountKey=?",
                new String[] { String.valueOf(account.mId) }, null);
        try {
            assertEquals(1, updates.getCount());
            updates.moveToFirst();
            EmailContent.Message old = EmailContent.getContent(updates, EmailContent.Message.class);
            assertEquals(inbox.mId, old.mMailboxKey);
            assertFalse(old.mFlagRead);
        } finally {
            updates.close();
        }
        EmailContent.Message current = EmailContent.Message.restoreMessageWithId(mContext, message.mId);
        assertEquals(trash.mId, current.mMailboxKey);
        assertTrue(current.mFlagRead);
        assertTrue("the conversation follows the read flag",
                Conversation.restoreConversationWithId(mContext, current.mConversationId).mIsRead);

        EmailContent.Message other = saveMessage(mContext, account, inbox, "Other", "x", 2000L);
        mResolver.update(ContentUris.withAppendedId(EmailContent.Message.SYNCED_CONTENT_URI, other.mId), read, null, null);
        assertEquals(1, EmailContent.count(mContext, EmailContent.Message.UPDATED_CONTENT_URI, null, null));

        // a delete keeps the row for the server and drops body and conversation
        long conversationId = current.mConversationId;
        mResolver.delete(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, message.mId), null, null);
        assertNull(EmailContent.Message.restoreMessageWithId(mContext, message.mId));
        assertEquals(1, EmailContent.count(mContext, EmailContent.Message.DELETED_CONTENT_URI,
                "_id=?", new String[] { String.valueOf(message.mId) }));
        assertNull(EmailContent.Body.restoreBodyWithMessageId(mContext, message.mId));
        assertNull(Conversation.restoreConversationWithId(mContext, conversationId));
        mResolver.delete(ContentUris.withAppendedId(EmailContent.Message.SYNCED_CONTENT_URI, other.mId), null, null);
        assertEquals(1, EmailContent.count(mContext, EmailContent.Message.DELETED_CONTENT_URI, null, null));
    }

    @Test
    public void rowsTakeTheirIdOnSaveAndIdZeroRestoresTheFirstRow() {
        HighPriorityEmail none = HighPriorityEmail.restoreHighPriorityEmail(mContext);
        assertNull(none);
        HighPriorityEmail email = new HighPriorityEmail();
        assertEquals(-1L, email.mId);
        email.mEmailId = "42";
        email.mAccountKey = "1";
        email.save(mContext);
        assertTrue(email.mId > 0);
        HighPriorityEmail first = HighPriorityEmail.restoreHighPriorityEmail(mContext);
        assertNotNull(first);
        assertEquals(email.mId, first.mId);
        assertTrue(first.isValid());
        // a second save updates the same row
        email.mEmailId = "43";
        assertNotNull(email.save(mContext));
        assertEquals("43", HighPriorityEmail.restoreHighPriorityEmail(mContext).mEmailId);
        assertEquals(1, EmailContent.count(mContext, HighPriorityEmail.CONTENT_URI, null, null));
    }

    @Test
    public void aDraftKeptInSavedStateComesBackWhole() {
        EmailContent.Message draft = new EmailContent.Message();
        draft.mId = 7;
        draft.mSubject = "Draft";
        draft.mTo = "bob@example.com";
        draft.mFlagRead = true;
        draft.mText = "body text";
        draft.mHtmlReply = "<p>quoted</p>";
        EmailContent.Attachment attachment = new EmailContent.Attachment();
        attachment.mFileName = "a.txt";
        attachment.mSize = 3;
        draft.mAttachments = new ArrayList<EmailContent.Attachment>();
        draft.mAttachments.add(attachment);
        EmailContent.DropboxAttachment link = new EmailContent.DropboxAttachment();
        link.mAttachment = new EmailContent.Attachment();
        link.mAttachment.mFileName = "big.zip";
        link.mDropboxLink = "http://127.0.0.1/big.zip";
        draft.mDropboxAttachments = new ArrayList<EmailContent.DropboxAttachment>();
        draft.mDropboxAttachments.add(link);

        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeParcelable(draft, 0);
        parcel.setDataPosition(0);
        EmailContent.Message copy = parcel.readParcelable(EmailContent.Message.class.getClassLoader());
        parcel.recycle();
        assertEquals(7L, copy.mId);
        assertEquals("Draft", copy.mSubject);
        assertEquals("bob@example.com", copy.mTo);
        assertTrue(copy.mFlagRead);
        assertEquals("body text", copy.mText);
        assertEquals("<p>quoted</p>", copy.mHtmlReply);
        assertEquals("a.txt", copy.mAttachments.get(0).mFileName);
        assertFalse(copy.mAttachments.get(0).isSaved());
        assertEquals("big.zip", copy.mDropboxAttachments.get(0).mAttachment.mFileName);
        assertEquals("http://127.0.0.1/big.zip", copy.mDropboxAttachments.get(0).mDropboxLink);
    }
}
