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
     * @param clientID
     * @param messageID
     * @param inReplyTo
     * @param references
     * @param externalObjects the external objects file datas needed to be written to a file - only for PCEEmailData
     *            usage
     * @param externalInlineObjects the external inline objects (i.e. images) file datas needed to be written to a file - only
     *            for PCEEmailData usage
     * @param subject
     * @param body
     * @param from
     * @param sender If the sender is the same as from we provide here <code>null</code>
     * @param to
     * @param cc
     * @param bcc
     * @param emailHash
     * @param emailFullHash
     * @param receivedDate
     * @param userName
     * @param accountName
     * @param inBox
     * @param folderName
     * @param highPriority
     * @param isSent
     */
    public PCEEmailData getEmailData(String clientID, String messageID, String inReplyTo, String references,
            ExternalObjectData[] externalObjects, ExternalObjectData[] externalInlineObjects, String subject,
            String body, ContactData from, ContactData sender, ContactData[] to, ContactData[] cc, ContactData[] bcc,
            String emailHash, String emailFullHash, long receivedDate, String userName, String accountName,
            String inBox, String folderName, boolean highPriority, Boolean isSent);
}
