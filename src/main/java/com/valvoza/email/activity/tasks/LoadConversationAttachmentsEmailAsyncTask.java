/*
 * Loads, on a background thread, every attachment listed for each message of a conversation
 * through the Controller, then hands each collected inline URL image to the shared
 * URLImageDownloadManager. The constructor only stores its inputs, and all work happens in
 * doInBackground: message attachments first, URL images second. Nothing is passed back to the UI
 * thread, since the result type is Void.
 */
package com.valvoza.email.activity.tasks;

import android.content.Context;

import com.valvoza.email.Controller;
import com.valvoza.email.activity.MessageAttachmentsInfo;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.ui.text.html.URLImageDownloadManager;
import com.valvoza.ui.text.html.UrlImageInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Async task for loading the attachments and URL images of a conversation
 */
public class LoadConversationAttachmentsEmailAsyncTask extends EmailAsyncTask<Void, Void, Void> {

    private static Logger LOG = Logger.getLogger(LoadConversationAttachmentsEmailAsyncTask.class);

    /**
     * Per-message attachment ids. It is iterated without a null check, so callers must pass a
     * list, even an empty one.
     */
    List<MessageAttachmentsInfo> mMessagesAttachmentsInfoList;
    private Context mContext;
    private long mAccountId;
    /**
     * URL images to fetch after the attachments. Null or empty skips that step.
     */
    private HashSet<UrlImageInfo> mUrlImagesAttachmensList;

    public LoadConversationAttachmentsEmailAsyncTask(Tracker tracker, Context context , long accountId, 
            List<MessageAttachmentsInfo> listOfAttachments, HashSet<UrlImageInfo> urlImagesAttachmensList) {
        super(tracker);
        mMessagesAttachmentsInfoList = listOfAttachments;
        mContext = context;
        mAccountId = accountId;
        mUrlImagesAttachmensList = urlImagesAttachmensList;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // loading all attachments of every message
        for (MessageAttachmentsInfo currentInfo: mMessagesAttachmentsInfoList) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(" doInBackground() - currentInfo." + currentInfo.getMessageId());
            }
            ArrayList<Long> messageAttachments = currentInfo.getAttachmentsList();
            for (Long attachmentId: messageAttachments) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("doInBackground() - now loading attachment "
                            + attachmentId + " in message " + currentInfo.getMessageId());
                }
                // One request per attachment, issued one after another in list order. The account
                // id is the same for every message of the conversation.
                Controller.getInstance(mContext).loadAttachment(
                        attachmentId, currentInfo.getMessageId(), mAccountId);
            }
        }
        
        // Reached only after all attachment requests have been issued, so a missing image set
        // never skips attachments.
        if (mUrlImagesAttachmensList == null || (mUrlImagesAttachmensList.size() == 0)) {
            return null;
        }
        URLImageDownloadManager urlImageDownloadManager = URLImageDownloadManager.getInstance(mContext);
        // HashSet iteration has no fixed order, so images are handed over in arbitrary order.
        for (UrlImageInfo urlAttachmentInfo: mUrlImagesAttachmensList) {
            urlImageDownloadManager.loadImageIfNeeded(urlAttachmentInfo);
        }
        return null;
    }
}
