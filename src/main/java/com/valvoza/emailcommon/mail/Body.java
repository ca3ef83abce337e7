package com.valvoza.emailcommon.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The content of a part: a leaf body or a multipart.
 */
public interface Body {
    /** The decoded content */
    InputStream getInputStream() throws MessagingException;

    /** Writes the content as it goes on the wire */
    void writeTo(OutputStream out) throws IOException, MessagingException;
}
