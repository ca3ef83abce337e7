/*
 * Receives the outcome of each of the three sync steps as a status value, together with the
 * command that started the step.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

import com.valvoza.booklib.data.SyncCommand;

public interface ISyncStrategyCallback {

    public void onDiscoverEmailsResult(SyncStrategyCallbackStatusResult values, SyncCommand synccommand);
    public void onGetHeadersResult(SyncStrategyCallbackStatusResult values, SyncCommand synccommand);
    public void onFullyDownloadPendingEmailsResult(SyncStrategyCallbackStatusResult values, SyncCommand synccommand);
}
