package com.valvoza.commons.externalDataModel;

/**
 * An object that represents a possible-suffix for the email, in the DB.
 * Upon an introduction of a change to an attribute, the object should be saved to the DB using the method
 */
public interface IEmailSuffixContextEx extends IDataModelElementEx {

    IEmailEx getEmail();

    ISuffixEx getSuffix();

    /**
     * Read-only view of IEmailSuffixContext; it omits that interface's setters and its update
     * time.
     */
    IAtomicMessageEx getAtomicMessage();
}
