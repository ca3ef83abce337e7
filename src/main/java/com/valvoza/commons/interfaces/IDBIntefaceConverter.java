package com.valvoza.commons.interfaces;

import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.externalDataModel.IEmailEx;

/**
 * Get implementation object from interface retaining implementation state.
 * 
 * 
 */
public interface IDBIntefaceConverter {
    /**
     * Bridges the external IEmailEx model back to the internal IEmail data model.
     */
    public IEmail getImplementor(IEmailEx emailEx);
}
