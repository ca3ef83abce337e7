/*
 * Collects, for one conversation, the image attachments that are neither on the device nor queued
 * for download, grouped per message, and hands them to a callback. doInBackground takes the
 * conversation id and the account id and looks up the conversation's message ids. It restores each
 * message's attachments and keeps those that shouldAddAttachmnetToList accepts. Messages left with
 * no kept attachments are dropped from the result.
 */
package com.valvoza.email.activity.tasks;

import android.content.Context;

import com.valvoza.email.activity.MessageAttachmentsInfo;
import com.valvoza.email.service.AttachmentDownloadService;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.SelectionParmas;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class CheckConversationAttachmentsEmaiAsyncTask extends EmailAsyncTask<Long, Integer, ArrayList<MessageAttachmentsInfo>> {
    
    /**
     * Matched as a substring of the MIME type, so "image/png" and "image/jpeg" both pass.
     */
    private static final String ATTACHMENT_IMAGE_MIMETYPE = "image";
    private ArrayList<MessageAttachmentsInfo> mMessageAttachmentsList = new ArrayList<MessageAttachmentsInfo>();
    private Context mContext;
    private long mConversationId;
    private ILoadConversationAttachmentsCallback mCallback;
    /**
     * When false, only attachments with a content id (inline images) are kept.
     */
    private boolean mDisplayAttachedImages;

    
    public interface ILoadConversationAttachmentsCallback {
        public void onComplete(List<MessageAttachmentsInfo>  attachmentInfo);
    }
    
    public CheckConversationAttachmentsEmaiAsyncTask(EmailAsyncTask.Tracker tracker, ILoadConversationAttachmentsCallback callback, Context context, boolean downloadAttachedImages) {
        super(tracker);
        mCallback = callback;
        mContext = context;
        mDisplayAttachedImages = downloadAttachedImages;
    }
    

    @Override
    protected ArrayList<MessageAttachmentsInfo> doInBackground(Long... params) {
        // params must hold the conversation id followed by the account id. Passing fewer than two
        // values throws ArrayIndexOutOfBoundsException, and a null value throws when it is
        // unboxed.
        mConversationId = params[0];
        long  accountId = params[1];
        SelectionParmas sp = new SelectionParmas(accountId, -1L, new long[]{mConversationId});
        long[] messagesIds = EmailContent.Message.getMessagesIdInConversation(mContext, sp);
        // A failed lookup returns the empty list, so the callback still fires with no entries.
        if (messagesIds == null){
            return mMessageAttachmentsList;
        }
        for (long id : messagesIds) {
            EmailContent.Attachment[] attachments = EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, id);
            MessageAttachmentsInfo messageAttachmentsInfo = new MessageAttachmentsInfo(mConversationId, id);
            for(EmailContent.Attachment attachmentToCheck: attachments){
                if (shouldAddAttachmnetToList(attachmentToCheck)){
                    messageAttachmentsInfo.addAttachment(attachmentToCheck);
                }
            }
            // Messages whose attachments were all filtered out add nothing to the result.
            if(messageAttachmentsInfo.hasAttachmentsInAtomicMessage()){
                mMessageAttachmentsList.add(messageAttachmentsInfo);
            }
        }
        return mMessageAttachmentsList;
    }
    
    /**
     * Each rule can only veto, and all rules are checked. For example, an "image/png" attachment
     * that is not downloaded and not queued passes when it has a content id, and passes without
     * one only if mDisplayAttachedImages is true. A null MIME type does not veto on its own.
     */
    private boolean shouldAddAttachmnetToList(EmailContent.Attachment attachmentToCheck){
        boolean shouldAddAttachmentToList = true;
        // if exists
        if (Utility.attachmentExists(mContext, attachmentToCheck)){
            shouldAddAttachmentToList = false;
        }
        // if in the queue
        if (AttachmentDownloadService.isAttachmentQueued(attachmentToCheck.mId)){
            shouldAddAttachmentToList = false;
        }
        // if  not image
        String mimeType = attachmentToCheck.mMimeType;
        if (mimeType != null && !mimeType.contains(ATTACHMENT_IMAGE_MIMETYPE)) {
            shouldAddAttachmentToList = false;
        }
        
        // if attached (not in-line) image while attached images are not displayed - do not show
        if (!mDisplayAttachedImages && attachmentToCheck.mContentId == null){
            shouldAddAttachmentToList = false;
        }
        
        return shouldAddAttachmentToList;
    }

    @Override
    protected void onSuccess(ArrayList<MessageAttachmentsInfo> result) {
        // The callback receives the same list object that doInBackground filled.
        mCallback.onComplete(result);
    }
    
}
