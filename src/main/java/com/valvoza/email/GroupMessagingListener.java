package com.valvoza.email;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.valvoza.emailcommon.mail.Message;
import com.valvoza.emailcommon.mail.MessagingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each callback on to all the listeners added to it.
 */
public class GroupMessagingListener extends MessagingListener {
    /**
     * A concurrent map, so a listener may be added or removed while a callback runs.
     */
    private final ConcurrentHashMap<MessagingListener, Object> mListenersMap =
        new ConcurrentHashMap<MessagingListener, Object>();
    private final Set<MessagingListener> mListeners = mListenersMap.keySet();

    public synchronized void addListener(MessagingListener listener) {
        mListenersMap.put(listener, this);
    }

    public synchronized void removeListener(MessagingListener listener) {
        mListenersMap.remove(listener);
    }

    public synchronized boolean isActiveListener(MessagingListener listener) {
        return mListenersMap.containsKey(listener);
    }

    @Override
    public void listFoldersStarted(long accountId) {
        for (MessagingListener l : mListeners) {
            l.listFoldersStarted(accountId);
        }
    }

    @Override
    public void listFoldersFailed(long accountId, String message) {
        for (MessagingListener l : mListeners) {
            l.listFoldersFailed(accountId, message);
        }
    }

    @Override
    public void listFoldersFinished(long accountId) {
        for (MessagingListener l : mListeners) {
            l.listFoldersFinished(accountId);
        }
    }

    @Override
    public void synchronizeMailboxStarted(long accountId, long mailboxId) {
        for (MessagingListener l : mListeners) {
            l.synchronizeMailboxStarted(accountId, mailboxId);
        }
    }

    @Override
    public void synchronizeMailboxFinished(long accountId, long mailboxId, int totalMessagesInMailbox, int numNewMessages, ArrayList<Long> addedMessages) {
        for (MessagingListener l : mListeners) {
            l.synchronizeMailboxFinished(accountId, mailboxId, totalMessagesInMailbox, numNewMessages, addedMessages);
        }
    }

    @Override
    public void synchronizeMailboxFailed(long accountId, long mailboxId, Exception e) {
        for (MessagingListener l : mListeners) {
            l.synchronizeMailboxFailed(accountId, mailboxId, e);
        }
    }

    @Override
    public void loadMessageForViewStarted(long messageId) {
        for (MessagingListener l : mListeners) {
            l.loadMessageForViewStarted(messageId);
        }
    }

    @Override
    public void loadMessageForViewFinished(long messageId) {
        for (MessagingListener l : mListeners) {
            l.loadMessageForViewFinished(messageId);
        }
    }

    @Override
    public void loadMessageForViewFailed(long messageId, String message) {
        for (MessagingListener l : mListeners) {
            l.loadMessageForViewFailed(messageId, message);
        }
    }

    @Override
    public void checkMailStarted(Context context, long accountId, long tag) {
        for (MessagingListener l : mListeners) {
            l.checkMailStarted(context, accountId, tag);
        }
    }

    @Override
    public void checkMailFinished(Context context, long accountId, long mailboxId, long tag) {
        for (MessagingListener l : mListeners) {
            l.checkMailFinished(context, accountId, mailboxId, tag);
        }
    }

    @Override
    public void sendPendingMessagesStarted(long accountId, long messageId) {
        for (MessagingListener l : mListeners) {
            l.sendPendingMessagesStarted(accountId, messageId);
        }
    }

    @Override
    public void sendPendingMessagesCompleted(long accountId) {
        for (MessagingListener l : mListeners) {
            l.sendPendingMessagesCompleted(accountId);
        }
    }

    @Override
    public void sendPendingMessagesFailed(long accountId, long messageId, Exception reason) {
        for (MessagingListener l : mListeners) {
            l.sendPendingMessagesFailed(accountId, messageId, reason);
        }
    }

    @Override
    public void loadAttachmentStarted(long accountId, long messageId, long attachmentId, boolean requiresDownload) {
        for (MessagingListener l : mListeners) {
            l.loadAttachmentStarted(accountId, messageId, attachmentId, requiresDownload);
        }
    }

    @Override
    public void loadAttachmentFinished(long accountId, long messageId, long attachmentId) {
        for (MessagingListener l : mListeners) {
            l.loadAttachmentFinished(accountId, messageId, attachmentId);
        }
    }

    @Override
    public void loadAttachmentFailed(long accountId, long messageId, long attachmentId, MessagingException me, boolean background) {
        for (MessagingListener l : mListeners) {
            l.loadAttachmentFailed(accountId, messageId, attachmentId, me, background);
        }
    }

    @Override
    public void controllerCommandCompleted(boolean moreCommandsToRun) {
        for (MessagingListener l : mListeners) {
            l.controllerCommandCompleted(moreCommandsToRun);
        }
    }

    @Override
    public void getRangeOfMessagesIdFinished(long accountId, long mailboxId, List<String> ids, Bundle bundle) {
        for (MessagingListener l : mListeners) {
            l.getRangeOfMessagesIdFinished(accountId, mailboxId, ids, bundle);
        }
    }

    @Override
    public void getRangeOfMessagesIdFailed(long accountId, long mailboxId, Bundle bundle) {
        for (MessagingListener l : mListeners) {
            l.getRangeOfMessagesIdFailed(accountId, mailboxId, bundle);
        }
    }

    @Override
    public void downloadPendingHeadersFinished(long accountId, long mailboxId, Collection<Message> messages, Bundle bundle) {
        for (MessagingListener l : mListeners) {
            l.downloadPendingHeadersFinished(accountId, mailboxId, messages, bundle);
        }
    }

    @Override
    public void downloadPendingHeadersFailed(long accountId, long mailboxId, Bundle bundle) {
        for (MessagingListener l : mListeners) {
            l.downloadPendingHeadersFailed(accountId, mailboxId, bundle);
        }
    }

    @Override
    public void fullyDownloadPendingEmailsFinished(long accountId, long mailboxId, Collection<Pair<String, String>> emails, Bundle bundle) {
        for (MessagingListener l : mListeners) {
            l.fullyDownloadPendingEmailsFinished(accountId, mailboxId, emails, bundle);
        }
    }

    @Override
    public void fullyDownloadPendingEmailsFailed(long accountId, long mailboxId, Bundle bundle) {
        for (MessagingListener l : mListeners) {
            l.fullyDownloadPendingEmailsFailed(accountId, mailboxId, bundle);
        }
    }
}
