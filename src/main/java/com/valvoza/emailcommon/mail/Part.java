package com.valvoza.emailcommon.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A MIME entity: headers and a body. A message is a part too.
 */
public interface Part {
    Body getBody() throws MessagingException;

    void setBody(Body body) throws MessagingException;

    /** All values of the header, or null */
    String[] getHeader(String name) throws MessagingException;

    void setHeader(String name, String value) throws MessagingException;

    /** The Content-Type header, text/plain when there is none */
    String getContentType() throws MessagingException;

    /** The lower-case type/subtype of the Content-Type */
    String getMimeType() throws MessagingException;

    String getDisposition() throws MessagingException;

    String getContentId() throws MessagingException;

    /** The size on the server, in bytes */
    int getSize() throws MessagingException;

    void writeTo(OutputStream out) throws IOException, MessagingException;
}
