package com.valvoza.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.PCEEmailData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The engine loaded once per test JVM through PceLoader.Load, on SQLite files in a temporary
 * folder, and the e-mail input the client would hand it for a MIME message.
 */
public class LoadedEngine {

    public static PceInterfaceGetter engine;
    public static String logConfig;

    public static synchronized PceInterfaceGetter load() throws Exception {
        if (engine == null) {
            File folder = Files.createTempDirectory("pce-db").toFile();
            folder.deleteOnExit();
            System.setProperty("pce.db.folder", folder.getAbsolutePath());
            logConfig = new File(LoadedEngine.class.getResource("/com/valvoza/loading/pce_log4j.xml").toURI()).getPath();
            engine = PceLoader.Load("classpath:com/valvoza/loading/jdbc_pce_loading.xml", logConfig);
            assertNotNull("PceLoader.Load failed, see the log", engine);
        }
        return engine;
    }

    /**
     * Digests the MIME message for the user, expecting OK, and reads the e-mail back.
     */
    public static IEmailEx digest(String user, String clientId, String mime) throws Exception {
        IntegerResult result = engine.getPce().digest(emailData(user, clientId, mime));
        assertEquals(ExternalResultsStatus.OK, result.getStatus());
        return engine.getExternalDBProxy().getEmail(user, result.getResult()).getResult();
    }

    /**
     * The engine input for a MIME message, the way the client hands it in: plain text, header text,
     * subject, contacts and date.
     */
    public static PCEEmailData emailData(String user, String clientId, String mime) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(mime.getBytes(StandardCharsets.UTF_8)));
        StringBuilder headers = new StringBuilder();
        for (Enumeration<?> lines = message.getAllHeaderLines(); lines.hasMoreElements();) {
            headers.append(lines.nextElement()).append("\r\n");
        }
        Address[] toAddresses = message.getRecipients(MimeMessage.RecipientType.TO);
        ContactData[] to = new ContactData[toAddresses.length];
        for (int i = 0; i < to.length; i++) {
            to[i] = contact(toAddresses[i]);
        }
        return engine.getInputAdaptationEngine().getEmailData(user, clientId, (String) message.getContent(), null,
                null, null, headers.toString(), message.getSubject(), contact(message.getFrom()[0]), null, to, null,
                null, null, null, message.getHeader("Date")[0], message.getSentDate().getTime(), null, null, null, null,
                true, false);
    }

    private static ContactData contact(Address address) {
        InternetAddress internetAddress = (InternetAddress) address;
        return new ContactData(internetAddress.getPersonal(), internetAddress.getAddress(), null);
    }
}
