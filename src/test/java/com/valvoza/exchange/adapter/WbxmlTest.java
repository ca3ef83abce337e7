package com.valvoza.exchange.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The WBXML writer and reader on a Search request as ExtendedSearch writes it: the exact bytes of
 * the code pages and tokens, then read back element by element.
 */
public class WbxmlTest {
    private static final String DATE = "2013-02-20T00:00:00.000Z";

    private static byte[] searchRequest(String name) throws IOException {
        Serializer s = new Serializer();
        s.start(965).start(967);
        s.data(968, name);
        s.start(969).start(979);
        s.start(987).tag(143).data(978, DATE).end();
        s.end().end();
        s.start(970).tag(983).data(971, "0-24");
        s.end().end().end().done();
        return s.toByteArray();
    }

    /** Reads any document back as tag{...} and tag=value; */
    private static class WalkingParser extends Parser {
        private static final List<Integer> VALUE_TAGS = Arrays.asList(968, 978, 971);
        private final StringBuilder mOut = new StringBuilder();

        WalkingParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException {
            walk(START_DOCUMENT);
            return true;
        }

        private void walk(int endTag) throws IOException {
            while (nextTag(endTag) != END) {
                int t = tag;
                if (VALUE_TAGS.contains(t)) {
                    mOut.append(t).append('=').append(getValue()).append(';');
                } else {
                    mOut.append(t).append('{');
                    walk(t);
                    mOut.append('}');
                }
            }
        }
    }

    @Test
    public void searchRequestIsWrittenWithCodePagesAndReadBack() throws IOException {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[] { 0x03, 0x01, 0x6A, 0x00, 0x00, 0x0F, 0x45, 0x47, 0x48, 0x03 });
        expected.write("Mailbox".getBytes(StandardCharsets.US_ASCII));
        // end of Name; Query, And, GreaterThan; page 2 for the empty DateReceived; page 15, Value
        expected.write(new byte[] { 0x00, 0x01, 0x49, 0x53, 0x5B, 0x00, 0x02, 0x0F, 0x00, 0x0F, 0x52, 0x03 });
        expected.write(DATE.getBytes(StandardCharsets.US_ASCII));
        // end of Value, GreaterThan, And, Query; Options, empty DeepTraversal, Range
        expected.write(new byte[] { 0x00, 0x01, 0x01, 0x01, 0x01, 0x4A, 0x17, 0x4B, 0x03 });
        expected.write("0-24".getBytes(StandardCharsets.US_ASCII));
        expected.write(new byte[] { 0x00, 0x01, 0x01, 0x01, 0x01 });
        assertArrayEquals(expected.toByteArray(), searchRequest("Mailbox"));

        WalkingParser parser = new WalkingParser(new ByteArrayInputStream(searchRequest("Boîte 受信")));
        parser.parse();
        assertEquals("965{967{968=Boîte 受信;969{979{987{143{}978=" + DATE + ";}}}970{983{}971=0-24;}}}",
                parser.mOut.toString());
    }

    @Test(expected = IOException.class)
    public void unendedElementsFailDone() throws IOException {
        new Serializer().start(965).start(967).end().done();
    }

    @Test(expected = Parser.EofException.class)
    public void truncatedDocumentFailsInsideAnElement() throws IOException {
        byte[] whole = searchRequest("Mailbox");
        new WalkingParser(new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 3))).parse();
    }
}
