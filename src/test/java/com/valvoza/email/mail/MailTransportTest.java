package com.valvoza.email.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valvoza.email.LoopbackAccount;
import com.valvoza.emailcommon.internet.MimeBodyPart;
import com.valvoza.emailcommon.internet.MimeMultipart;
import com.valvoza.emailcommon.internet.MimeUtility;
import com.valvoza.emailcommon.mail.AuthenticationFailedException;
import com.valvoza.emailcommon.mail.FetchProfile;
import com.valvoza.emailcommon.mail.Flag;
import com.valvoza.emailcommon.mail.Folder;
import com.valvoza.emailcommon.mail.Message;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.mail.Part;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mail transport against GreenMail's IMAP and SMTP servers on loopback: the folder list
 * into the provider, a message's envelope, structure and one attachment fetched as
 * MessagingController asks for them, a flag set on the server, sending a provider message by
 * SMTP, and a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
public class MailTransportTest {
    private static final String ADDRESS = "dana@example.test";
    private static final String PASSWORD = "secret";

    private GreenMail mGreenMail;
    private GreenMailUser mUser;
    private Context mContext;

    @Before
    public void setUp() {
        mGreenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mGreenMail.start();
        mUser = mGreenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mGreenMail.stop();
    }

    private Account saveAccount(String password) {
        Account account = LoopbackAccount.imap(mContext, ADDRESS, password, mGreenMail.getImap().getPort(),
                mGreenMail.getSmtp().getPort());
        account.mDisplayName = "Work";
        account.save(mContext);
        return Account.restoreAccountWithId(mContext, account.mId);
    }

    private void deliverMessageWithAttachment() throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("lee@example.test", "Lee Park"));
        message.setRecipients(javax.mail.Message.RecipientType.TO, ADDRESS);
        message.setSubject("Quarterly report");
        javax.mail.internet.MimeMultipart mixed = new javax.mail.internet.MimeMultipart("mixed");
        javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart();
        text.setText("See the numbers attached.", "UTF-8");
        mixed.addBodyPart(text);
        javax.mail.internet.MimeBodyPart attachment = new javax.mail.internet.MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { 1, 2, 3, 4, 5 },
                "application/octet-stream")));
        attachment.setFileName("numbers.bin");
        mixed.addBodyPart(attachment);
        message.setContent(mixed);
        message.saveChanges();
        mUser.deliver(message);
    }

    @Test
    public void listsFoldersFetchesStructureAndAttachmentAndSetsFlags() throws Exception {
        deliverMessageWithAttachment();
        Account account = saveAccount(PASSWORD);
        Store store = Store.getInstance(account, mContext);

        Folder[] folders = store.updateFolders();
        assertTrue(folders.length >= 1);
        long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        assertTrue(inboxId != Mailbox.NO_MAILBOX);
        Mailbox inbox = Mailbox.restoreMailboxWithId(mContext, inboxId);
        assertEquals("INBOX", inbox.mServerId);
        assertEquals(8, inbox.mFlags & 8);

        Folder folder = store.getFolder(inbox.mServerId);
        folder.open(Folder.OpenMode.READ_WRITE);
        assertEquals(Folder.OpenMode.READ_WRITE, folder.getMode());
        assertEquals(1, folder.getMessageCount());
        Message[] messages = folder.getMessages(0L, null);
        assertEquals(1, messages.length);

        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.STRUCTURE);
        final ArrayList<Message> retrieved = new ArrayList<Message>();
        folder.fetch(messages, fp, new Folder.MessageRetrievalListener() {
            @Override
            public void messageRetrieved(Message message) {
                retrieved.add(message);
            }

            @Override
            public void loadAttachmentProgress(int progress) {
            }
        });
        assertEquals(1, retrieved.size());
        Message message = messages[0];
        assertEquals("Quarterly report", message.getSubject());
        assertEquals("lee@example.test", message.getFrom()[0].getAddress());
        assertNotNull(message.getInternalDate());
        assertFalse(message.isSet(Flag.SEEN));

        ArrayList<Part> viewables = new ArrayList<Part>();
        ArrayList<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(message, viewables, attachments);
        assertEquals(1, viewables.size());
        assertEquals(1, attachments.size());
        assertNull(attachments.get(0).getBody());
        String location = attachments.get(0).getHeader("X-Android-Attachment-StoreData")[0];
        assertEquals("2", location);

        // As loadAttachment asks for one attachment: a mock part carrying the stored location
        Message storeMessage = folder.createMessage(message.getUid());
        MimeBodyPart storePart = new MimeBodyPart();
        storePart.setSize(5);
        storePart.setHeader("X-Android-Attachment-StoreData", location);
        storePart.setHeader("Content-Type", "application/octet-stream;\n name=\"numbers.bin\"");
        storePart.setHeader("Content-Transfer-Encoding", "base64");
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(storePart);
        storeMessage.setHeader("Content-Type", "multipart/mixed");
        storeMessage.setBody(multipart);
        fp.clear();
        fp.add(storePart);
        final ArrayList<Integer> progress = new ArrayList<Integer>();
        folder.fetch(new Message[] { storeMessage }, fp, new Folder.MessageRetrievalListener() {
            @Override
            public void messageRetrieved(Message message) {
            }

            @Override
            public void loadAttachmentProgress(int value) {
                progress.add(value);
            }
        });
        // 100 means loaded and saved: the caller reports it after saving the part
        assertEquals(Integer.valueOf(99), progress.get(progress.size() - 1));
        byte[] content = IOUtils.toByteArray(storePart.getBody().getInputStream());
        assertEquals(5, content.length);
        assertEquals(5, content[4]);

        // Setting a flag on a remote message sets it on the server
        folder.getMessage(message.getUid()).setFlag(Flag.SEEN, true);
        folder.close(false);
        assertTrue(mGreenMail.getReceivedMessages()[0].isSet(javax.mail.Flags.Flag.SEEN));
    }

    @Test
    public void sendsProviderMessageWithQuotedReply() throws Exception {
        Account account = saveAccount(PASSWORD);
        EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = account.mId;
        message.mFrom = "\"Dana\" <" + ADDRESS + ">";
        message.mTo = "Lee Park <lee@example.test>";
        message.mSubject = "Re: Quarterly report";
        message.mTimeStamp = System.currentTimeMillis();
        message.mFlags = 1;
        message.mText = "Thanks!\n";
        message.mIntroText = "\nLee wrote:\n";
        message.mTextReply = "See the numbers.\r\nBye";
        message.save(mContext);

        Sender.getInstance(mContext, account).sendMessage(message.mId);

        MimeMessage[] received = mGreenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Re: Quarterly report", received[0].getSubject());
        assertEquals("lee@example.test", ((InternetAddress) received[0].getAllRecipients()[0]).getAddress());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        received[0].getDataHandler().writeTo(out);
        String text = out.toString("UTF-8").replace("\r\n", "\n");
        assertTrue(text, text.contains("Thanks!\n\nLee wrote:\n>See the numbers.\n>Bye"));
        // The Message-ID it was sent with is kept, so its copy on the server can be matched
        assertEquals(received[0].getMessageID(),
                EmailContent.Message.restoreMessageWithId(mContext, message.mId).mMessageId);
    }

    @Test
    public void wrongPasswordIsAnAuthenticationFailure() throws Exception {
        Account account = saveAccount("wrong");
        try {
            Store.getInstance(account, mContext).getFolder("INBOX").open(Folder.OpenMode.READ_WRITE);
            fail("login with a wrong password succeeded");
        } catch (AuthenticationFailedException e) {
            assertEquals(MessagingException.AUTHENTICATION_FAILED, e.getExceptionType());
        }
    }
}
