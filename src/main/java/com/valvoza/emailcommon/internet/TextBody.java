/*
 * Holds a message body as a Java string and serves it two ways: writeTo emits its UTF-8 bytes
 * Base64-encoded, while getInputStream yields the same UTF-8 bytes unencoded. A null body makes
 * both throw NullPointerException.
 */
package com.valvoza.emailcommon.internet;

import android.util.Base64;

import com.valvoza.emailcommon.mail.Body;
import com.valvoza.emailcommon.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TextBody implements Body {
    
    String mBody;

    /**
     * Create a TextBody object assuming utf-8 character set.
     */
    public TextBody(String body) {
        mBody = body;
    }
    
    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        // Android's CRLF flag makes the encoder end each output line with CR LF instead of LF
        // alone.
        out.write(Base64.encode(mBody.getBytes("UTF-8"), Base64.CRLF));
    }
    
    public String getText() {
        return mBody;
    }

	@Override
	public InputStream getInputStream() throws MessagingException {
		try {
			byte[] b = mBody.getBytes("UTF-8");
			return (new ByteArrayInputStream(b)) ;
		} catch (UnsupportedEncodingException e) {
			return (null);
		}
	}

}
