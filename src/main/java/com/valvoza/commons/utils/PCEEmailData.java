/*
 * Mutable, public-field holder for one email's addressing, threading, attachment and status data,
 * filled in by callers such as MimeParser.fillMimeData. The constructor sets non-null defaults
 * (empty lists, zero-length arrays, an empty threadIndex, an OK status), so code like toString can
 * read them without null checks on a new object.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class PCEEmailData {
    private static final Logger log = Logger.getLogger(PCEEmailData.class);

    public String subject;

    public ContactData from;

    public ContactData via;

    public List<ContactData> to;

    public List<ContactData> cc;

    public List<ContactData> bcc;

    public String clientId;

    public EPT ept;

    /**
     * Starts false; nothing in this class sets it.
     */
    public boolean isMessageIdCertain = false;

    public String messageId;

    public List<String> references;

    public String inReplyTo;

    public String threadIndex;

    public String threadTopic;

    public ExternalObjectData[] embeddedObjects;

    public ExternalObjectData[] nonEmbeddedObjects;

    public String clientConversationId;

    public String clientThreadId;

    public String receivedTime;

    public long receivedTimestamp;

    public ExternalResultsStatus digestionStatus;

    public String mimeHeaderFields;
    public String html;

    public boolean failed;
    /**
     * A boxed Boolean, so it stays null until a caller assigns it.
     */
    public Boolean isSentItem;

    /**
     * The only field fixed at construction; every other field can be reassigned.
     */
    public final String userId;

    public PCEEmailData(String dataUserId) {
        to = new LinkedList<ContactData>();
        cc = new LinkedList<ContactData>();
        bcc = new LinkedList<ContactData>();

        references = new LinkedList<String>();
        // The empty string is also what MimeParser stores when the Thread-Index header is missing.
        threadIndex = "";

        embeddedObjects = new ExternalObjectData[0];
        nonEmbeddedObjects = new ExternalObjectData[0];

        // Starts at -1 rather than the default 0.
        receivedTimestamp = -1;

        digestionStatus = ExternalResultsStatus.OK;

        userId = dataUserId;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("[");
        ret.append("ClientId=" + clientId);
        ret.append(", EPT=" + ept);
        // Reads the array lengths directly, so it depends on these arrays being non-null, as the
        // constructor leaves them.
        ret.append(", #EmbeddedObjects=" + embeddedObjects.length);
        ret.append(", #NonEmbeddedObjects=" + nonEmbeddedObjects.length);
        ret.append("from:").append(from);
        // Exceptions from the lists' own toString are logged, and the remaining fields are still
        // appended.
        try {
            ret.append("to:").append(to);
            ret.append("cc:").append(cc);
            ret.append("bcc:").append(bcc);
        } catch (Exception exception) {
            log.error("caught exception while logging: ", exception);
        }
        ret.append(", ClientConversationId=" + clientConversationId);
        ret.append(", ClientThreadId=" + clientThreadId);
        ret.append(", ReceivedTime=" + receivedTime);
        ret.append("]");
        return ret.toString();
    }
}
