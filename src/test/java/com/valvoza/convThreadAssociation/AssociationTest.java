package com.valvoza.convThreadAssociation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.valvoza.loading.LoadedEngine;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How e-mails with no quoted text are put in one conversation, through the loaded engine: by
 * Message-ID / In-Reply-To / References, in either arrival order, and by Thread-Index.
 */
public class AssociationTest {

    @BeforeClass
    public static void loadEngine() throws Exception {
        LoadedEngine.load();
    }

    private static String email(String headers, String subject, String from, String body) {
        return headers
                + "From: " + from + "\r\n"
                + "To: Team <team@example.com>\r\n"
                + "Subject: " + subject + "\r\n"
                + "Date: Wed, 9 Jan 2013 10:00:00 +0000\r\n"
                + "\r\n" + body + "\r\n";
    }

    private static int conversationOf(String user, String clientId, String mime) throws Exception {
        return LoadedEngine.digest(user, clientId, mime).getConversation().getId();
    }

    private static String user(String name) throws Exception {
        LoadedEngine.load().getUsersManagerActions().addUser(name);
        return name;
    }

    @Test
    public void replyJoinsItsParentByInReplyToOrByReferencesAlone() throws Exception {
        String user = user("msgid");
        int parent = conversationOf(user, "p", email("Message-ID: <p@example.com>\r\n", "Offsite plans",
                "Alice <alice@example.com>", "Where shall we go?"));
        int byInReplyTo = conversationOf(user, "r1", email("Message-ID: <r1@example.com>\r\nIn-Reply-To: <p@example.com>\r\n",
                "Re: Offsite plans", "Bob <bob@example.com>", "The lake house."));
        int byReferences = conversationOf(user, "r2", email("Message-ID: <r2@example.com>\r\nReferences: <x@example.com> <p@example.com>\r\n",
                "RE: Offsite plans", "Carol <carol@example.com>", "The mountains."));
        int unrelated = conversationOf(user, "u", email("Message-ID: <u@example.com>\r\n", "Re: Offsite plans",
                "Dan <dan@example.com>", "Again."));

        assertEquals(parent, byInReplyTo);
        assertEquals(parent, byReferences);
        assertNotEquals(parent, unrelated);
    }

    @Test
    public void parentArrivingAfterItsReplyJoinsTheReplysConversation() throws Exception {
        String user = user("late");
        int reply = conversationOf(user, "r", email("Message-ID: <r@example.com>\r\nIn-Reply-To: <p@example.com>\r\nReferences: <p@example.com>\r\n",
                "Re: Numbers", "Bob <bob@example.com>", "Agreed."));
        int parent = conversationOf(user, "p", email("Message-ID: <p@example.com>\r\n", "Numbers",
                "Alice <alice@example.com>", "Here are the numbers."));

        assertEquals(reply, parent);
    }

    @Test
    public void outlookThreadIndexJoinsEmailsWhoseIndexExtendsAnother() throws Exception {
        String user = user("threadindex");
        String root = "AQHNzmGdTKrBfUQ0p0qGhM7TpV8AbQ==";
        int first = conversationOf(user, "t1", email("Message-ID: <t1@example.com>\r\nThread-Index: " + root + "\r\n",
                "Room booking", "Alice <alice@example.com>", "Room 4 is free."));
        int second = conversationOf(user, "t2", email("Message-ID: <t2@example.com>\r\nThread-Index: " + root + "AAAhIYQ=\r\n",
                "RE: Room booking", "Bob <bob@example.com>", "Booked it."));
        int other = conversationOf(user, "t3", email("Message-ID: <t3@example.com>\r\nThread-Index: AQHNzmGdXXXXXXXXXXXXXXXXXXXXXXX==\r\n",
                "Room booking", "Carol <carol@example.com>", "Nothing to do with it."));

        assertEquals(first, second);
        assertNotEquals(first, other);
    }
}
