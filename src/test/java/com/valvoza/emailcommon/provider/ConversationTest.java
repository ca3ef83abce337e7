package com.valvoza.emailcommon.provider;

import static com.valvoza.email.provider.EmailProviderTest.saveAccount;
import static com.valvoza.email.provider.EmailProviderTest.saveMailbox;
import static com.valvoza.email.provider.EmailProviderTest.saveMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.valvoza.emailcommon.vip.VipContactStore;

import java.util.ArrayList;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The conversation list the screens and the read-aloud pager query, its special mailboxes and
 * filters, the engine's groups and statistics, the offline search and the VIP highlights, all
 * through the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private Context mContext;
    private Account mAccount;
    private Mailbox mInbox;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mAccount = saveAccount(mContext, "dana@example.com");
        mInbox = saveMailbox(mContext, mAccount.mId, 0, "INBOX");
    }

    private ArrayList<String> subjects(Uri uri) {
        Cursor c = mContext.getContentResolver().query(uri, Conversation.CONTENT_PROJECTION, null, null, null);
        return subjects(c);
    }

    private static ArrayList<String> subjects(Cursor c) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            // as the list code does: the filtering wrappers are read from position -1
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                result.add(c.getString(Conversation.CONTENT_SUBJECT_COLUMN));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private void update(EmailContent.Message message, String column, Object value) {
        ContentValues cv = new ContentValues();
        if (value instanceof Boolean) {
            cv.put(column, (Boolean) value);
        } else {
            cv.put(column, (Long) value);
        }
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, message.mId), cv, null, null);
    }

    @Test
    public void conversationListShowsTheShownConversationsOfTheMailboxNewestFirst() {
        saveMessage(mContext, mAccount, mInbox, "First", "a", 1000L);
        EmailContent.Message second = saveMessage(mContext, mAccount, mInbox, "Second", "b", 2000L);
        EmailContent.Message hidden = saveMessage(mContext, mAccount, mInbox, "Pending", "c", 3000L);
        // not yet marked by the engine: its conversation stays hidden
        ContentValues notFed = new ContentValues();
        notFed.put("conversationDisplayStatus", Conversation.CONVERSATION_DISPLAY_STATUS_HIDDEN);
        mContext.getContentResolver().update(ContentUris.withAppendedId(Conversation.CONTENT_URI,
                EmailContent.Message.restoreMessageWithId(mContext, hidden.mId).mConversationId), notFed, null, null);
        Account other = saveAccount(mContext, "eve@example.com");
        Mailbox otherInbox = saveMailbox(mContext, other.mId, 0, "INBOX");
        saveMessage(mContext, other, otherInbox, "Elsewhere", "d", 1500L);

        ArrayList<String> list = subjects(Conversation.buildConversationListUri(mAccount.mId, mInbox.mId, false, -1));
        assertEquals(2, list.size());
        assertEquals("Second", list.get(0));
        assertEquals("First", list.get(1));

        // the combined inbox of all accounts, and of one account
        assertEquals(3, subjects(Conversation.buildConversationListUri(
                Account.ACCOUNT_ID_COMBINED_VIEW, -2L, false, -1)).size());
        assertEquals(2, subjects(Conversation.buildConversationListUri(mAccount.mId, -2L, false, -1)).size());

        // the unread view follows a message marked read
        update(second, "flagRead", true);
        assertEquals("First", subjects(Conversation.buildConversationListUri(mAccount.mId, -3L, false, -1)).get(0));
        assertEquals(1, subjects(Conversation.buildConversationListUri(mAccount.mId, -3L, false, -1)).size());
        Cursor list2 = mContext.getContentResolver().query(
                Conversation.buildConversationListUri(mAccount.mId, mInbox.mId, false, -1),
                Conversation.CONTENT_PROJECTION, null, null, null);
        ArrayList<String> unread = subjects(MailboxFilterCursorFactory.getFilterCursor(list2, Mailbox.Filter.UNREAD));
        assertEquals(1, unread.size());
        assertEquals("First", unread.get(0));

        // the hidden conversation is counted for the refresh once it is old enough
        Cursor hiddenCursor = mContext.getContentResolver().query(Conversation.CONTENT_URI, Conversation.ID_PROJECTION,
                Conversation.getHiddenConversationsSelection(mContext, mAccount.mId, mInbox.mId,
                        System.currentTimeMillis() + 10 * Conversation.MINUTE), null, null);
        assertEquals(1, hiddenCursor.getCount());
        hiddenCursor.close();
    }

    @Test
    public void onlyTheOutboxListsMessagesThatAreNotLoaded() {
        Mailbox outbox = saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_OUTBOX, "Outbox");
        EmailContent.Message sending = saveMessage(mContext, mAccount, outbox, "Sending", "a", 1000L);
        EmailContent.Message partial = saveMessage(mContext, mAccount, mInbox, "Partial", "b", 2000L);
        ContentValues notLoaded = new ContentValues();
        notLoaded.put("flagLoaded", 0);
        for (EmailContent.Message m : new EmailContent.Message[] { sending, partial }) {
            mContext.getContentResolver().update(ContentUris.withAppendedId(EmailContent.Message.SYNCED_CONTENT_URI, m.mId), notLoaded, null, null);
        }
        assertEquals(Mailbox.TYPE_OUTBOX, Mailbox.getMailboxType(mContext, outbox.mId));
        assertEquals(outbox.mId, Mailbox.findMailboxOfType(mContext, mAccount.mId, 4));
        assertEquals(1, subjects(Conversation.buildConversationListUri(mAccount.mId, outbox.mId, false, -1)).size());
        assertEquals(1, subjects(Conversation.buildConversationListUri(Account.ACCOUNT_ID_COMBINED_VIEW, -6L, false, -1)).size());
        assertEquals(0, subjects(Conversation.buildConversationListUri(mAccount.mId, mInbox.mId, false, -1)).size());
        // no such mailbox or type
        assertEquals(-1, Mailbox.getMailboxType(mContext, 9999L));
        assertEquals(-1L, Mailbox.findMailboxOfType(mContext, mAccount.mId, 6));
    }

    @Test
    public void engineGroupsShowAsOneRowWithTheirLatestMessageAndCountInTheStatistics() {
        EmailContent.Message m1 = saveMessage(mContext, mAccount, mInbox, "News 1", "a", 1000L);
        EmailContent.Message m2 = saveMessage(mContext, mAccount, mInbox, "News 2", "b", 2000L);
        saveMessage(mContext, mAccount, mInbox, "Personal", "c", 1500L);
        long groupId = Conversation.createGroupConversationForEmail(mContext, m1, "hash-1",
                "Newsletters", "Weekly news", "News <news@example.com>");
        assertTrue(groupId > 0);
        for (EmailContent.Message m : new EmailContent.Message[] { m1, m2 }) {
            assertTrue(Conversation.addToGroupAndHandleDisplayFetures(mContext, m, groupId, true,
                    "Newsletters", "Weekly news"));
            update(m, "groupConversationId", groupId);
        }
        assertEquals(groupId, Conversation.getGroupConversationIdWithGroupIdentifier(mContext,
                String.valueOf(mAccount.mId), "hash-1"));
        Set<String> shown = Conversation.getGroupConversationShownHashsByAccount(mContext, String.valueOf(mAccount.mId));
        assertTrue(shown.contains("hash-1"));

        Cursor groupList = mContext.getContentResolver().query(
                Conversation.buildConversationListUri(mAccount.mId, mInbox.mId, true, -1),
                Conversation.CONTENT_PROJECTION, null, null, null);
        boolean foundGroup = false;
        try {
            while (groupList.moveToNext()) {
                if (groupList.getInt(Conversation.CONTENT_CONVERSATION_TYPE_COLUMN) == Conversation.CONVERSATION_TYPE_GROUP) {
                    foundGroup = true;
                    assertEquals(groupId, groupList.getLong(Conversation.CONTENT_ID_COLUMN));
                    assertEquals(2000L, groupList.getLong(Conversation.CONTENT_TIMESTAMP_COLUMN));
                    assertEquals(2, groupList.getInt(13));
                }
            }
        } finally {
            groupList.close();
        }
        assertTrue(foundGroup);
        // inside the group: its members only
        ArrayList<String> members = subjects(Conversation.buildConversationListUri(mAccount.mId, mInbox.mId, true, groupId));
        assertEquals(2, members.size());
        assertTrue(members.contains("News 1") && members.contains("News 2"));

        Conversation.ConversationReport report = Conversation.ConversationReport.generateReport(
                mContext, new long[] { mAccount.mId }).get(0);
        assertEquals(1, report.mNumOfVisibleGroups);
        assertEquals(3, report.mNumOfEmails);
        assertEquals(2, report.mNumOfEmailsInVisibleGroups);
        assertEquals(3, report.mNumOfNonDigestedConversations);

        EmailContent.Message.dismissGroup(mContext, groupId);
        assertNull(Conversation.restoreConversationWithId(mContext, groupId));
        assertEquals(-1L, EmailContent.Message.restoreMessageWithId(mContext, m2.mId).mGroupConversationId);
    }

    @Test
    public void aGroupLeftWithoutMessagesIsRemoved() {
        EmailContent.Message m1 = saveMessage(mContext, mAccount, mInbox, "News 1", "a", 1000L);
        long groupId = Conversation.createGroupConversationForEmail(mContext, m1, "hash-2", "N", "S", "n@example.com");
        Conversation.addToGroupAndHandleDisplayFetures(mContext, m1, groupId, true, "N", "S");
        update(m1, "groupConversationId", groupId);
        EmailContent.Message.removeConversationMessagesFromGroup(mContext,
                EmailContent.Message.restoreMessageWithId(mContext, m1.mId).mConversationId);
        assertNull(Conversation.restoreConversationWithId(mContext, groupId));
    }

    @Test
    public void offlineSearchFindsSubjectsAndBodiesAndVipSendersAreHighlighted() {
        saveMessage(mContext, mAccount, mInbox, "Quarterly report", "numbers inside", 1000L);
        saveMessage(mContext, mAccount, mInbox, "Party", "bring cake", 2000L);
        ArrayList<String> bySubject = subjects(Conversation.buildSearchOfflineUri(mAccount.mId, mInbox.mId,
                Conversation.SearchType.SUBJECT, "report", false, -1));
        assertEquals(1, bySubject.size());
        assertEquals("Quarterly report", bySubject.get(0));
        // in group mode too
        assertEquals(bySubject, subjects(Conversation.buildSearchOfflineUri(mAccount.mId, mInbox.mId,
                Conversation.SearchType.SUBJECT, "report", true, -1)));
        ArrayList<String> byBody = subjects(Conversation.buildSearchOfflineUri(mAccount.mId, mInbox.mId,
                Conversation.SearchType.BODY, "cake", false, -1));
        assertEquals(1, byBody.size());
        assertEquals("Party", byBody.get(0));

        VipContactStore.getInstance(mContext).addContact("bob@example.com", "Bob");
        mContext.getContentResolver().update(Conversation.CONTENT_URI_UPDATE_HIGHLIGHTS, null, null, null);
        Cursor list = mContext.getContentResolver().query(
                Conversation.buildConversationListUri(mAccount.mId, mInbox.mId, false, -1),
                Conversation.CONTENT_PROJECTION, null, null, null);
        assertEquals(2, subjects(MailboxFilterCursorFactory.getFilterCursor(list, Mailbox.Filter.VIP)).size());
        VipContactStore.getInstance(mContext).removeContact("bob@example.com");
        mContext.getContentResolver().update(Conversation.CONTENT_URI_UPDATE_HIGHLIGHTS, null, null, null);
        list = mContext.getContentResolver().query(
                Conversation.buildConversationListUri(mAccount.mId, mInbox.mId, false, -1),
                Conversation.CONTENT_PROJECTION, null, null, null);
        assertEquals(0, subjects(MailboxFilterCursorFactory.getFilterCursor(list, Mailbox.Filter.VIP)).size());
    }

    @Test
    public void accountAndMailboxRulesTheScreensRelyOn() {
        // Conversation compares with this literal
        assertEquals(1152921504606846976L, Account.ACCOUNT_ID_COMBINED_VIEW);
        assertTrue(Mailbox.isMailboxTypeReplyAndForwardable(0));
        assertFalse(Mailbox.isMailboxTypeReplyAndForwardable(3));
        assertFalse(Mailbox.isMailboxTypeReplyAndForwardable(6));
        Mailbox sent = new Mailbox();
        sent.mType = 5;
        assertFalse(sent.canHaveMessagesMoved());
        sent.mType = 0;
        assertTrue(sent.canHaveMessagesMoved());
        // the read-aloud screen takes the filter back out of a Bundle
        Bundle bundle = new Bundle();
        bundle.putParcelable("filter", Mailbox.Filter.VIP);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle copy = parcel.readBundle(Mailbox.Filter.class.getClassLoader());
        assertEquals(Mailbox.Filter.VIP, copy.getParcelable("filter"));
        parcel.recycle();

        Account second = saveAccount(mContext, "eve@example.com");
        assertEquals(mAccount.mId, Account.getDefaultAccountId(mContext));
        ContentValues cv = new ContentValues();
        cv.put("isDefault", true);
        cv.put("flags", Account.FLAGS_SECURITY_HOLD);
        second.update(mContext, cv);
        assertEquals(second.mId, Account.getDefaultAccountId(mContext));
        assertTrue(Account.isSecurityHold(mContext, second.mId));
        assertFalse(Account.isSecurityHold(mContext, mAccount.mId));
        assertEquals(2, Account.getAllAccountIds(mContext).length);
        // deleting an account takes its mailboxes and messages along
        saveMessage(mContext, mAccount, mInbox, "Bye", "x", 1000L);
        EmailContent.delete(mContext, Account.CONTENT_URI, mAccount.mId);
        assertNull(Mailbox.restoreMailboxWithId(mContext, mInbox.mId));
        assertEquals(0, EmailContent.count(mContext, EmailContent.Message.CONTENT_URI, null, null));
    }
}
