package com.valvoza.emailcommon.mail;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.valvoza.emailcommon.provider.EmailContent;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Counts the failed attempts to send each outbox message. After MAX_SEND_ATTEMPTS failures the
 * message is marked send-failed (syncServerId 1), so the outbox no longer tries it until the
 * user asks to resend.
 */
public class SendMessageRetryManager {
    private static final Logger LOG = Logger.getLogger(SendMessageRetryManager.class);

    public static final int MAX_SEND_ATTEMPTS = 3;

    /** The value MessagingController.SEND_FAILED leaves out of sending */
    private static final int SEND_FAILED = 1;

    private static final HashMap<Long, Integer> sFailures = new HashMap<Long, Integer>();

    public static void onMessageFailedToSend(Context context, long messageId) {
        if (messageId == -1) {
            return;
        }
        int failures;
        synchronized (sFailures) {
            Integer previous = sFailures.get(messageId);
            failures = previous == null ? 1 : previous + 1;
            if (failures >= MAX_SEND_ATTEMPTS) {
                sFailures.remove(messageId);
            } else {
                sFailures.put(messageId, failures);
            }
        }
        if (failures >= MAX_SEND_ATTEMPTS) {
            LOG.warn("onMessageFailedToSend() - message " + messageId + " failed " + failures
                    + " times, it is not sent again until asked");
            ContentValues cv = new ContentValues();
            cv.put("syncServerId", SEND_FAILED);
            context.getContentResolver().update(
                    ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId), cv, null, null);
        }
    }
}
