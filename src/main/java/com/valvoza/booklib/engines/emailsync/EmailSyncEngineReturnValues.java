/*
 * Lists result states for a sync engine step. hasSyncRequestStarted matches by constant name and
 * is true only for HeaderSyncRequestStarted and FullEmailSyncRequestStarted.
 */
package com.valvoza.booklib.engines.emailsync;

public enum EmailSyncEngineReturnValues {

    NoMore, ConnectionProblem, DeviceStateBlocked, AccountSyncBlocked, AccountSearchBlocked, UnkwnonError,HeaderSyncRequestStarted, HeaderSyncBatchFinished,FullEmailSyncRequestStarted, FullEmailSyncBatchFinished, InProgress;

    public boolean hasSyncRequestStarted() {
        return name().equals(HeaderSyncRequestStarted.name()) || name().equals(FullEmailSyncRequestStarted.name());
    }

}
