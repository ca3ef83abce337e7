package com.valvoza.emailcommon.internet;

import android.util.Base64;

import com.valvoza.emailcommon.mail.Body;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A downloaded leaf body: the decoded content, written base64-encoded like {@link TextBody}.
 */
public class BinaryBody implements Body {
    private final byte[] mData;

    public BinaryBody(byte[] data) {
        mData = data;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mData);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(Base64.encode(mData, Base64.CRLF));
    }
}
