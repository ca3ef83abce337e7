package com.valvoza.email.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valvoza.email.Controller;
import com.valvoza.email.MessagingController;
import com.valvoza.email.MessagingListener;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.EmailContent;

import java.util.LinkedHashSet;

import org.apache.log4j.Logger;

/**
 * The attachment download queue. Attachments are downloaded one at a time, in the order queued;
 * an attachment counts as queued from queueAttachment until its download finished or failed.
 * Waiting attachments can be cancelled, the one being downloaded cannot.
 */
public class AttachmentDownloadService extends Service {
    private static Logger LOG = Logger.getLogger(AttachmentDownloadService.class);

    /** Attachment ids, the one being downloaded first. */
    private static final LinkedHashSet<Long> sQueue = new LinkedHashSet<Long>();
    /** The attachment being downloaded, or -1. */
    private static long sDownloadingId = -1;

    private MessagingController mMessagingController;

    private final MessagingListener mListener = new MessagingListener() {
        @Override
        public void loadAttachmentFinished(long accountId, long messageId, long attachmentId) {
            onDownloadEnded(attachmentId);
        }

        @Override
        public void loadAttachmentFailed(long accountId, long messageId, long attachmentId,
                MessagingException me, boolean background) {
            onDownloadEnded(attachmentId);
        }
    };

    public static boolean isAttachmentQueued(long attachmentId) {
        synchronized (sQueue) {
            return sQueue.contains(attachmentId);
        }
    }

    public static int getQueueSize() {
        synchronized (sQueue) {
            return sQueue.size();
        }
    }

    /**
     * @return true if the attachment was waiting and is now out of the queue.
     */
    public static boolean cancelQueuedAttachment(long attachmentId) {
        synchronized (sQueue) {
            if (attachmentId == sDownloadingId) {
                return false;
            }
            return sQueue.remove(attachmentId);
        }
    }

    /**
     * Queues the attachment for download and starts the service.
     */
    public static void queueAttachment(Context context, long attachmentId) {
        synchronized (sQueue) {
            sQueue.add(attachmentId);
        }
        context.startService(new Intent(context, AttachmentDownloadService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMessagingController = MessagingController.getInstance(this, Controller.getInstance(this));
        mMessagingController.addListener(mListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        downloadNext();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mMessagingController.removeListener(mListener);
        super.onDestroy();
    }

    private void onDownloadEnded(long attachmentId) {
        synchronized (sQueue) {
            if (attachmentId != sDownloadingId) {
                return;
            }
            sQueue.remove(attachmentId);
            sDownloadingId = -1;
        }
        downloadNext();
    }

    /**
     * Starts the first waiting download unless one is running; stops the service when the queue
     * is empty.
     */
    private void downloadNext() {
        final long attachmentId;
        synchronized (sQueue) {
            if (sDownloadingId != -1) {
                return;
            }
            if (sQueue.isEmpty()) {
                stopSelf();
                return;
            }
            attachmentId = sQueue.iterator().next();
            sDownloadingId = attachmentId;
        }
        final EmailContent.Attachment attachment =
                EmailContent.Attachment.restoreAttachmentWithId(this, attachmentId);
        final EmailContent.Message message = attachment == null ? null
                : EmailContent.Message.restoreMessageWithId(this, attachment.mMessageKey);
        if (message == null) {
            LOG.warn("downloadNext() - attachment or message gone: " + attachmentId);
            onDownloadEnded(attachmentId);
            return;
        }
        LOG.info("downloadNext() - download attachment " + attachmentId);
        mMessagingController.loadAttachment(message.mAccountKey, message.mId, message.mMailboxKey,
                attachmentId, mListener, true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
