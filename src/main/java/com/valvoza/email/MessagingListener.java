package com.valvoza.email;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.valvoza.emailcommon.mail.Message;
import com.valvoza.emailcommon.mail.MessagingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Told of the progress and results of MessagingController's commands. Every method does
 * nothing here; a listener overrides those it wants.
 */
public class MessagingListener {
    public MessagingListener() {
    }

    public void listFoldersStarted(long accountId) {
    }

    public void listFoldersFailed(long accountId, String message) {
    }

    public void listFoldersFinished(long accountId) {
    }

    public void synchronizeMailboxStarted(long accountId, long mailboxId) {
    }

    /**
     * @param addedMessages the ids of the new unread messages; null when nothing was synced
     */
    public void synchronizeMailboxFinished(long accountId, long mailboxId, int totalMessagesInMailbox,
            int numNewMessages, ArrayList<Long> addedMessages) {
    }

    public void synchronizeMailboxFailed(long accountId, long mailboxId, Exception e) {
    }

    public void loadMessageForViewStarted(long messageId) {
    }

    public void loadMessageForViewFinished(long messageId) {
    }

    public void loadMessageForViewFailed(long messageId, String message) {
    }

    public void checkMailStarted(Context context, long accountId, long tag) {
    }

    public void checkMailFinished(Context context, long accountId, long mailboxId, long tag) {
    }

    public void sendPendingMessagesStarted(long accountId, long messageId) {
    }

    public void sendPendingMessagesCompleted(long accountId) {
    }

    public void sendPendingMessagesFailed(long accountId, long messageId, Exception reason) {
    }

    public void loadAttachmentStarted(long accountId, long messageId, long attachmentId,
            boolean requiresDownload) {
    }

    public void loadAttachmentFinished(long accountId, long messageId, long attachmentId) {
    }

    public void loadAttachmentFailed(long accountId, long messageId, long attachmentId,
            MessagingException me, boolean background) {
    }

    /**
     * Called after each command of the controller's queue.
     */
    public void controllerCommandCompleted(boolean moreCommandsToRun) {
    }

    public void getRangeOfMessagesIdFinished(long accountId, long mailboxId, List<String> ids, Bundle bundle) {
    }

    public void getRangeOfMessagesIdFailed(long accountId, long mailboxId, Bundle bundle) {
    }

    public void downloadPendingHeadersFinished(long accountId, long mailboxId, Collection<Message> messages,
            Bundle bundle) {
    }

    public void downloadPendingHeadersFailed(long accountId, long mailboxId, Bundle bundle) {
    }

    public void fullyDownloadPendingEmailsFinished(long accountId, long mailboxId,
            Collection<Pair<String, String>> emails, Bundle bundle) {
    }

    public void fullyDownloadPendingEmailsFailed(long accountId, long mailboxId, Bundle bundle) {
    }
}
