package com.valvoza.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an ActiveSync WBXML response. A subclass walks the elements with {@link #nextTag(int)},
 * which returns the next start tag inside an element (kept in {@link #tag}) or {@link #END} at its
 * end, and reads element values with {@link #getValue()} or passes over them with
 * {@link #skipTag()}.
 */
public abstract class Parser {
    /** Pass to nextTag() at the top level: it then returns END_DOCUMENT at the end of the input */
    public static final int START_DOCUMENT = 0;
    public static final int DONE = 1;
    public static final int START = 2;
    public static final int END = 3;
    public static final int TEXT = 4;
    public static final int END_DOCUMENT = 3;

    private static final int SWITCH_PAGE = 0x00;
    private static final int WBXML_END = 0x01;
    private static final int STR_I = 0x03;
    private static final int OPAQUE = 0xC3;
    private static final int WITH_CONTENT = 0x40;
    private static final int WITH_ATTRIBUTES = 0x80;

    /** The tag last started: page times 64 plus token */
    public int tag;

    private final InputStream mIn;
    private int mPage;
    private int mType = START_DOCUMENT;
    private String mText;
    private int mEndTag;
    /** The last start had no content: its end comes next, without a token of its own */
    private boolean mNoContent;
    private int[] mOpenTags = new int[32];
    private int mDepth;

    public static class EofException extends IOException {
        private static final long serialVersionUID = 1L;

        public EofException() {
            super("Unexpected end of the WBXML input");
        }
    }

    public Parser(InputStream in) throws IOException {
        mIn = in;
        readByte(); // version
        readInt(); // public id
        readInt(); // charset, UTF-8 as the client asks
        int stringTableLength = readInt();
        for (int i = 0; i < stringTableLength; i++) {
            readByte();
        }
    }

    public abstract boolean parse() throws IOException;

    /**
     * The next start tag before the end of endingTag, or END at that end. At the top level
     * (START_DOCUMENT) the end of the input gives END_DOCUMENT.
     */
    public int nextTag(int endingTag) throws IOException {
        while (getNext() != DONE) {
            if (mType == START) {
                return tag;
            }
            if (mType == END && mEndTag == endingTag) {
                return END;
            }
        }
        if (endingTag == START_DOCUMENT) {
            return END_DOCUMENT;
        }
        throw new EofException();
    }

    /**
     * Opens the element id for reading with nextTag(id), unless it is the element just started,
     * which is open already.
     */
    public void pushTag(int id) {
        if (mDepth == 0 || mOpenTags[mDepth - 1] != id) {
            push(id);
        }
    }

    /**
     * The text of the element just started, "" for an empty one; reads through its end.
     */
    public String getValue() throws IOException {
        StringBuilder value = new StringBuilder();
        while (getNext() == TEXT) {
            value.append(mText);
        }
        if (mType != END) {
            throw new IOException("Element " + tag + " holds more than text");
        }
        return value.toString();
    }

    public int getValueInt() throws IOException {
        return Integer.parseInt(getValue().trim());
    }

    /**
     * Passes over the rest of the element just started, with all it holds.
     */
    public void skipTag() throws IOException {
        int depth = mDepth;
        while (getNext() != DONE) {
            if (mType == END && mDepth < depth) {
                return;
            }
        }
        throw new EofException();
    }

    private int getNext() throws IOException {
        if (mNoContent) {
            mNoContent = false;
            mType = END;
            mEndTag = pop();
            return mType;
        }
        int id = mIn.read();
        if (id == -1) {
            mType = DONE;
            return mType;
        }
        while (id == SWITCH_PAGE) {
            mPage = readByte() << Tags.PAGE_SHIFT;
            id = readByte();
        }
        switch (id) {
            case WBXML_END:
                mType = END;
                mEndTag = pop();
                break;
            case STR_I:
                mType = TEXT;
                mText = readInlineString();
                break;
            case OPAQUE:
                mType = TEXT;
                int length = readInt();
                byte[] bytes = new byte[length];
                for (int i = 0; i < length; i++) {
                    bytes[i] = (byte) readByte();
                }
                mText = new String(bytes, StandardCharsets.UTF_8);
                break;
            default:
                if ((id & WITH_ATTRIBUTES) != 0 || (id & Tags.PAGE_MASK) < 5) {
                    throw new IOException("Unsupported WBXML token " + id);
                }
                mType = START;
                tag = mPage | (id & Tags.PAGE_MASK);
                mNoContent = (id & WITH_CONTENT) == 0;
                push(tag);
                break;
        }
        return mType;
    }

    private void push(int id) {
        if (mDepth == mOpenTags.length) {
            int[] openTags = new int[mDepth * 2];
            System.arraycopy(mOpenTags, 0, openTags, 0, mDepth);
            mOpenTags = openTags;
        }
        mOpenTags[mDepth++] = id;
    }

    private int pop() throws IOException {
        if (mDepth == 0) {
            throw new IOException("End of an element that was not started");
        }
        return mOpenTags[--mDepth];
    }

    private int readByte() throws IOException {
        int b = mIn.read();
        if (b == -1) {
            throw new EofException();
        }
        return b;
    }

    private int readInt() throws IOException {
        int result = 0;
        int b;
        do {
            b = readByte();
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return result;
    }

    private String readInlineString() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = readByte()) != 0) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
