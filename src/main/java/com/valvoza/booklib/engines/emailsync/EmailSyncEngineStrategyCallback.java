package com.valvoza.booklib.engines.emailsync;

import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.engines.emailsync.strategies.ISyncStrategyCallback;
import com.valvoza.booklib.engines.emailsync.strategies.SyncStrategyCallbackStatusResult;

/**
 * Callback for the sync strategies to call.<br>
 * <br>
 * It passes the values returned from the strategy and the original request on to the engine.
 */
public final class EmailSyncEngineStrategyCallback implements ISyncStrategyCallback {

    /**
     * Back-reference to the engine that owns this callback.
     */
    private EmailSyncEngine mEngine;

    /**
     * Package-private; the engine creates the only instance, in its field initializer.
     */
    EmailSyncEngineStrategyCallback(EmailSyncEngine engine) {
        this.mEngine = engine;
    }

    @Override
    public void onGetHeadersResult(SyncStrategyCallbackStatusResult values, SyncCommand syncCommand) {
        mEngine.getHeadersResult(values, syncCommand);
    }

    @Override
    public void onFullyDownloadPendingEmailsResult(SyncStrategyCallbackStatusResult values, SyncCommand syncCommand) {
        mEngine.fullyDownloadPendingEmailsResult(values, syncCommand);
    }

    @Override
    public void onDiscoverEmailsResult(SyncStrategyCallbackStatusResult values, SyncCommand syncCommand) {
        // A discover result goes to discoverNewEmailsIdsResult, which checks that the command is
        // still active.
        mEngine.discoverNewEmailsIdsResult(values, syncCommand);
    }

}
