package com.valvoza.commons.interfaces;

import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.ExternalObjectData;
import com.valvoza.commons.utils.PCEEmailData;

/**
 * Receives an email from the Email Client and generates the PCEEmailData object.
 * 
 * 
 */
public interface IInputAdaptationEngine {
    
    /**
     * Here is a mapping to all fields of an Email:
     * 
     * @param userId the engine user (account) the email belongs to
     * @param clientId
     * @param plainText the body as plain text; null gives an error record
     * @param html the body as html
     * @param embeddedObjects the external inline objects (i.e. images) - only for PCEEmailData usage
     * @param nonEmbeddedObjects the external objects (attachments) - only for PCEEmailData usage
     * @param mimeHeaderFields the MIME header text of the email
     * @param subject
     * @param from
     * @param via If the sender is the same as from we provide here <code>null</code>
     * @param to
     * @param cc
     * @param bcc
     * @param clientConversationId
     * @param clientThreadId
     * @param receivedTime
     * @param receivedTimestamp
     * @param messageId overrides the header's Message-ID when given
     * @param inReplyTo overrides the header's In-Reply-To when given
     * @param references overrides the header's References when given
     * @param threadIndex overrides the header's Thread-Index when given
     * @param isMessageIdCertain
     * @param isSentItem
     */
    public PCEEmailData getEmailData(String userId, String clientId, String plainText, String html,
            ExternalObjectData[] embeddedObjects, ExternalObjectData[] nonEmbeddedObjects, String mimeHeaderFields,
            String subject, ContactData from, ContactData via, ContactData[] to, ContactData[] cc, ContactData[] bcc,
            String clientConversationId, String clientThreadId, String receivedTime, long receivedTimestamp,
            String messageId, String inReplyTo, String references, String threadIndex, boolean isMessageIdCertain,
            Boolean isSentItem);
}
