package com.valvoza.email;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valvoza.email.service.AttachmentDownloadService;
import com.valvoza.email.engine.service.EngineService;
import com.valvoza.email.service.MailService;
import com.valvoza.emailcommon.mail.Folder;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.provider.SelectionParmas;
import com.valvoza.emailcommon.service.EmailServiceUtils;
import com.valvoza.emailcommon.utility.AttachmentUtilities;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * How the UI drives the mail work: it saves and moves messages in the provider, hands the
 * server work to MessagingController, and tells the registered {@link Result}s how it goes.
 */
public class Controller {
    private static final Logger LOG = Logger.getLogger(Controller.class);

    private static Controller sInstance;

    private final Context mContext;
    private final MessagingController mLegacyController;
    private final LegacyListener mLegacyListener = new LegacyListener();
    private final HashSet<Result> mListeners = new HashSet<Result>();

    protected Controller(Context context) {
        mContext = context.getApplicationContext();
        mLegacyController = MessagingController.getInstance(mContext, this);
        mLegacyController.addListener(mLegacyListener);
    }

    public static synchronized Controller getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Controller(context);
        }
        return sInstance;
    }

    public void addResultCallback(Result listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeResultCallback(Result listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    private ArrayList<Result> getListeners() {
        synchronized (mListeners) {
            return new ArrayList<Result>(mListeners);
        }
    }

    /**
     * Refreshes the account's folder list from the server; an Exchange account's folders come
     * from the ExchangeService.
     */
    public void updateMailboxList(final long accountId) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                if (Account.isEasAccount(mContext, accountId)) {
                    EmailServiceUtils.startExchangeService(mContext, accountId);
                    return;
                }
                mLegacyController.listFolders(accountId, mLegacyListener);
            }
        });
    }

    /**
     * Synchronizes the mailbox with the server; an Exchange account's mailbox syncs in the
     * ExchangeService.
     */
    public void updateMailbox(final long accountId, final long mailboxId) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Account account = Account.restoreAccountWithId(mContext, accountId);
                Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
                if (account == null || mailbox == null) {
                    mLegacyListener.synchronizeMailboxFailed(accountId, mailboxId,
                            new MessagingException(MessagingException.NO_ERROR));
                    return;
                }
                if (account.isEasAccount(mContext)) {
                    EmailServiceUtils.startExchangeSync(mContext, accountId, mailboxId);
                    return;
                }
                mLegacyController.synchronizeMailboxForUi(account, mailbox, mLegacyListener);
            }
        });
    }

    /**
     * The id of the account's mailbox of the type; a missing drafts, outbox, sent or trash
     * mailbox is made here (and on the server by the next sync of it).
     */
    public long findOrCreateMailboxOfType(long accountId, int mailboxType) {
        long mailboxId = Mailbox.findMailboxOfType(mContext, accountId, mailboxType);
        if (mailboxId != Mailbox.NO_MAILBOX) {
            return mailboxId;
        }
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = accountId;
        mailbox.mType = mailboxType;
        switch (mailboxType) {
            case Mailbox.TYPE_DRAFTS:
                mailbox.mDisplayName = "Drafts";
                break;
            case Mailbox.TYPE_OUTBOX:
                mailbox.mDisplayName = "Outbox";
                break;
            case Mailbox.TYPE_SENT:
                mailbox.mDisplayName = "Sent";
                break;
            case Mailbox.TYPE_TRASH:
                mailbox.mDisplayName = "Trash";
                break;
            default:
                return Mailbox.NO_MAILBOX;
        }
        mailbox.mServerId = mailbox.mDisplayName;
        // holds mail, accepts moved mail
        mailbox.mFlags = 8 | 16;
        mailbox.save(mContext);
        return mailbox.mId;
    }

    /**
     * Saves a new message in the account's mailbox of the type (e.g. a new draft in drafts).
     */
    public void saveToMailbox(EmailContent.Message message, int mailboxType) {
        message.mMailboxKey = findOrCreateMailboxOfType(message.mAccountKey, mailboxType);
        message.save(mContext);
    }

    /**
     * Moves the saved message to the outbox and sends what waits there.
     */
    public void sendMessage(EmailContent.Message message) {
        long accountId = message.mAccountKey;
        long outboxId = findOrCreateMailboxOfType(accountId, Mailbox.TYPE_OUTBOX);
        ContentValues cv = new ContentValues();
        cv.put("mailboxKey", outboxId);
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, message.mId), cv, null, null);
        sendPendingMessages(accountId);
    }

    /**
     * Sends the messages of the account's outbox, copying them to its Sent mailbox.
     */
    public void sendPendingMessages(long accountId) {
        if (Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_OUTBOX) == Mailbox.NO_MAILBOX) {
            return;
        }
        final Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            return;
        }
        final long sentboxId = findOrCreateMailboxOfType(accountId, Mailbox.TYPE_SENT);
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                mLegacyController.sendPendingMessages(account, sentboxId, mLegacyListener);
            }
        });
    }

    /**
     * Moves the message to the trash; a message already in the trash or drafts is deleted. The
     * change goes to the server with the account's pending actions.
     */
    public void deleteMessage(final long messageId) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, messageId);
                if (message == null) {
                    return;
                }
                Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, message.mMailboxKey);
                long trashMailboxId = findOrCreateMailboxOfType(message.mAccountKey, Mailbox.TYPE_TRASH);
                AttachmentUtilities.deleteAllAttachmentFiles(mContext, message.mAccountKey, messageId);
                Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId);
                if (mailbox == null || mailbox.mId == trashMailboxId || mailbox.mType == Mailbox.TYPE_DRAFTS) {
                    mContext.getContentResolver().delete(uri, null, null);
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("mailboxKey", trashMailboxId);
                    mContext.getContentResolver().update(uri, cv, null, null);
                }
                mLegacyController.processPendingActions(message.mAccountKey);
            }
        });
    }

    /**
     * Moves the messages to the mailbox; the move goes to the server with the account's pending
     * actions.
     */
    public void moveMessages(final long[] messageIds, final long newMailboxId) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, newMailboxId);
                if (mailbox == null) {
                    return;
                }
                ContentValues cv = new ContentValues();
                cv.put("mailboxKey", newMailboxId);
                for (long messageId : messageIds) {
                    mContext.getContentResolver().update(
                            ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId), cv, null, null);
                }
                mLegacyController.processPendingActions(mailbox.mAccountKey);
            }
        });
    }

    /**
     * Deletes the attachment row and its downloaded file.
     */
    public void deleteAttachment(final long attachmentId) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                EmailContent.Attachment attachment =
                        EmailContent.Attachment.restoreAttachmentWithId(mContext, attachmentId);
                if (attachment == null) {
                    return;
                }
                EmailContent.Message message =
                        EmailContent.Message.restoreMessageWithId(mContext, attachment.mMessageKey);
                if (message != null) {
                    AttachmentUtilities.getAttachmentFilename(mContext, message.mAccountKey, attachmentId).delete();
                }
                mContext.getContentResolver().delete(
                        ContentUris.withAppendedId(EmailContent.Attachment.CONTENT_URI, attachmentId), null, null);
            }
        });
    }

    /**
     * Deletes the account with its mailboxes, messages, attachment files and server settings,
     * and reschedules the mail checks.
     */
    public void deleteAccount(final long accountId) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Account account = Account.restoreAccountWithId(mContext, accountId);
                if (account == null) {
                    return;
                }
                ContentResolver resolver = mContext.getContentResolver();
                String[] args = new String[] { Long.toString(accountId) };
                Cursor c = resolver.query(Mailbox.CONTENT_URI, Mailbox.ID_PROJECTION, "accountKey=?", args, null);
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            AttachmentUtilities.deleteAllMailboxAttachmentFiles(mContext, accountId, c.getLong(0));
                        }
                    } finally {
                        c.close();
                    }
                }
                resolver.delete(EmailContent.Message.CONTENT_URI, "accountKey=?", args);
                resolver.delete(Mailbox.CONTENT_URI, "accountKey=?", args);
                resolver.delete(ContentUris.withAppendedId(HostAuth.CONTENT_URI, account.mHostAuthKeyRecv), null, null);
                resolver.delete(ContentUris.withAppendedId(HostAuth.CONTENT_URI, account.mHostAuthKeySend), null, null);
                resolver.delete(ContentUris.withAppendedId(Account.CONTENT_URI, accountId), null, null);
                EngineService.scheduleRemoveAccount(mContext, accountId);
                MailService.actionReschedule(mContext);
            }
        });
    }

    /**
     * Marks the messages of the conversations read or unread (in the provider only, when
     * localOnly) and sends the change to the servers.
     */
    public void setConversationRead(SelectionParmas params, boolean isRead, boolean localOnly) {
        setConversationReadIgnoreSomeMessages(params, isRead, localOnly, null);
    }

    /**
     * As setConversationRead, leaving out the messages of ignoredMessageIds.
     */
    public void setConversationReadIgnoreSomeMessages(SelectionParmas params, boolean isRead,
            HashSet<Long> ignoredMessageIds) {
        setConversationReadIgnoreSomeMessages(params, isRead, false, ignoredMessageIds);
    }

    private void setConversationReadIgnoreSomeMessages(final SelectionParmas params, final boolean isRead,
            final boolean localOnly, final HashSet<Long> ignoredMessageIds) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                long[] messageIds = EmailContent.Message.getMessagesIdInConversation(mContext, params);
                if (messageIds == null) {
                    return;
                }
                HashSet<Long> accountIds = new HashSet<Long>();
                ContentValues cv = new ContentValues();
                cv.put("flagRead", isRead);
                for (long messageId : messageIds) {
                    if (ignoredMessageIds != null && ignoredMessageIds.contains(messageId)) {
                        continue;
                    }
                    EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, messageId);
                    if (message == null || message.mFlagRead == isRead) {
                        continue;
                    }
                    Uri uri = ContentUris.withAppendedId(localOnly ? EmailContent.Message.SYNCED_CONTENT_URI
                            : EmailContent.Message.CONTENT_URI, messageId);
                    mContext.getContentResolver().update(uri, cv, null, null);
                    accountIds.add(message.mAccountKey);
                }
                if (!localOnly) {
                    for (long accountId : accountIds) {
                        mLegacyController.processPendingActions(accountId);
                    }
                }
            }
        });
    }

    /**
     * Meeting invitations come from Exchange accounts only, and Exchange has no service here:
     * the response is logged and not sent.
     */
    public void sendMeetingResponse(long messageId, int response) {
        LOG.warn("sendMeetingResponse() - no Exchange service to send response " + response
                + " for message " + messageId);
    }

    /**
     * Loads the attachment: at once when its content is already here, else through the
     * attachment download queue. Progress and the end come to the Results.
     */
    public void loadAttachment(long attachmentId, long messageId, long accountId) {
        EmailContent.Attachment attachment = EmailContent.Attachment.restoreAttachmentWithId(mContext, attachmentId);
        if (attachment == null) {
            return;
        }
        if (Utility.attachmentExists(mContext, attachment)) {
            for (Result listener : getListeners()) {
                listener.loadAttachmentCallback(null, accountId, messageId, attachmentId, 0);
            }
            for (Result listener : getListeners()) {
                listener.loadAttachmentCallback(null, accountId, messageId, attachmentId, 100);
            }
            return;
        }
        AttachmentDownloadService.queueAttachment(mContext, attachmentId);
    }

    /**
     * The Exchange service's report on the folder list of an account: progress 0 started, 100
     * saved; an exception means failed.
     */
    public void syncMailboxListStatus(long accountId, MessagingException result, int progress) {
        for (Result l : getListeners()) {
            l.updateMailboxListCallback(result, accountId, progress);
        }
    }

    /**
     * The Exchange service's report on the sync of a mailbox: progress 0 started, 100 finished
     * with the messages it added; an exception means failed.
     */
    public void syncMailboxStatus(long accountId, long mailboxId, MessagingException result, int progress,
            int numNewMessages, ArrayList<Long> addedMessages) {
        for (Result l : getListeners()) {
            l.updateMailboxCallback(result, accountId, mailboxId, progress, numNewMessages, addedMessages);
        }
    }

    /**
     * Told of the Controller's work. Every method does nothing here; a Result overrides those
     * it wants. A progress of 0 means started, 100 finished; an exception means failed.
     */
    public static class Result {
        public void updateMailboxListCallback(MessagingException result, long accountId, int progress) {
        }

        public void updateMailboxCallback(MessagingException result, long accountId, long mailboxId,
                int progress, int numNewMessages, ArrayList<Long> addedMessages) {
        }

        public void loadAttachmentCallback(MessagingException result, long accountId, long messageId,
                long attachmentId, int progress) {
        }

        public void sendMailCallback(MessagingException result, long accountId, long messageId, int progress) {
        }
    }

    /**
     * Hands the download progress of an attachment to the Results.
     */
    public class MessageRetrievalListenerBridge implements Folder.MessageRetrievalListener {
        private final long mMessageId;
        private final long mAttachmentId;
        private final long mAccountId;

        public MessageRetrievalListenerBridge(long messageId, long attachmentId) {
            mMessageId = messageId;
            mAttachmentId = attachmentId;
            EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, messageId);
            mAccountId = message == null ? -1 : message.mAccountKey;
        }

        @Override
        public void loadAttachmentProgress(int progress) {
            for (Result listener : getListeners()) {
                listener.loadAttachmentCallback(null, mAccountId, mMessageId, mAttachmentId, progress);
            }
        }

        @Override
        public void messageRetrieved(com.valvoza.emailcommon.mail.Message message) {
        }
    }

    /**
     * Turns MessagingController's callbacks into Result callbacks.
     */
    private class LegacyListener extends MessagingListener {
        @Override
        public void listFoldersStarted(long accountId) {
            for (Result l : getListeners()) {
                l.updateMailboxListCallback(null, accountId, 0);
            }
        }

        @Override
        public void listFoldersFailed(long accountId, String message) {
            for (Result l : getListeners()) {
                l.updateMailboxListCallback(new MessagingException(message), accountId, 0);
            }
        }

        @Override
        public void listFoldersFinished(long accountId) {
            for (Result l : getListeners()) {
                l.updateMailboxListCallback(null, accountId, 100);
            }
        }

        @Override
        public void synchronizeMailboxStarted(long accountId, long mailboxId) {
            for (Result l : getListeners()) {
                l.updateMailboxCallback(null, accountId, mailboxId, 0, 0, null);
            }
        }

        @Override
        public void synchronizeMailboxFinished(long accountId, long mailboxId, int totalMessagesInMailbox,
                int numNewMessages, ArrayList<Long> addedMessages) {
            for (Result l : getListeners()) {
                l.updateMailboxCallback(null, accountId, mailboxId, 100, numNewMessages, addedMessages);
            }
        }

        @Override
        public void synchronizeMailboxFailed(long accountId, long mailboxId, Exception e) {
            MessagingException me = e instanceof MessagingException ? (MessagingException) e
                    : new MessagingException(e.toString(), e);
            for (Result l : getListeners()) {
                l.updateMailboxCallback(me, accountId, mailboxId, 0, 0, null);
            }
        }

        @Override
        public void loadAttachmentStarted(long accountId, long messageId, long attachmentId,
                boolean requiresDownload) {
            for (Result l : getListeners()) {
                l.loadAttachmentCallback(null, accountId, messageId, attachmentId, 0);
            }
        }

        @Override
        public void loadAttachmentFinished(long accountId, long messageId, long attachmentId) {
            for (Result l : getListeners()) {
                l.loadAttachmentCallback(null, accountId, messageId, attachmentId, 100);
            }
        }

        @Override
        public void loadAttachmentFailed(long accountId, long messageId, long attachmentId,
                MessagingException me, boolean background) {
            for (Result l : getListeners()) {
                l.loadAttachmentCallback(me, accountId, messageId, attachmentId, 0);
            }
        }

        @Override
        public void sendPendingMessagesStarted(long accountId, long messageId) {
            for (Result l : getListeners()) {
                l.sendMailCallback(null, accountId, messageId, 0);
            }
        }

        @Override
        public void sendPendingMessagesCompleted(long accountId) {
            for (Result l : getListeners()) {
                l.sendMailCallback(null, accountId, -1, 100);
            }
        }

        @Override
        public void sendPendingMessagesFailed(long accountId, long messageId, Exception reason) {
            MessagingException me = reason instanceof MessagingException ? (MessagingException) reason
                    : new MessagingException(reason.toString(), reason);
            for (Result l : getListeners()) {
                l.sendMailCallback(me, accountId, messageId, 0);
            }
        }
    }
}
