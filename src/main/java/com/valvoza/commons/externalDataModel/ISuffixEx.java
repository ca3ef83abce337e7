package com.valvoza.commons.externalDataModel;

/**
 * A possible-suffix data fetched from the DB.
 */
public interface ISuffixEx extends IAdditionEx {
    /**
     * Is this email suffix (otherwise - its an atomic message suffix)
     */
    boolean isEmailSuffix();
}
