package com.valvoza.email.activity;

import android.content.Context;
import android.database.Cursor;

import com.valvoza.email.Controller;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.provider.SelectionParmas;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The conversation actions of the list and the conversation view: move, delete, archive and
 * mark read. Each acts on the messages of the conversations (of a group conversation, on the
 * messages grouped in it) in the given mailbox, through the {@link Controller}.
 */
public class ActivityHelper {
    private static final Logger LOG = Logger.getLogger(ActivityHelper.class);

    /** Where a Gmail account keeps its archived mail. */
    private static final String ARCHIVE_MAILBOX_SELECTION = "accountKey=? AND serverId LIKE ?";
    private static final String ARCHIVE_MAILBOX_SERVER_ID = "%/All Mail";

    private ActivityHelper() {
    }

    public static void moveConversations(final Context context, final long accountId, final long newMailboxId,
            final long[] conversationIds, final long currentMailboxId, final boolean isGroupConversation) {
        LogMF.info(LOG, "moveConversations() - {0} conversations to mailbox {1}", conversationIds.length, newMailboxId);
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                long[] messageIds = getMessageIds(context, accountId, currentMailboxId, conversationIds,
                        isGroupConversation);
                if (messageIds.length > 0) {
                    Controller.getInstance(context).moveMessages(messageIds, newMailboxId);
                }
            }
        });
    }

    public static void deleteConversation(Context context, long conversationId, long accountId, long mailboxId,
            boolean isGroupConversation) {
        deleteConversations(context, new long[] { conversationId }, accountId, mailboxId, isGroupConversation);
    }

    /**
     * Moves the messages to the trash (deletes them when already there).
     */
    public static void deleteConversations(final Context context, final long[] conversationIds, final long accountId,
            final long mailboxId, final boolean isGroupConversation) {
        LogMF.info(LOG, "deleteConversations() - {0} conversations", conversationIds.length);
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Controller controller = Controller.getInstance(context);
                for (long messageId : getMessageIds(context, accountId, mailboxId, conversationIds,
                        isGroupConversation)) {
                    controller.deleteMessage(messageId);
                }
            }
        });
    }

    public static void archiveConversation(Context context, long conversationId, long accountId, long mailboxId,
            boolean isGroupConversation) {
        archiveConversations(context, new long[] { conversationId }, accountId, mailboxId, isGroupConversation);
    }

    /**
     * Moves the messages out of the mailbox into the account's archive (Gmail's All Mail), one
     * account at a time.
     */
    public static void archiveConversations(final Context context, final long[] conversationIds, final long accountId,
            final long mailboxId, final boolean isGroupConversation) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Controller controller = Controller.getInstance(context);
                long[] messageIds = getMessageIds(context, accountId, mailboxId, conversationIds, isGroupConversation);
                for (long messageId : messageIds) {
                    EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, messageId);
                    if (message == null) {
                        continue;
                    }
                    long archiveMailboxId = findArchiveMailbox(context, message.mAccountKey);
                    if (archiveMailboxId == Mailbox.NO_MAILBOX) {
                        LogMF.warn(LOG, "archiveConversations() - account {0} has no archive", message.mAccountKey);
                        continue;
                    }
                    controller.moveMessages(new long[] { messageId }, archiveMailboxId);
                }
            }
        });
    }

    public static void setConversationsRead(Context context, long[] conversationIds, long accountId, long mailboxId,
            boolean isRead) {
        Controller.getInstance(context).setConversationRead(new SelectionParmas(accountId, mailboxId, conversationIds),
                isRead, false);
    }

    private static long findArchiveMailbox(Context context, long accountId) {
        Cursor c = context.getContentResolver().query(Mailbox.CONTENT_URI, Mailbox.ID_PROJECTION,
                ARCHIVE_MAILBOX_SELECTION, new String[] { String.valueOf(accountId), ARCHIVE_MAILBOX_SERVER_ID }, null);
        if (c == null) {
            return Mailbox.NO_MAILBOX;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : Mailbox.NO_MAILBOX;
        } finally {
            c.close();
        }
    }

    /**
     * The messages of the conversations; of a group conversation, the messages grouped in it.
     */
    static long[] getMessageIds(Context context, long accountId, long mailboxId, long[] conversationIds,
            boolean isGroupConversation) {
        if (!isGroupConversation) {
            long[] ids = EmailContent.Message.getMessagesIdInConversation(context,
                    new SelectionParmas(accountId, mailboxId, conversationIds));
            return ids == null ? new long[0] : ids;
        }
        StringBuilder selection = new StringBuilder("groupConversationId IN (");
        ArrayList<String> args = new ArrayList<String>();
        for (int i = 0; i < conversationIds.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args.add(String.valueOf(conversationIds[i]));
        }
        selection.append(')');
        if (accountId > 0 && accountId != Account.ACCOUNT_ID_COMBINED_VIEW) {
            selection.append(" AND accountKey=?");
            args.add(String.valueOf(accountId));
        }
        if (mailboxId > 0) {
            selection.append(" AND mailboxKey=?");
            args.add(String.valueOf(mailboxId));
        }
        Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.Message.ID_PROJECTION, selection.toString(), args.toArray(new String[args.size()]), null);
        if (c == null) {
            return new long[0];
        }
        try {
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }
}
