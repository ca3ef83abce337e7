package com.valvoza.email;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.valvoza.emailcommon.internet.MimeUtility;
import com.valvoza.emailcommon.internet.Rfc822Output;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.mail.Flag;
import com.valvoza.emailcommon.mail.Message;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.mail.Part;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.EmailContent.Attachment;
import com.valvoza.emailcommon.provider.MessageContacts;
import com.valvoza.emailcommon.utility.AttachmentUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MailDateFormat;

import org.apache.commons.io.IOUtils;

/**
 * Moves messages between the mail classes (as they come from and go to the server) and the
 * provider's rows.
 */
public class LegacyConversions {
    /** Message.mFlags bit of a message answered on the server */
    private static final int FLAG_REPLIED_TO = 0x40000;
    /** Message.mFlagLoaded of a message deleted here but kept on the server */
    private static final int FLAG_LOADED_DELETED = 3;

    private static String getFirstHeader(Part part, String name) throws MessagingException {
        String[] values = part.getHeader(name);
        return values == null ? null : values[0];
    }

    /**
     * Copies the envelope and flags of the remote message into the local one (and its
     * contacts row, when given), under the account and mailbox.
     */
    public static boolean updateMessageFields(EmailContent.Message localMessage, MessageContacts contacts,
            Message message, long accountId, long mailboxId) throws MessagingException {
        Address[] from = message.getFrom();
        Address[] to = Address.unpack(getFirstHeader(message, "To"));
        Address[] cc = Address.unpack(getFirstHeader(message, "Cc"));
        Address[] bcc = Address.unpack(getFirstHeader(message, "Bcc"));
        Address[] replyTo = Address.unpack(getFirstHeader(message, "Reply-To"));
        String subject = message.getSubject();
        Date sentDate = null;
        String dateHeader = getFirstHeader(message, "Date");
        if (dateHeader != null) {
            try {
                sentDate = new MailDateFormat().parse(dateHeader);
            } catch (ParseException e) {
                sentDate = null;
            }
        }
        Date internalDate = message.getInternalDate();

        if (from.length > 0) {
            localMessage.mDisplayName = from[0].toFriendly();
        }
        if (sentDate != null) {
            localMessage.mTimeStamp = sentDate.getTime();
        } else if (internalDate != null) {
            localMessage.mTimeStamp = internalDate.getTime();
        }
        if (subject != null) {
            localMessage.mSubject = subject;
        }
        localMessage.mFlagRead = message.isSet(Flag.SEEN);
        if (message.isSet(Flag.ANSWERED)) {
            localMessage.mFlags |= FLAG_REPLIED_TO;
        }
        localMessage.mFlagFavorite = message.isSet(Flag.FLAGGED);
        localMessage.mServerId = message.getUid();
        if (internalDate != null) {
            localMessage.mServerTimeStamp = internalDate.getTime();
        }
        String messageId = message.getMessageId();
        if (messageId != null) {
            localMessage.mMessageId = messageId;
        }
        localMessage.mMailboxKey = mailboxId;
        localMessage.mAccountKey = accountId;
        if (from.length > 0) {
            localMessage.mFrom = Address.pack(from);
        }
        localMessage.mTo = Address.pack(to);
        localMessage.mCc = Address.pack(cc);
        localMessage.mBcc = Address.pack(bcc);
        localMessage.mReplyTo = Address.pack(replyTo);
        String inReplyTo = getFirstHeader(message, "In-Reply-To");
        if (inReplyTo != null) {
            localMessage.mInReplyTo = inReplyTo;
        }
        String references = getFirstHeader(message, "References");
        if (references != null) {
            localMessage.mReferences = javax.mail.internet.MimeUtility.unfold(references);
        }
        if (contacts != null) {
            contacts.mFromContacts = localMessage.mFrom;
            contacts.mToContacts = localMessage.mTo;
            contacts.mCcContacts = localMessage.mCc;
            contacts.mBccContacts = localMessage.mBcc;
        }
        return true;
    }

    /**
     * Adds an attachment row for each attachment part not yet in the provider, and saves the
     * content of those that were downloaded.
     */
    public static void updateAttachments(Context context, EmailContent.Message localMessage,
            ArrayList<Part> attachments) throws MessagingException, IOException {
        localMessage.mAttachments = null;
        for (Part attachmentPart : attachments) {
            addOneAttachment(context, localMessage, attachmentPart);
        }
    }

    private static void addOneAttachment(Context context, EmailContent.Message localMessage, Part part)
            throws MessagingException, IOException {
        Attachment localAttachment = new Attachment();
        String name = MimeUtility.getHeaderParameter(part.getContentType(), "name");
        if (name == null) {
            name = MimeUtility.getHeaderParameter(part.getDisposition(), "filename");
        }
        long size = part.getSize();
        String sizeParameter = MimeUtility.getHeaderParameter(part.getDisposition(), "size");
        if (size <= 0 && sizeParameter != null) {
            try {
                size = Long.parseLong(sizeParameter);
            } catch (NumberFormatException e) {
                size = 0;
            }
        }
        String contentId = part.getContentId();
        if (contentId != null) {
            contentId = contentId.trim();
            if (contentId.startsWith("<") && contentId.endsWith(">")) {
                contentId = contentId.substring(1, contentId.length() - 1);
            }
        }
        localAttachment.mFileName = name;
        localAttachment.mMimeType = part.getMimeType();
        localAttachment.mSize = size;
        localAttachment.mContentId = contentId;
        localAttachment.mMessageKey = localMessage.mId;
        localAttachment.mLocation = getFirstHeader(part, "X-Android-Attachment-StoreData");

        // The same attachment of the same message is kept once
        Cursor cursor = context.getContentResolver().query(Attachment.CONTENT_URI, Attachment.CONTENT_PROJECTION,
                "messageKey=?", new String[] { Long.toString(localMessage.mId) }, null);
        try {
            while (cursor.moveToNext()) {
                Attachment dbAttachment = EmailContent.getContent(cursor, Attachment.class);
                if (TextUtils.equals(dbAttachment.mFileName, localAttachment.mFileName)
                        && TextUtils.equals(dbAttachment.mMimeType, localAttachment.mMimeType)
                        && TextUtils.equals(dbAttachment.mContentId, localAttachment.mContentId)
                        && TextUtils.equals(dbAttachment.mLocation, localAttachment.mLocation)) {
                    localAttachment = dbAttachment;
                    break;
                }
            }
        } finally {
            cursor.close();
        }
        if (!localAttachment.isSaved()) {
            localAttachment.save(context);
        }
        saveAttachmentBody(context, part, localAttachment, localMessage.mAccountKey);

        if (localMessage.mAttachments == null) {
            localMessage.mAttachments = new ArrayList<Attachment>();
        }
        localMessage.mAttachments.add(localAttachment);
        localMessage.mFlagAttachment = true;
    }

    /**
     * Writes the downloaded content of the part into the attachment's file, and points the
     * attachment row at it. A part not downloaded is left alone.
     */
    public static void saveAttachmentBody(Context context, Part part, Attachment localAttachment,
            long accountId) throws MessagingException, IOException {
        if (part.getBody() == null) {
            return;
        }
        File saveAs = AttachmentUtilities.getAttachmentFilename(context, accountId, localAttachment.mId);
        saveAs.getParentFile().mkdirs();
        InputStream in = part.getBody().getInputStream();
        OutputStream out = null;
        long copySize;
        try {
            out = new FileOutputStream(saveAs);
            copySize = IOUtils.copyLarge(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            if (out != null) {
                out.close();
            }
        }
        localAttachment.mSize = copySize;
        localAttachment.mContentUri = Uri.fromFile(saveAs).toString();
        ContentValues cv = new ContentValues();
        cv.put("size", copySize);
        cv.put("contentUri", localAttachment.mContentUri);
        localAttachment.update(context, cv);
    }

    /**
     * The local message as a mail message, as it is uploaded: its RFC 822 form, uid, flags
     * and internal date.
     */
    public static Message makeMessage(Context context, EmailContent.Message localMessage)
            throws MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Rfc822Output.buildMimeMessage(context, Session.getInstance(new Properties()), localMessage, false)
                    .writeTo(out);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException("Unable to write message " + localMessage.mId, e);
        }
        Message message = MimeUtility.parseMessage(new ByteArrayInputStream(out.toByteArray()));
        message.setUid(localMessage.mServerId);
        message.setFlagLocally(Flag.DELETED, localMessage.mFlagLoaded == FLAG_LOADED_DELETED);
        message.setFlagLocally(Flag.SEEN, localMessage.mFlagRead);
        message.setFlagLocally(Flag.FLAGGED, localMessage.mFlagFavorite);
        message.setInternalDate(new Date(localMessage.mServerTimeStamp));
        return message;
    }
}
