package com.valvoza.emailcommon.mail;

import com.valvoza.emailcommon.internet.MimeBodyPart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;

import javax.mail.internet.InternetHeaders;

/**
 * A message of a folder: its uid, flags, internal date and size on the server, and whatever of
 * its headers and body has been fetched.
 */
public class Message implements Part {
    public static final Message[] EMPTY_ARRAY = new Message[0];

    protected String mUid;
    protected Date mInternalDate;
    protected int mSize;
    private final HashSet<Flag> mFlags = new HashSet<Flag>();
    private final InternetHeaders mHeaders = new InternetHeaders();
    private Body mBody;

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public Date getInternalDate() {
        return mInternalDate;
    }

    public void setInternalDate(Date internalDate) {
        mInternalDate = internalDate;
    }

    public Address[] getFrom() throws MessagingException {
        return Address.unpack(getFirstHeader("From"));
    }

    public String getSubject() throws MessagingException {
        return MimeBodyPart.decode(getFirstHeader("Subject"));
    }

    public String getMessageId() {
        return getFirstHeader("Message-ID");
    }

    public void setMessageId(String messageId) {
        mHeaders.setHeader("Message-ID", messageId);
    }

    @Override
    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public boolean isSet(Flag flag) {
        return mFlags.contains(flag);
    }

    /**
     * Sets or clears the flag on this copy only; a message of a remote folder also sets it on
     * the server.
     */
    public void setFlag(Flag flag, boolean set) throws MessagingException {
        setFlagLocally(flag, set);
    }

    /**
     * Sets or clears the flag on this copy only.
     */
    public void setFlagLocally(Flag flag, boolean set) {
        if (set) {
            mFlags.add(flag);
        } else {
            mFlags.remove(flag);
        }
    }

    @Override
    public Body getBody() {
        return mBody;
    }

    /**
     * A multipart body also sets the Content-Type, with its boundary.
     */
    @Override
    public void setBody(Body body) {
        mBody = body;
        if (body instanceof com.valvoza.emailcommon.internet.MimeMultipart) {
            mHeaders.setHeader("Content-Type",
                    ((com.valvoza.emailcommon.internet.MimeMultipart) body).getContentType());
        }
    }

    @Override
    public String[] getHeader(String name) {
        return mHeaders.getHeader(name);
    }

    @Override
    public void setHeader(String name, String value) {
        mHeaders.setHeader(name, value);
    }

    public void addHeader(String name, String value) {
        mHeaders.addHeader(name, value);
    }

    public InternetHeaders getHeaders() {
        return mHeaders;
    }

    private String getFirstHeader(String name) {
        String[] values = mHeaders.getHeader(name);
        return values == null ? null : values[0];
    }

    @Override
    public String getContentType() {
        String contentType = getFirstHeader("Content-Type");
        return contentType == null ? "text/plain" : contentType;
    }

    @Override
    public String getMimeType() {
        return MimeBodyPart.getMimeType(getContentType());
    }

    @Override
    public String getDisposition() {
        return getFirstHeader("Content-Disposition");
    }

    @Override
    public String getContentId() {
        return getFirstHeader("Content-ID");
    }

    /**
     * Writes the headers and the body in RFC 822 form.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        if (getFirstHeader("MIME-Version") == null) {
            mHeaders.setHeader("MIME-Version", "1.0");
        }
        MimeBodyPart.writeHeadersAndBody(mHeaders, mBody, out);
    }
}
