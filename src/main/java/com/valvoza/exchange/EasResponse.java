package com.valvoza.exchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The server's answer to a command: its HTTP status and its WBXML body. It must be closed, which
 * gives the connection back.
 */
public class EasResponse {
    private final HttpURLConnection mConnection;
    private final int mStatus;
    private final int mLength;
    private InputStream mInputStream;

    EasResponse(HttpURLConnection connection) throws IOException {
        mConnection = connection;
        mStatus = connection.getResponseCode();
        mLength = connection.getContentLength();
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * No body: a length of 0, or no length on an answer other than 200.
     */
    public boolean isEmpty() {
        return mLength == 0 || (mLength < 0 && mStatus != HttpURLConnection.HTTP_OK);
    }

    public InputStream getInputStream() throws IOException {
        if (mInputStream == null) {
            mInputStream = mStatus < 400 ? mConnection.getInputStream() : mConnection.getErrorStream();
        }
        return mInputStream;
    }

    /**
     * The length of the body, -1 when the server did not give it.
     */
    public int getLength() {
        return mLength;
    }

    public String getHeader(String name) {
        return mConnection.getHeaderField(name);
    }

    public void close() {
        try {
            InputStream in = getInputStream();
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // Nothing more to give back then
        }
    }
}
