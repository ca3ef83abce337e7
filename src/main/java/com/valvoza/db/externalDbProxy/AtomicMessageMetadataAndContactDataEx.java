/*
 * Gives external callers a message's threading metadata and its sender and recipient contact data.
 * The metadata object is fetched once in the constructor and read from then on. Each contact-data
 * getter asks the wrapped message again on every call.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageMetadata;
import com.valvoza.commons.externalDataModel.IAtomicMessageMetadataAndContactDataEx;
import com.valvoza.commons.utils.ContactData;

import java.util.List;

import org.apache.log4j.Logger;

public class AtomicMessageMetadataAndContactDataEx implements IAtomicMessageMetadataAndContactDataEx {

    private static final Logger logger = Logger.getLogger(AtomicMessageMetadataAndContactDataEx.class);
    private final IAtomicMessage implementor;
    /**
     * Cached at construction, so this wrapper does not see a metadata object that the message
     * returns later.
     */
    private final IAtomicMessageMetadata atomicMessageMetadata;
    
    public AtomicMessageMetadataAndContactDataEx(IAtomicMessage implementor) {
        this.implementor = implementor;
        // The message must not be null here, since its metadata is read at once.
        atomicMessageMetadata = implementor.getAtomicMessageMetadata();        
    }
    
    @Override
    public boolean isMessageIdCertain() {        
        return atomicMessageMetadata.isMessageIdCertain();
    }

    @Override
    public String getMessageId() {
        return atomicMessageMetadata.getMessageId();
    }

    @Override
    public String getInReplyTo() {
        return atomicMessageMetadata.getInReplyTo();
    }

    @Override
    public List<String> getReferences() {
        // The references list comes back exactly as the metadata returns it, with no copy made
        // here.
        return atomicMessageMetadata.getReferences();
    }

    @Override
    public boolean isThreadIndexCertain() {
        return atomicMessageMetadata.isThreadIndexCertain();
    }

    @Override
    public String getThreadIndex() {
        return atomicMessageMetadata.getThreadIndex();
    }

    @Override
    public String getThreadTopic() {
        return atomicMessageMetadata.getThreadTopic();
    }

    @Override
    public ContactData getFromContactData() {
        // Contact data comes from the message, not from the cached metadata.
        return implementor.getFromContactData();
    }

    @Override
    public ContactData getViaContactData() {
        return implementor.getViaContactData();
    }

    @Override
    public List<ContactData> getToContactDatas() {
        return implementor.getToContactDatas();
    }

    @Override
    public List<ContactData> getCcContactDatas() {
        return implementor.getCcContactDatas();
    }

    @Override
    public List<ContactData> getBccContactDatas() {
        return implementor.getBccContactDatas();
    }    
}
