package com.valvoza.email.activity;

import com.valvoza.emailcommon.provider.EmailContent;

import java.util.ArrayList;

/**
 * The attachments of one message of a conversation that are to be loaded together.
 */
public class MessageAttachmentsInfo {

    private final long mMessageId;
    private final ArrayList<Long> mAttachmentIds = new ArrayList<Long>();

    public MessageAttachmentsInfo(long conversationId, long messageId) {
        mMessageId = messageId;
    }

    public void addAttachment(EmailContent.Attachment attachment) {
        mAttachmentIds.add(attachment.mId);
    }

    public boolean hasAttachmentsInAtomicMessage() {
        return !mAttachmentIds.isEmpty();
    }

    public long getMessageId() {
        return mMessageId;
    }

    public ArrayList<Long> getAttachmentsList() {
        return mAttachmentIds;
    }
}
