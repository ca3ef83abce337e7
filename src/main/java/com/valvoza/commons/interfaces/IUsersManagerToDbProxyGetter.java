/*
 * Extends IInternalUsersManager with a lookup returning the IInternalDBProxy for a user name.
 */
package com.valvoza.commons.interfaces;

public interface IUsersManagerToDbProxyGetter extends IInternalUsersManager {
    IInternalDBProxy getDBProxy(String userName);
}
