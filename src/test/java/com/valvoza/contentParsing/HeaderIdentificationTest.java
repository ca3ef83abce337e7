package com.valvoza.contentParsing;

import static org.junit.Assert.assertEquals;

import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.interfaces.IPCE;
import com.valvoza.loading.LoadedEngine;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The quoted-reply headers of the shipped configuration, through the loaded engine: where a reply
 * is split into atomic messages, and what each header says about the quoted message.
 */
public class HeaderIdentificationTest {

    private static final String HEADERS = "From: Bob Jones <bob@example.com>\r\n"
            + "To: Alice Smith <alice@example.com>\r\n"
            + "Subject: Re: Quarterly report\r\n"
            + "Date: Tue, 8 Jan 2013 09:30:00 +0000\r\n"
            + "\r\n";

    private static final String REPLY = "I have added the figures.\r\n\r\nBob\r\n\r\n";

    private static IPCE pce;

    @BeforeClass
    public static void loadEngine() throws Exception {
        pce = LoadedEngine.load().getPce();
    }

    private IEmailEx digestReply(String user, String quote) throws Exception {
        LoadedEngine.load().getUsersManagerActions().addUser(user);
        return LoadedEngine.digest(user, "c1", "Message-ID: <r-" + user + "@example.com>\r\n" + HEADERS + REPLY + quote);
    }

    @Test
    public void outlookHeaderBlockGivesTheQuotedMessagesSenderSubjectDateAndRecipients() throws Exception {
        IEmailEx email = digestReply("long", "-----Original Message-----\r\n"
                + "From: Alice Smith <alice@example.com>\r\n"
                + "Sent: Monday, January 07, 2013 5:02 PM\r\n"
                + "To: Bob Jones <bob@example.com>\r\n"
                + "Cc: Carol White <carol@example.com>\r\n"
                + "Subject: Quarterly report\r\n"
                + "\r\n"
                + "Please add the figures for March.\r\n");

        IAtomicMessageEx[] messages = email.getMessages();
        assertEquals(2, messages.length);
        assertEquals("I have added the figures.\nBob", messages[0].getEpt().toString());
        IAtomicMessageEx quoted = messages[1];
        assertEquals("Please add the figures for March.", quoted.getEpt().toString());
        assertEquals("alice@example.com", quoted.getFrom().getEmailAddresses()[0]);
        assertEquals("Quarterly report", quoted.getSubject());
        assertEquals("Monday, January 07, 2013 5:02 PM", quoted.getReceivedTime());
        assertEquals("bob@example.com", quoted.getTo()[0].getEmailAddresses()[0]);
        assertEquals("carol@example.com", quoted.getCc()[0].getEmailAddresses()[0]);
    }

    /** A From line ending with "On Behalf Of", and a recipient line starting with "mailto:" */
    @Test
    public void outlookHeaderLineVariantsStillSplitTheReply() throws Exception {
        String[][] cases = {
                { "behalf", "From: Alice Smith <alice@example.com> On Behalf Of\r\n", "" },
                { "mailto", "From: Alice Smith <alice@example.com>\r\n", "mailto:carol@example.com\r\n" } };
        for (String[] c : cases) {
            IEmailEx email = digestReply(c[0], "-----Original Message-----\r\n"
                    + c[1]
                    + "Sent: Monday, January 07, 2013 5:02 PM\r\n"
                    + "To: Bob Jones <bob@example.com>\r\n"
                    + c[2]
                    + "Subject: Quarterly report\r\n"
                    + "\r\n"
                    + "Please add the figures for March.\r\n");

            IAtomicMessageEx[] messages = email.getMessages();
            assertEquals(c[0], 2, messages.length);
            assertEquals(c[0], "Please add the figures for March.", messages[1].getEpt().toString());
            assertEquals(c[0], "Quarterly report", messages[1].getSubject());
        }
    }

    @Test
    public void lineStartingWithADateAndASenderGivesTheQuotedMessagesSenderAndTime() throws Exception {
        IEmailEx email = digestReply("veryshort", "2013/1/7 Alice Smith <alice@example.com>\r\n"
                + "> Please add the figures for March.\r\n");

        IAtomicMessageEx[] messages = email.getMessages();
        assertEquals(2, messages.length);
        assertEquals("alice@example.com", messages[1].getFrom().getEmailAddresses()[0]);
        assertEquals("2013/1/7", messages[1].getReceivedTime());
    }

    @Test
    public void linesThatOnlyLookLikeHeadersDoNotSplitTheMessage() throws Exception {
        // one labelled line is not a header block, and 2013/13/7 is no date
        IEmailEx email = digestReply("noheader", "From: the desk of the CFO\r\n"
                + "2013/13/7 Alice Smith <alice@example.com>\r\n"
                + "Please add the figures for March.\r\n");

        assertEquals(1, email.getMessages().length);
    }

    @Test
    public void gmailHtmlQuoteSplitsTheMessage() throws Exception {
        LoadedEngine.load().getUsersManagerActions().addUser("gmail");
        String html = "<div dir=\"ltr\">I have added the figures.<div>Bob</div></div>"
                + "<div class=\"gmail_quote\">On Mon, Jan 7, 2013 at 5:02 PM, Alice Smith &lt;alice@example.com&gt; wrote:<br>"
                + "<blockquote class=\"gmail_quote\" style=\"margin:0 0 0 .8ex\">Please add the figures for March.</blockquote></div>";
        String text = "I have added the figures.\r\nBob\r\n\r\n"
                + "On Mon, Jan 7, 2013 at 5:02 PM, Alice Smith <alice@example.com> wrote:\r\n"
                + "> Please add the figures for March.\r\n";
        int id = pce.digest(LoadedEngine.load().getInputAdaptationEngine().getEmailData("gmail", "c1", text, html,
                null, null, "Message-ID: <g1@example.com>\r\n", "Re: Quarterly report",
                new com.valvoza.commons.utils.ContactData("Bob Jones", "bob@example.com", null), null, null, null,
                null, null, null, "Tue, 8 Jan 2013 09:30:00 +0000", 1357637400000L, null, null, null, null, true,
                false)).getResult();

        IAtomicMessageEx[] messages = LoadedEngine.load().getExternalDBProxy().getEmail("gmail", id).getResult()
                .getMessages();
        assertEquals(2, messages.length);
        assertEquals("alice@example.com", messages[1].getFrom().getEmailAddresses()[0]);
    }
}
