/*
 * Exposes a mapping between an atomic message and an email, including where the message sits in
 * the email's clean plaintext. Each getter forwards to the wrapped internal mapping and returns
 * its value unchanged.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.externalDataModel.IAtomicMessageToEmailMappingEx;

import org.apache.log4j.Logger;

public class AtomicMessageToEmailMappingEx implements IAtomicMessageToEmailMappingEx {

    private static final Logger logger = Logger.getLogger(AtomicMessageToEmailMappingEx.class);
    /**
     * Set once in the constructor and read by every getter, so a null mapping fails at the first
     * call.
     */
    private final IAtomicMessageToEmailMapping atomicMessageToEmailMapping;

    public AtomicMessageToEmailMappingEx(IAtomicMessageToEmailMapping implementor) {
        atomicMessageToEmailMapping = implementor;
    }

    @Override
    public boolean canExtractMessageFromCleanPlaintext() {
        return atomicMessageToEmailMapping.canExtractMessageFromCleanPlaintext();
    }

    @Override
    public boolean isPrimary() {
        return atomicMessageToEmailMapping.isPrimary();
    }

    @Override
    public int getEmailId() {
        return atomicMessageToEmailMapping.getEmailId();
    }

    @Override
    public int getLocationInCleanPlaintext() {
        return atomicMessageToEmailMapping.getLocationInCleanPlaintext();
    }
    
    @Override
    public int getAtomicMessageId() {
        return atomicMessageToEmailMapping.getAtomicMessageId();
    }
}
