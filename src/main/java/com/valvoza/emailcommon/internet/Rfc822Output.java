package com.valvoza.emailcommon.internet;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.EmailContent.Attachment;
import com.valvoza.emailcommon.provider.EmailContent.Body;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;

/**
 * Builds the RFC 822 form of a message of the provider, as it is sent and uploaded: the text
 * (with the quote of a reply or forward, unless it is left out), the html, and the attachments.
 */
public class Rfc822Output {
    private static final Pattern PATTERN_START_OF_LINE = Pattern.compile("(?m)^");
    private static final Pattern PATTERN_ENDLINE_CRLF = Pattern.compile("\r\n");

    /**
     * The text of the body: the composed text, then, for a reply or forward that keeps its
     * quote, the intro and the quoted text ("&gt;"-prefixed in a reply).
     */
    static String buildBodyText(Body body, int flags, boolean useSmartReply) {
        String text = body.mTextContent == null ? "" : body.mTextContent;
        if (useSmartReply || (flags & 0x20000) != 0) {
            return text;
        }
        boolean isReply = (flags & (1 | 0x200000)) != 0;
        boolean isForward = (flags & 2) != 0;
        String intro = body.mIntroText == null ? "" : body.mIntroText;
        String quotedText = body.mTextReply;
        if (isReply) {
            text += intro;
            if (quotedText != null) {
                quotedText = PATTERN_ENDLINE_CRLF.matcher(quotedText).replaceAll("\n");
                text += PATTERN_START_OF_LINE.matcher(quotedText).replaceAll(">");
            }
        } else if (isForward) {
            text += intro;
            if (quotedText != null) {
                text += quotedText;
            }
        }
        return text;
    }

    /**
     * The html of the body, with the quote in a blockquote; null when the message has no html.
     */
    static String buildBodyHtml(Body body, int flags, boolean useSmartReply) {
        boolean withQuote = !useSmartReply && (flags & 0x20000) == 0 && (flags & (1 | 2 | 0x200000)) != 0
                && body.mHtmlReply != null;
        if (body.mHtmlContent == null && !withQuote) {
            return null;
        }
        String html = body.mHtmlContent != null ? body.mHtmlContent
                : EmailHtmlUtil.escapeCharacterToDisplay(body.mTextContent == null ? "" : body.mTextContent);
        if (withQuote) {
            if (body.mIntroText != null) {
                html += EmailHtmlUtil.escapeCharacterToDisplay(body.mIntroText);
            }
            html += "<blockquote>" + body.mHtmlReply + "</blockquote>";
        }
        return html;
    }

    /**
     * The message of the provider as a javax.mail message, ready to send.
     */
    public static MimeMessage buildMimeMessage(Context context, Session session,
            final EmailContent.Message message, boolean useSmartReply) throws MessagingException {
        try {
            MimeMessage mimeMessage = new MimeMessage(session) {
                @Override
                protected void updateMessageID() throws javax.mail.MessagingException {
                    if (getHeader("Message-ID") == null) {
                        super.updateMessageID();
                    }
                }
            };
            mimeMessage.setSentDate(new Date(message.mTimeStamp));
            mimeMessage.setSubject(message.mSubject == null ? "" : message.mSubject, "UTF-8");
            if (!TextUtils.isEmpty(message.mMessageId)) {
                mimeMessage.setHeader("Message-ID", message.mMessageId);
            }
            InternetAddress[] from = toInternetAddresses(message.mFrom);
            if (from.length > 0) {
                mimeMessage.setFrom(from[0]);
            }
            mimeMessage.setRecipients(RecipientType.TO, toInternetAddresses(message.mTo));
            mimeMessage.setRecipients(RecipientType.CC, toInternetAddresses(message.mCc));
            mimeMessage.setRecipients(RecipientType.BCC, toInternetAddresses(message.mBcc));
            InternetAddress[] replyTo = toInternetAddresses(message.mReplyTo);
            if (replyTo.length > 0) {
                mimeMessage.setReplyTo(replyTo);
            }
            if (!TextUtils.isEmpty(message.mInReplyTo)) {
                mimeMessage.setHeader("In-Reply-To", message.mInReplyTo);
            }
            if (!TextUtils.isEmpty(message.mReferences)) {
                mimeMessage.setHeader("References", message.mReferences);
            }

            Body body = Body.restoreBodyWithMessageId(context, message.mId);
            String text = body == null ? "" : buildBodyText(body, message.mFlags, useSmartReply);
            String html = body == null ? null : buildBodyHtml(body, message.mFlags, useSmartReply);
            Attachment[] attachments = Attachment.restoreAttachmentsWithMessageId(context, message.mId);

            javax.mail.internet.MimeBodyPart textPart = new javax.mail.internet.MimeBodyPart();
            textPart.setText(text, "UTF-8");
            javax.mail.internet.MimeBodyPart content = textPart;
            if (html != null) {
                MimeMultipart alternative = new MimeMultipart("alternative");
                alternative.addBodyPart(textPart);
                javax.mail.internet.MimeBodyPart htmlPart = new javax.mail.internet.MimeBodyPart();
                htmlPart.setText(html, "UTF-8", "html");
                alternative.addBodyPart(htmlPart);
                content = new javax.mail.internet.MimeBodyPart();
                content.setContent(alternative);
            }
            if (attachments.length == 0) {
                if (html == null) {
                    mimeMessage.setText(text, "UTF-8");
                } else {
                    mimeMessage.setContent((MimeMultipart) content.getContent());
                }
            } else {
                MimeMultipart mixed = new MimeMultipart("mixed");
                mixed.addBodyPart(content);
                for (Attachment attachment : attachments) {
                    mixed.addBodyPart(buildAttachmentPart(context, attachment));
                }
                mimeMessage.setContent(mixed);
            }
            mimeMessage.saveChanges();
            return mimeMessage;
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException("Unable to build the message " + message.mId, e);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
    }

    private static javax.mail.internet.MimeBodyPart buildAttachmentPart(Context context,
            Attachment attachment) throws IOException, javax.mail.MessagingException {
        byte[] data = attachment.mContentBytes;
        if (data == null && attachment.mContentUri != null) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(attachment.mContentUri));
            try {
                data = IOUtils.toByteArray(in);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        String mimeType = attachment.mMimeType == null ? "application/octet-stream" : attachment.mMimeType;
        javax.mail.internet.MimeBodyPart part = new javax.mail.internet.MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data == null ? new byte[0] : data, mimeType)));
        if (attachment.mFileName != null) {
            part.setFileName(javax.mail.internet.MimeUtility.encodeText(attachment.mFileName, "UTF-8", null));
        }
        part.setDisposition(attachment.mContentId != null ? "inline" : "attachment");
        if (attachment.mContentId != null) {
            part.setContentID("<" + attachment.mContentId + ">");
        }
        part.setHeader("Content-Transfer-Encoding", "base64");
        return part;
    }

    private static InternetAddress[] toInternetAddresses(String packed) throws UnsupportedEncodingException {
        Address[] addresses = Address.unpack(packed);
        InternetAddress[] result = new InternetAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            result[i] = new InternetAddress(addresses[i].getAddress(), addresses[i].getPersonal(), "UTF-8");
        }
        return result;
    }

    /**
     * After a message is sent, its stored body becomes the body as sent: the quote of a reply
     * or forward is written into the text and html, and with clearReplyParts the separate
     * intro and quote are dropped, so the copy in Sent shows the whole message once.
     */
    public static void updateImapEmailBodyAfterSent(Context context, long messageId,
            boolean useSmartReply, boolean clearReplyParts) {
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, messageId);
        Body body = Body.restoreBodyWithMessageId(context, messageId);
        if (message == null || body == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("textContent", buildBodyText(body, message.mFlags, useSmartReply));
        cv.put("htmlContent", buildBodyHtml(body, message.mFlags, useSmartReply));
        if (clearReplyParts) {
            cv.putNull("introText");
            cv.putNull("textReply");
            cv.putNull("htmlReply");
        }
        Body.updateBodyWithMessageId(context, messageId, cv);
    }
}
