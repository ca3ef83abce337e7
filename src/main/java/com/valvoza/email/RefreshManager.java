package com.valvoza.email;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Starts the refreshes the UI asks for (a mailbox's message list, the outbox) unless one
 * already runs, and keeps each mailbox's refresh status from the Controller's results.
 */
public class RefreshManager implements MailboxRefreshStatusController.IMailboxRefreshStatusChangeCallback {
    private static final Logger LOG = Logger.getLogger(RefreshManager.class);

    /** Account.mSyncInterval of an account that is never checked automatically */
    private static final int CHECK_INTERVAL_NEVER = -1;

    public enum SyncState {
        SYNC_ACTIVE, MASTER_SYNC_DISABLED, ACCOUNT_SYNC_DISABLED, ACCOUNT_SYNC_INTERVAL_NEVER,
        ACCOUNT_NOT_EXIST, SYNC_BLOCKED
    }

    private static RefreshManager sInstance;

    private final Context mContext;
    private final Controller mController;
    private final MailboxRefreshStatusController mStatusController;

    private final Controller.Result mControllerResult = new Controller.Result() {
        @Override
        public void updateMailboxCallback(MessagingException result, long accountId, long mailboxId,
                int progress, int numNewMessages, ArrayList<Long> addedMessages) {
            mStatusController.onSyncStatusUpdated(result, accountId, mailboxId, progress);
        }
    };

    protected RefreshManager(Context context, Controller controller, Clock clock) {
        mContext = context.getApplicationContext();
        mController = controller;
        mStatusController = new MailboxRefreshStatusController(clock, this, mContext);
        mController.addResultCallback(mControllerResult);
    }

    public static synchronized RefreshManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RefreshManager(context, Controller.getInstance(context), Clock.INSTANCE);
        }
        return sInstance;
    }

    /**
     * No screen here listens for status changes; the status is read from the controller.
     */
    @Override
    public void notifyOnRefreshStatusChanged() {
    }

    public MailboxRefreshStatusController getStatusController() {
        return mStatusController;
    }

    /**
     * Sends the account's outbox.
     */
    public boolean sendPendingMessages(long accountId) {
        LOG.info("sendPendingMessages() - account " + accountId);
        mController.sendPendingMessages(accountId);
        return true;
    }

    /**
     * Refreshes the mailbox at the UI's request, unless it is refreshing already. For the
     * outbox this sends its messages again, the ones that failed too.
     *
     * @return true when a refresh was started
     */
    public boolean refreshMessageListUiDriven(final long accountId, final long mailboxId, boolean userRequest) {
        if (!mStatusController.setRefreshRequestedIfAllowed(accountId, mailboxId, true, userRequest)) {
            return false;
        }
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                if (Mailbox.getMailboxType(mContext, mailboxId) == Mailbox.TYPE_OUTBOX) {
                    ContentValues cv = new ContentValues();
                    cv.putNull("syncServerId");
                    mContext.getContentResolver().update(EmailContent.Message.CONTENT_URI, cv,
                            "mailboxKey=? and syncServerId=?",
                            new String[] { Long.toString(mailboxId), Integer.toString(MessagingController.SEND_FAILED) });
                    mStatusController.onSyncStatusUpdated(null, accountId, mailboxId, 100);
                    sendPendingMessages(accountId);
                } else {
                    mController.updateMailbox(accountId, mailboxId);
                }
            }
        });
        return true;
    }

    /**
     * Whether the account's mail is checked automatically, or why not.
     */
    public SyncState canPerformAutoSync(long accountId) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            return SyncState.ACCOUNT_NOT_EXIST;
        }
        if (RemoteBlockingHelper.isSyncBlockedForAccountId(mContext, accountId)) {
            return SyncState.SYNC_BLOCKED;
        }
        if (!ContentResolver.getMasterSyncAutomatically()) {
            return SyncState.MASTER_SYNC_DISABLED;
        }
        android.accounts.Account acct = new android.accounts.Account(account.mEmailAddress,
                account.isEasAccount(mContext) ? "com.valvoza.exchange" : "com.valvoza.email");
        if (!ContentResolver.getSyncAutomatically(acct, EmailContent.AUTHORITY)) {
            return SyncState.ACCOUNT_SYNC_DISABLED;
        }
        if (account.mSyncInterval == CHECK_INTERVAL_NEVER) {
            return SyncState.ACCOUNT_SYNC_INTERVAL_NEVER;
        }
        return SyncState.SYNC_ACTIVE;
    }
}
