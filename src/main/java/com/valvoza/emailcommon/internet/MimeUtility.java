package com.valvoza.emailcommon.internet;

import android.text.TextUtils;

import com.valvoza.emailcommon.mail.Body;
import com.valvoza.emailcommon.mail.Message;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.mail.Part;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;

/**
 * MIME helpers: headers, the text of parts, the viewable parts and attachments of a message,
 * and the move between this package's parts and javax.mail's.
 */
public class MimeUtility {

    private static final Session PARSE_SESSION;

    static {
        Properties props = new Properties();
        // A message cut at a sane size still gives the parts it has
        props.setProperty("mail.mime.base64.ignoreerrors", "true");
        props.setProperty("mail.mime.multipart.ignoremissingendboundary", "true");
        props.setProperty("mail.mime.multipart.ignoremissingboundaryparameter", "true");
        PARSE_SESSION = Session.getInstance(props);
    }

    /**
     * With a null name, the value before the first ';' (e.g. the mime type); else the value of
     * the parameter, unquoted, or null.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        String unfolded = javax.mail.internet.MimeUtility.unfold(header);
        // A ';' inside a quoted value (where a backslash escapes the next character) splits nothing.
        ArrayList<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < unfolded.length(); i++) {
            char c = unfolded.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ';' && !quoted) {
                parts.add(unfolded.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(unfolded.substring(start));
        if (name == null) {
            return parts.get(0).trim();
        }
        String lowerCaseName = name.toLowerCase(Locale.US);
        for (String part : parts) {
            String[] parameterParts = part.split("=", 2);
            if (parameterParts.length == 2
                    && parameterParts[0].trim().toLowerCase(Locale.US).equals(lowerCaseName)) {
                String parameter = parameterParts[1].trim();
                if (parameter.length() > 1 && parameter.startsWith("\"") && parameter.endsWith("\"")) {
                    parameter = parameter.substring(1, parameter.length() - 1);
                }
                return MimeBodyPart.decode(parameter);
            }
        }
        return null;
    }

    /**
     * Walks the part: text shown inline is viewable, everything else is an attachment. Of an
     * alternative with html, only the html is taken. A part not fetched yet is placed by its
     * type.
     */
    public static void collectParts(Part part, ArrayList<Part> viewables, ArrayList<Part> attachments)
            throws MessagingException {
        String dispositionType = getHeaderParameter(part.getDisposition(), null);
        boolean inline = TextUtils.isEmpty(dispositionType) || "inline".equalsIgnoreCase(dispositionType);
        String mimeType = part.getMimeType();
        Body body = part.getBody();
        if (body instanceof MimeMultipart) {
            MimeMultipart mp = (MimeMultipart) body;
            boolean foundHtml = false;
            if ("alternative".equalsIgnoreCase(mp.getSubType())) {
                for (int i = 0; i < mp.getCount(); i++) {
                    if ("text/html".equals(mp.getBodyPart(i).getMimeType())) {
                        foundHtml = true;
                    }
                }
            }
            for (int i = 0; i < mp.getCount(); i++) {
                MimeBodyPart bodyPart = mp.getBodyPart(i);
                if (foundHtml && "text/plain".equals(bodyPart.getMimeType())) {
                    continue;
                }
                collectParts(bodyPart, viewables, attachments);
            }
        } else if (inline && mimeType.startsWith("text/")
                && getHeaderParameter(part.getDisposition(), "filename") == null) {
            viewables.add(part);
        } else {
            attachments.add(part);
        }
    }

    /**
     * The text of a fetched part, decoded with its charset; null when it has no body.
     */
    public static String getTextFromPart(Part part) throws MessagingException {
        Body body = part.getBody();
        if (body == null) {
            return null;
        }
        String charset = getHeaderParameter(part.getContentType(), "charset");
        Charset cs;
        try {
            cs = charset == null ? Charset.forName("UTF-8")
                    : Charset.forName(javax.mail.internet.MimeUtility.javaCharset(charset));
        } catch (RuntimeException e) {
            cs = Charset.forName("UTF-8");
        }
        InputStream in = body.getInputStream();
        try {
            return new String(IOUtils.toByteArray(in), cs);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Reads an RFC 822 message into a new Message.
     */
    public static Message parseMessage(InputStream in) throws MessagingException {
        Message message = new Message();
        try {
            copyFromJavax(new MimeMessage(PARSE_SESSION, in), message);
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException("Unable to parse the message", e);
        }
        return message;
    }

    /**
     * The message as a javax.mail message, e.g. to upload or send it.
     */
    public static MimeMessage toJavaxMessage(Part message) throws MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            message.writeTo(out);
            return new MimeMessage(PARSE_SESSION, new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException("Unable to build the message", e);
        }
    }

    /**
     * Copies the headers and content of a javax.mail part: a multipart into a MimeMultipart,
     * any other content decoded into a BinaryBody, marked base64 as it will be written.
     */
    public static void copyFromJavax(javax.mail.Part source, Part target)
            throws javax.mail.MessagingException, MessagingException {
        ArrayList<String> seen = new ArrayList<String>();
        Enumeration<?> headers = source.getAllHeaders();
        while (headers.hasMoreElements()) {
            Header header = (Header) headers.nextElement();
            if (!seen.contains(header.getName())) {
                seen.add(header.getName());
                target.setHeader(header.getName(), header.getValue());
            } else if (target instanceof MimeBodyPart) {
                ((MimeBodyPart) target).getHeaders().addHeader(header.getName(), header.getValue());
            } else if (target instanceof Message) {
                ((Message) target).addHeader(header.getName(), header.getValue());
            }
        }
        try {
            if (source.isMimeType("multipart/*")) {
                javax.mail.Multipart sourceMultipart = (javax.mail.Multipart) source.getContent();
                MimeMultipart multipart = new MimeMultipart();
                multipart.setSubType(MimeBodyPart.getMimeType(source.getContentType()).substring(10));
                for (int i = 0; i < sourceMultipart.getCount(); i++) {
                    MimeBodyPart part = new MimeBodyPart();
                    copyFromJavax(sourceMultipart.getBodyPart(i), part);
                    multipart.addBodyPart(part);
                }
                target.setBody(multipart);
            } else {
                InputStream in = source.getInputStream();
                try {
                    target.setBody(new BinaryBody(IOUtils.toByteArray(in)));
                } finally {
                    IOUtils.closeQuietly(in);
                }
                target.setHeader("Content-Transfer-Encoding", "base64");
            }
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
        if (target instanceof MimeBodyPart && source.getSize() > 0) {
            ((MimeBodyPart) target).setSize(source.getSize());
        }
    }
}
