package com.valvoza.commons.interfaces;

import com.valvoza.commons.interfaces.results.BooleanResult;

/**
 * Answers through a BooleanResult, not a bare boolean.
 */
public interface IUsersManagerGetter {
    /**
     * @param userName
     * @return whether the user is defined in this engine
     */
    public BooleanResult checkIfUserExists(String userName);
}
