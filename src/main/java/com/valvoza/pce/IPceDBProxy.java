package com.valvoza.pce;

import com.valvoza.commons.interfaces.IDBProxyWrapper;

/**
 * prepareForDigestion and finishDigestion bracket each digestion, and getDBProxy is meaningful
 * only between the two calls.
 */
public interface IPceDBProxy extends IDBProxyWrapper {

    /**
     * Start digestion for the given user.
     *
     * @param userId
     * @return true if a DbProxy was found for the user, false otherwise.
     */
    boolean prepareForDigestion(String userId);

    /**
     * Ends the current digestion; no DbProxy is set afterwards.
     */
    void finishDigestion();
}
