package com.valvoza.loading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvoza.atomicMessageComparing.AtomicMessageComparisonCertainty;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatching;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders.DagPathMergerHierarchyChecker;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders.GetParentsNode;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.externalDataModel.ISuffixEx;
import com.valvoza.commons.formats.contentData.ParsingDataIndexFactory;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.commons.utils.AdditionCertaintyLevel;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.InternalCurrentTransactionManager;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.db.dbProxy.AtomicMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine loaded through PceLoader (see LoadedEngine) digests e-mails given as MIME text. Each
 * test works in its own engine user (its own database).
 */
public class PceLoaderTest {

    private static PceInterfaceGetter engine;

    @BeforeClass
    public static void loadEngine() throws Exception {
        engine = LoadedEngine.load();
    }

    @Test
    public void replyQuotingAnEarlierEmailIsSplitIntoTheConversationsAtomicMessages() throws Exception {
        engine.getUsersManagerActions().addUser("reply");
        IEmailEx first = LoadedEngine.digest("reply", "c1", ALICE_ASKS);
        IEmailEx reply = LoadedEngine.digest("reply", "c2", BOB_REPLIES);

        IAtomicMessageEx[] messages = reply.getMessages();
        assertEquals(2, messages.length);
        assertEquals("bob@example.com", messages[0].getFrom().getEmailAddresses()[0]);
        assertEquals("Sounds good, see you at noon.\nBob", messages[0].getEpt().toString());
        // the quoted message is the first e-mail's message, found again in the reply
        assertEquals("alice@example.com", messages[1].getFrom().getEmailAddresses()[0]);
        assertEquals(first.getPrimaryMessage().getId(), messages[1].getId());

        IConversationEx conversation = reply.getConversation();
        assertEquals(first.getConversation().getId(), conversation.getId());
        assertEquals(2, conversation.getMessageCount());
        assertEquals(2, conversation.getNumberOfEmails());
    }

    @Test
    public void theSameEmailDigestedAgainIsRecognisedAsADuplicate() throws Exception {
        engine.getUsersManagerActions().addUser("dup");
        int id = engine.getPce().digest(LoadedEngine.emailData("dup", "c1", ALICE_ASKS)).getResult();

        IntegerResult sameClientId = engine.getPce().digest(LoadedEngine.emailData("dup", "c1", ALICE_ASKS));
        assertEquals(ExternalResultsStatus.EMAIL_ALREADY_DIGESTED, sameClientId.getStatus());
        assertEquals(id, (int) sameClientId.getResult());

        // another copy of it (another folder of the client): found by its e-mail hash
        IntegerResult otherCopy = engine.getPce().digest(LoadedEngine.emailData("dup", "copy-of-c1", ALICE_ASKS));
        assertEquals(id, (int) otherCopy.getResult());
        assertEquals(2, engine.getExternalDBProxy().getEmail("dup", id).getResult().getClientIds().length);
    }

    @Test
    public void aSignatureSeenInEverySendersMessageIsLearnedAndRemoved() throws Exception {
        engine.getUsersManagerActions().addUser("sig");
        IEmailEx last = null;
        for (int i = 0; i < 4; i++) {
            last = LoadedEngine.digest("sig", "s" + i, bobWrites(i));
        }
        ISuffixEx[] suffixes = engine.getExternalDBProxy().getContactByEmailAddress("sig", "bob@example.com")
                .getResult().getSuffixes();
        assertEquals(1, suffixes.length);
        assertTrue(suffixes[0].getEpt().toString().contains("ACME Widgets Ltd."));
        assertNotEquals(AdditionCertaintyLevel.SUSPECTED, suffixes[0].getCertainty());
        // the message keeps the signature as an addition, apart from its own text
        EPT text = last.getPrimaryMessage().getEpt();
        assertEquals("Note number 3 about the budget.", text.getContent().trim());
        text.resetMetaDataIteration();
        assertTrue(text.getNextAdditionMetaData().element.getEpt().toString().contains("ACME Widgets Ltd."));
    }

    @Test
    public void rawComparisonsIgnoreCaseAndAccentsInTheFirstTenCharsAsAfterThem() {
        EPT text = new EPT("D\u00e9j\u00e0 vu at the Friday meeting");
        assertTrue(text.isRawEquivalent(new EPT("deja vu at the friday meeting")));
        assertEquals(14, text.startsWithRawIgnoreWhiteSpaces(new EPT("DEJA VU AT THE")));
    }

    @Test
    public void theDbOnlyConfigurationReadsWhatTheEngineWrote() throws Exception {
        engine.getUsersManagerActions().addUser("read");
        LoadedEngine.digest("read", "c1", ALICE_ASKS);
        int conversationId = LoadedEngine.digest("read", "c2", BOB_REPLIES).getConversation().getId();

        DbInterfaceGetter db = PceLoader.LoadDbOnly("classpath:com/valvoza/loading/jdbc_db_loading.xml", LoadedEngine.logConfig);
        assertNotNull("PceLoader.LoadDbOnly failed, see the log", db);
        IConversationEx conversation = db.getExternalDBProxy().getConversation("read", conversationId).getResult();
        assertEquals(2, conversation.getMessageCount());
        IEmailEx reply = db.getExternalDBProxy().getEmailByClientId("read", "c2").getResult();
        assertEquals("bob@example.com", reply.getMessages()[0].getFrom().getEmailAddresses()[0]);
        assertEquals("alice@example.com", reply.getMessages()[1].getFrom().getEmailAddresses()[0]);
        assertFalse(db.getExternalDBProxy().emailWithClientIdExistsAndCompletelyHandled("read", "c9").getResult());
    }

    @Test
    public void clearingTheStaticCacheOnLowMemoryDoesNotBreakAnotherThreadsIndexLookups() throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            try {
                for (int i = 0; i < 200000; i++) {
                    assertNotNull(ParsingDataIndexFactory.getParsingDataIndex(i % 6000, null));
                }
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        reader.start();
        // as EngineService.onLowMemory does, while another thread reads stored parsing data
        for (int i = 0; i < 2000 && reader.isAlive(); i++) {
            engine.getPce().clearStaticCache();
        }
        reader.join(60000);
        assertNull(failure.get());
    }

    @Test
    public void aRemovedUserIsGoneAndCanBeAddedAgain() throws Exception {
        engine.getUsersManagerActions().addUser("gone");
        LoadedEngine.digest("gone", "c1", ALICE_ASKS);

        engine.getUsersManagerActions().removeUser("gone");
        assertFalse(engine.getUsersManagerGetter().checkIfUserExists("gone").getResult());

        // added again, the user starts with an empty database of its own
        engine.getUsersManagerActions().addUser("gone");
        assertTrue(engine.getUsersManagerGetter().checkIfUserExists("gone").getResult());
        assertEquals("alice@example.com",
                LoadedEngine.digest("gone", "c1", ALICE_ASKS).getPrimaryMessage().getFrom().getEmailAddresses()[0]);
    }

    @Test
    public void aMessageSentOnBehalfOfTheSenderGivesItsViaContact() throws Exception {
        engine.getUsersManagerActions().addUser("via");
        PCEEmailData data = LoadedEngine.emailData("via", "c1", ALICE_ASKS);
        data.via = new ContactData("Dana Lee", "dana@example.com", null);
        int id = engine.getPce().digest(data).getResult();
        IAtomicMessageEx message = engine.getExternalDBProxy().getEmail("via", id).getResult().getPrimaryMessage();
        assertEquals("alice@example.com", message.getFrom().getEmailAddresses()[0]);
        assertEquals("dana@example.com", message.getVia().getEmailAddresses()[0]);
        assertNull(LoadedEngine.digest("via", "c2", BOB_REPLIES).getPrimaryMessage().getVia());
    }

    @Test
    public void aUserIdWithTheSameHashAsAnotherUsersIsNotThatUser() throws Exception {
        // "Aa" and "BB" have the same String.hashCode()
        engine.getUsersManagerActions().addUser("Aa");
        int id = LoadedEngine.digest("Aa", "c1", ALICE_ASKS).getId();
        assertFalse(engine.getUsersManagerGetter().checkIfUserExists("BB").getResult());

        engine.getUsersManagerActions().addUser("BB");
        engine.getUsersManagerActions().removeUser("BB");
        assertTrue(engine.getUsersManagerGetter().checkIfUserExists("Aa").getResult());
        assertEquals(id, engine.getExternalDBProxy().getEmailByClientId("Aa", "c1").getResult().getId());
    }

    @Test
    public void theConversationListsTheClientIdsOfItsEmails() throws Exception {
        engine.getUsersManagerActions().addUser("ids");
        LoadedEngine.digest("ids", "c1", ALICE_ASKS);
        IConversationEx conversation = LoadedEngine.digest("ids", "c2", BOB_REPLIES).getConversation();

        String[] clientIds = conversation.getEmailClientIds();
        Arrays.sort(clientIds);
        assertArrayEquals(new String[] {"c1", "c2"}, clientIds);
    }

    @Test
    public void hierarchyChecksOfOtherNodesDoNotShareACachedResult() throws Exception {
        AtomicMessage first = message(1), second = message(2), third = message(3);
        // 29077 and 36753 further on than the first two: an int key mixed from the node hash codes
        // comes out the same for the two checks below
        AtomicMessage far = message(29078), farther = message(36755);
        List<IAtomicMessage> messages = Arrays.asList(first, second, third, far, farther);
        IEmail email = (IEmail) Proxy.newProxyInstance(IEmail.class.getClassLoader(), new Class<?>[] {IEmail.class},
                (proxy, method, args) -> method.getName().equals("getMessages") ? messages
                        : method.getName().equals("getMessageIds") ? Arrays.asList(1, 2, 3, 29078, 36755) : 1);
        EmailMatching matching = new EmailMatching(email);
        matching.addMatchToEmailMatching(new AtomicMessageDiff(true, AtomicMessageComparisonCertainty.HIGH_CERTAINTY, first, third));
        matching.addMatchToEmailMatching(new AtomicMessageDiff(true, AtomicMessageComparisonCertainty.HIGH_CERTAINTY, far, farther));
        CurrentTransactionManager transactions = new CurrentTransactionManager();
        transactions.setImplementor(new InternalCurrentTransactionManager());
        DagPathMergerHierarchyChecker checker = new DagPathMergerHierarchyChecker();
        checker.setCurrentTransactionManager(transactions);

        // message 1 is matched with message 3, so matching it with message 2 conflicts
        assertTrue(checker.checkForHierarchyConflict(matching, new GetParentsNode(first), new GetParentsNode(second), null));
        // the far two are matched with each other already
        assertFalse(checker.checkForHierarchyConflict(matching, new GetParentsNode(far), new GetParentsNode(farther), null));
    }

    /** A message as the database hands it out, with only its id set. */
    private static AtomicMessage message(int id) throws Exception {
        AtomicMessage message = new AtomicMessage();
        Field idField = AtomicMessage.class.getDeclaredField("_id");
        idField.setAccessible(true);
        idField.setInt(message, id);
        return message;
    }

    static final String ALICE_ASKS = "Message-ID: <a1@example.com>\r\n"
            + "From: Alice Smith <alice@example.com>\r\n"
            + "To: Bob Jones <bob@example.com>\r\n"
            + "Subject: Lunch on Friday\r\n"
            + "Date: Mon, 7 Jan 2013 10:15:00 +0000\r\n"
            + "\r\n"
            + "Hi Bob,\r\n\r\nShall we have lunch on Friday at the usual place?\r\n\r\nAlice\r\n";

    static final String BOB_REPLIES = "Message-ID: <b2@example.com>\r\n"
            + "In-Reply-To: <a1@example.com>\r\n"
            + "References: <a1@example.com>\r\n"
            + "From: Bob Jones <bob@example.com>\r\n"
            + "To: Alice Smith <alice@example.com>\r\n"
            + "Subject: Re: Lunch on Friday\r\n"
            + "Date: Mon, 7 Jan 2013 11:20:00 +0000\r\n"
            + "\r\n"
            + "Sounds good, see you at noon.\r\n\r\nBob\r\n\r\n"
            + "On Mon, Jan 7, 2013 at 10:15 AM, Alice Smith <alice@example.com> wrote:\r\n"
            + "> Hi Bob,\r\n>\r\n> Shall we have lunch on Friday at the usual place?\r\n>\r\n> Alice\r\n";

    static String bobWrites(int i) {
        return "Message-ID: <note" + i + "@example.com>\r\n"
                + "From: Bob Jones <bob@example.com>\r\n"
                + "To: Carol White <carol@example.com>\r\n"
                + "Subject: Budget note " + i + "\r\n"
                + "Date: Tue, 8 Jan 2013 0" + i + ":00:00 +0000\r\n"
                + "\r\n"
                + "Note number " + i + " about the budget.\r\n\r\n"
                + "--\r\nBob Jones\r\nACME Widgets Ltd.\r\n+1 555 0100\r\n";
    }
}
