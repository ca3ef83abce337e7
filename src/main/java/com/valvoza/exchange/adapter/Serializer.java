package com.valvoza.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes an ActiveSync request as WBXML (version 1.3, UTF-8, no string table). Tags are the
 * {@link Tags} values; a start whose element gets neither text nor children is written as an
 * empty element.
 */
public class Serializer {
    private static final int SWITCH_PAGE = 0x00;
    private static final int END = 0x01;
    private static final int STR_I = 0x03;
    private static final int WITH_CONTENT = 0x40;
    private static final int NO_TAG = -1;

    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    /** A started tag not written yet, since it is not known yet whether it has content */
    private int mPendingTag = NO_TAG;
    private int mDepth;
    private int mTagPage;

    public Serializer() {
        mOut.write(0x03); // WBXML 1.3
        mOut.write(0x01); // unknown public id
        mOut.write(0x6A); // UTF-8
        mOut.write(0x00); // no string table
    }

    public Serializer start(int tag) {
        writePendingTag(false);
        mPendingTag = tag;
        mDepth++;
        return this;
    }

    public Serializer end() {
        if (mPendingTag != NO_TAG) {
            writePendingTag(true);
        } else {
            mOut.write(END);
        }
        mDepth--;
        return this;
    }

    /**
     * An empty element.
     */
    public Serializer tag(int tag) {
        return start(tag).end();
    }

    /**
     * An element holding the text value.
     */
    public Serializer data(int tag, String value) {
        start(tag);
        writePendingTag(false);
        mOut.write(STR_I);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        mOut.write(bytes, 0, bytes.length);
        mOut.write(0);
        return end();
    }

    /**
     * Ends the document; every started element must have been ended.
     */
    public void done() throws IOException {
        if (mDepth != 0) {
            throw new IOException("done() with " + mDepth + " elements not ended");
        }
    }

    public byte[] toByteArray() {
        return mOut.toByteArray();
    }

    private void writePendingTag(boolean empty) {
        if (mPendingTag == NO_TAG) {
            return;
        }
        int page = mPendingTag >> Tags.PAGE_SHIFT;
        if (page != mTagPage) {
            mTagPage = page;
            mOut.write(SWITCH_PAGE);
            mOut.write(page);
        }
        int token = mPendingTag & Tags.PAGE_MASK;
        mOut.write(empty ? token : token | WITH_CONTENT);
        mPendingTag = NO_TAG;
    }
}
