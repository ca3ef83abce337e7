package com.valvoza.exchange.adapter;

import android.content.ContentValues;
import android.content.Context;

import com.valvoza.emailcommon.provider.EmailContent;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Parses the answer to an ItemOperations fetch of a message body, and keeps the body it holds as
 * the message's HTML body.
 */
public class ItemOperationsParser extends Parser {
    private static final Logger LOG = Logger.getLogger(ItemOperationsParser.class);

    private final Context mContext;
    private final long mMessageId;
    private final int mLength;
    /** The status of the answer, then of the fetch in it; 0 when none came */
    private int mStatusCode = 0;

    public ItemOperationsParser(Context context, InputStream in, long messageId, int length) throws IOException {
        super(in);
        mContext = context;
        mMessageId = messageId;
        mLength = length;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public boolean parse() throws IOException {
        if (nextTag(START_DOCUMENT) != Tags.ITEMS_ITEMS) {
            throw new IOException();
        }
        boolean res = false;
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            if (tag == Tags.ITEMS_STATUS) {
                mStatusCode = getValueInt();
            } else if (tag == Tags.ITEMS_RESPONSE || tag == Tags.ITEMS_FETCH) {
                // Their contents are read as they come
            } else if (tag == Tags.ITEMS_PROPERTIES) {
                res |= parseProperties();
            } else {
                skipTag();
            }
        }
        return res;
    }

    private boolean parseProperties() throws IOException {
        String html = null;
        while (nextTag(Tags.ITEMS_PROPERTIES) != END) {
            if (tag == Tags.BASE_BODY) {
                while (nextTag(Tags.BASE_BODY) != END) {
                    if (tag == Tags.BASE_DATA) {
                        html = getValue();
                    } else {
                        skipTag();
                    }
                }
            } else {
                skipTag();
            }
        }
        if (html == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("htmlContent", html);
        EmailContent.Body.updateBodyWithMessageId(mContext, mMessageId, values);
        LOG.debug("parseProperties() - kept the HTML body of message " + mMessageId + ", answer of "
                + mLength + " bytes");
        return true;
    }
}
