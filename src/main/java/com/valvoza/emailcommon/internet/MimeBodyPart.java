package com.valvoza.emailcommon.internet;

import com.valvoza.emailcommon.mail.Body;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.mail.Part;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;

import javax.mail.internet.InternetHeaders;

/**
 * A part of a multipart: its headers, its body (null until it is fetched) and its size on the
 * server.
 */
public class MimeBodyPart implements Part {
    private final InternetHeaders mHeaders = new InternetHeaders();
    private Body mBody;
    private int mSize;

    public MimeBodyPart() {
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
        if (body instanceof MimeMultipart) {
            mHeaders.setHeader("Content-Type", ((MimeMultipart) body).getContentType());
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
        return getMimeType(getContentType());
    }

    @Override
    public String getDisposition() {
        return getFirstHeader("Content-Disposition");
    }

    @Override
    public String getContentId() {
        return getFirstHeader("Content-ID");
    }

    @Override
    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        writeHeadersAndBody(mHeaders, mBody, out);
    }

    /**
     * The lower-case type/subtype of a Content-Type value.
     */
    public static String getMimeType(String contentType) {
        String mimeType = MimeUtility.getHeaderParameter(contentType, null);
        return mimeType == null ? "text/plain" : mimeType.toLowerCase(Locale.US);
    }

    /**
     * Decodes RFC 2047 encoded words; null stays null.
     */
    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return javax.mail.internet.MimeUtility.decodeText(
                    javax.mail.internet.MimeUtility.unfold(value));
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Writes the header lines, an empty line and the body, if any.
     */
    public static void writeHeadersAndBody(InternetHeaders headers, Body body, OutputStream out)
            throws IOException, MessagingException {
        Enumeration<?> lines = headers.getAllHeaderLines();
        while (lines.hasMoreElements()) {
            out.write(((String) lines.nextElement()).getBytes("UTF-8"));
            out.write("\r\n".getBytes("US-ASCII"));
        }
        out.write("\r\n".getBytes("US-ASCII"));
        if (body != null) {
            body.writeTo(out);
        }
    }
}
