/*
 * Combines IUsersManagerActions and IUsersManagerGetter and adds five void, argument-free
 * operations.
 */
package com.valvoza.commons.interfaces;

public interface IInternalUsersManager extends IUsersManagerActions, IUsersManagerGetter {
    void printStatistics();
    void flushCache();
    void prepareForHighPriorityEmail();
    void finishedHighPriorities();
    void forceDropDB();
}
