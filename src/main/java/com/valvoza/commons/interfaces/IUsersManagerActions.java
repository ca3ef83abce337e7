package com.valvoza.commons.interfaces;

import com.valvoza.commons.interfaces.results.BooleanResult;
import com.valvoza.commons.interfaces.results.IntegerResult;

/**
 * Returns nothing for add and remove. Only the count and the old-conversation removal report back
 * through result wrappers.
 */
public interface IUsersManagerActions {
    void addUser(String userName);
    void removeUser(String userName);
    void removeAllUsers();
    /**
     * Perform an hard reset, that makes the PCE lose all prior knowledge it acquired, and act as if it was a freshly
     * installed product.
     */
    void clearDB();
    IntegerResult getTotalNumberOfEmails();
    BooleanResult removeOldConversations();
}
