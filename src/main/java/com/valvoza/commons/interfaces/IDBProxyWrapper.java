package com.valvoza.commons.interfaces;

/**
 * Lets code act on an object through the IInternalDBProxy the object is tied to.
 */
public interface IDBProxyWrapper {
    /**
     * Get the DB proxy to use when doing actions related to this object.
     */
    public IInternalDBProxy getDBProxy();
    
}
