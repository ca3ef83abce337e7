/*
 * A strategy callback whose three handlers do nothing, for callers that start a sync step but do
 * not need to hear its outcome.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

import com.valvoza.booklib.data.SyncCommand;

public class EmptySyncStrategyCallback implements ISyncStrategyCallback {

    @Override
    public void onDiscoverEmailsResult(SyncStrategyCallbackStatusResult values, SyncCommand synccommand) {

    }

    @Override
    public void onGetHeadersResult(SyncStrategyCallbackStatusResult values, SyncCommand synccommand) {

    }

    @Override
    public void onFullyDownloadPendingEmailsResult(SyncStrategyCallbackStatusResult values, SyncCommand synccommand) {

    }
}
