package com.valvoza.emailcommon.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvoza.emailcommon.mail.Message;
import com.valvoza.emailcommon.mail.Part;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A message written by the mail classes and read back: its parts, the choice of viewable parts
 * and attachments, and the decoding of text by charset.
 */
@RunWith(RobolectricTestRunner.class)
public class MimeUtilityTest {

    private static MimeBodyPart textPart(String mimeType, String charset, byte[] content) {
        MimeBodyPart part = new MimeBodyPart();
        part.setHeader("Content-Type", mimeType + "; charset=" + charset);
        part.setHeader("Content-Transfer-Encoding", "base64");
        part.setBody(new BinaryBody(content));
        return part;
    }

    @Test
    public void writtenMessageReadsBackWithHtmlViewableAndAttachment() throws Exception {
        MimeMultipart alternative = new MimeMultipart();
        alternative.setSubType("alternative");
        alternative.addBodyPart(textPart("text/plain", "UTF-8", "plain".getBytes("UTF-8")));
        alternative.addBodyPart(textPart("text/html", "ISO-8859-1", "<b>caf\u00e9</b>".getBytes("ISO-8859-1")));
        MimeBodyPart alternativePart = new MimeBodyPart();
        alternativePart.setBody(alternative);
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setHeader("Content-Type", "text/plain; name=\"notes.txt\"");
        attachment.setHeader("Content-Disposition", "attachment; filename=\"notes.txt\"");
        attachment.setHeader("Content-Transfer-Encoding", "base64");
        attachment.setBody(new BinaryBody(new byte[] { 'n', 'o', 't', 'e' }));
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(alternativePart);
        mixed.addBodyPart(attachment);
        Message message = new Message();
        message.setHeader("Subject", "=?UTF-8?Q?R=C3=A9sum=C3=A9?=");
        message.setBody(mixed);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        Message parsed = MimeUtility.parseMessage(new ByteArrayInputStream(out.toByteArray()));

        assertEquals("R\u00e9sum\u00e9", parsed.getSubject());
        assertTrue(parsed.getMimeType(), parsed.getMimeType().equals("multipart/mixed"));
        ArrayList<Part> viewables = new ArrayList<Part>();
        ArrayList<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(parsed, viewables, attachments);
        // The alternative gives its html only; a text part with a file name is an attachment
        assertEquals(1, viewables.size());
        assertEquals("text/html", viewables.get(0).getMimeType());
        assertEquals("<b>caf\u00e9</b>", MimeUtility.getTextFromPart(viewables.get(0)));
        assertEquals(1, attachments.size());
        assertEquals("notes.txt", MimeUtility.getHeaderParameter(attachments.get(0).getContentType(), "name"));
        assertEquals("note", new String(IOUtils.toByteArray(attachments.get(0).getBody().getInputStream()), "US-ASCII"));
    }

    @Test
    public void headerParameterIsUnquotedAndMissingOnesAreNull() {
        String header = "multipart/mixed;\r\n boundary=\"a;b\"; charset=utf-8";
        assertEquals("multipart/mixed", MimeUtility.getHeaderParameter(header, null));
        assertEquals("utf-8", MimeUtility.getHeaderParameter(header, "CHARSET"));
        assertNull(MimeUtility.getHeaderParameter(header, "name"));
        assertNull(MimeUtility.getHeaderParameter(null, "name"));
    }

    @Test
    public void aQuotedFileNameKeepsItsSemicolon() {
        String disposition = "attachment; filename=\"minutes; draft.txt\"; size=12";
        assertEquals("attachment", MimeUtility.getHeaderParameter(disposition, null));
        assertEquals("minutes; draft.txt", MimeUtility.getHeaderParameter(disposition, "filename"));
        assertEquals("12", MimeUtility.getHeaderParameter(disposition, "size"));
        // an escaped quote inside the quoted name does not end it
        assertEquals("application/pdf",
                MimeUtility.getHeaderParameter("application/pdf; name=\"5\\\" disk.pdf\"", null));
    }
}
