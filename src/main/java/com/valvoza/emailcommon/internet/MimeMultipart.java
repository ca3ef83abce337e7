package com.valvoza.emailcommon.internet;

import com.valvoza.emailcommon.mail.Body;
import com.valvoza.emailcommon.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The body of a multipart entity: its parts, written between boundaries.
 */
public class MimeMultipart implements Body {
    private final ArrayList<MimeBodyPart> mParts = new ArrayList<MimeBodyPart>();
    private final String mBoundary = "--_valvoza_" + UUID.randomUUID().toString().replace("-", "");
    private String mSubType = "mixed";

    public MimeMultipart() {
    }

    public void setSubType(String subType) {
        mSubType = subType;
    }

    public String getSubType() {
        return mSubType;
    }

    public String getContentType() {
        return "multipart/" + mSubType + "; boundary=\"" + mBoundary + "\"";
    }

    public void addBodyPart(MimeBodyPart part) {
        mParts.add(part);
    }

    public MimeBodyPart getBodyPart(int index) {
        return mParts.get(index);
    }

    public int getCount() {
        return mParts.size();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        for (MimeBodyPart part : mParts) {
            out.write(("--" + mBoundary + "\r\n").getBytes("US-ASCII"));
            part.writeTo(out);
            out.write("\r\n".getBytes("US-ASCII"));
        }
        out.write(("--" + mBoundary + "--\r\n").getBytes("US-ASCII"));
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException e) {
            throw new MessagingException("Unable to write the multipart", e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
