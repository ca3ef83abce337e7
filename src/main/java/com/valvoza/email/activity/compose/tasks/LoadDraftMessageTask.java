/*
 * Loads a stored draft by message id in the background and hands it to listener methods that this
 * abstract class declares but leaves to subclasses. The background step packs the message, body,
 * account and attachments into one array. onSuccess then unpacks that array and calls either
 * onMessageLoaded or onLoadFailed.
 */
package com.valvoza.email.activity.compose.tasks;

import android.content.Context;
import android.util.Log;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.utility.AttachmentUtilities;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class LoadDraftMessageTask extends EmailAsyncTask<Long, Void, Object[]> implements ILoadDraftMessageTaskListner{
    private Context mAppContext;

    public LoadDraftMessageTask(EmailAsyncTask.Tracker tracker, Context appContext) {
        super(tracker);
        mAppContext = appContext;
    }

    @Override
    protected Object[] doInBackground(Long... messageId) {
        // Only the first id is read and any extra ids are ignored. A missing message returns null,
        // which onSuccess turns into onLoadFailed.
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mAppContext, messageId[0]);
        if (message == null) {
            return null;
        }
        long accountId = message.mAccountKey;
        // The account is loaded only so that onSuccess can reject a draft whose account no longer
        // exists; it is never passed to the listener.
        Account account = Account.restoreAccountWithId(mAppContext, accountId);
        EmailContent.Body body;
        EmailContent.Attachment[] attachmnets;
        try {
            body = EmailContent.Body.restoreBodyWithMessageId(mAppContext, message.mId);
            attachmnets = EmailContent.Attachment.restoreAttachmentsWithMessageId(mAppContext, message.mId);
            AttachmentUtilities.updateAttachmentsForwardDownloadFlagsOnMessage(mAppContext,
                    new ArrayList<EmailContent.Attachment>(Arrays.asList(attachmnets)), message.mAccountKey);
        } catch (RuntimeException re) {
            // The body or an attachment could not be restored, bail out
            Log.d("Email", "Exception while loading message body: " + re);
            return null;
        }

        // The index order (0 message, 1 body, 2 account, 3 attachments) must match the casts in
        // onSuccess.
        return new Object[] { message, body, account, attachmnets };
    }

    @Override
    protected void onSuccess(Object[] results) {
        if (results == null) {
            onLoadFailed();
            return;
        }
        EmailContent.Message message = (EmailContent.Message) results[0];
        EmailContent.Body body = (EmailContent.Body) results[1];
        Account account = (Account) results[2];
        EmailContent.Attachment[] attachmnets = (EmailContent.Attachment[]) results[3];

        if (message == null || body == null || account == null) {
            onLoadFailed();
        } else {
            onMessageLoaded(message, body, attachmnets);
        }
    }



}
