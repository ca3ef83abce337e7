package com.valvoza.booklib.managers;

import android.content.Context;

import com.valvoza.booklib.commands.cnc.WorkflowContextData;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncType;
import com.valvoza.booklib.engines.AccountProcessEngine;
import com.valvoza.booklib.infra.init.Proxy;
import com.valvoza.booklib.systemvalidation.ISystemStateValidator;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Drives the email sync loop. It picks the next sync command, hands it to the email sync manager,
 * and chains the configuration-update and report steps.
 */
public class WorkflowMgr implements IWorkflowMgr {
    private static final Logger LOG = Logger.getLogger(WorkflowMgr.class.getName());

    private AccountProcessEngine mAccountProcessEngine;
    private final IReportsMgr mReportsMgr;
    private final IEmailSyncMgr mEmailSyncMgr;
    private ICNCMgr mCNCMger;
    private SyncStatusManager mSyncStatusManager;
    private ISystemStateValidator mStateValidator;

    @Inject
    public WorkflowMgr(@Proxy IReportsMgr reportsMgr,
                       @Proxy IEmailSyncMgr emailSyncMgr,
                       @Proxy ICNCMgr cncMgr,
                       AccountProcessEngine accountProcessEngine,
                       ISystemStateValidator stateValidator,
                       Context context) {
        LOG.info("Instance created.");
        mAccountProcessEngine = accountProcessEngine;
        mReportsMgr = reportsMgr;
        mEmailSyncMgr = emailSyncMgr;
        mCNCMger = cncMgr;
        mSyncStatusManager = new SyncStatusManager(context);
        mStateValidator = stateValidator;
    }

    @Override
    public void startSync() {
        LOG.info("startSync started");

        // A blocked book returns before any command is fetched, so the sync status is left
        // unchanged.
        if (!mStateValidator.isBookEnabled()) {
            LOG.info("Book is Blocked");
            return;
        }

        SyncCommand syncCommandParams;

        // Local scanning has priority. New emails are scanned for only when the local scan yields
        // an empty command.
        syncCommandParams = mAccountProcessEngine.getNextSyncCommand(SyncType.ScanLocalEmails);
        if (syncCommandParams.isEmptyCommand() == true) {
            syncCommandParams = mAccountProcessEngine.getNextSyncCommand(SyncType.ScanForNewEmails);
        }

        // An empty command counts as "no more to sync". Bodies are retried only when its type is
        // NothingToSync, not for other empty types.
        if (syncCommandParams.isEmptyCommand() == true) {
            LOG.info("No sync will run. Sync command is empty - " + syncCommandParams.syncType);
            mSyncStatusManager.emailsSyncReturnedNoMoreToSync();
            if (syncCommandParams.syncType == SyncType.NothingToSync) {
                mEmailSyncMgr.markRequestedEmailsForRetryDownloadBodies();
            }
            return;
        }

        mEmailSyncMgr.startSync(syncCommandParams);
        // The status is recorded after the request is handed over. The large-gap flag is taken
        // from the command's own account.
        mSyncStatusManager.emailsSyncRequestStarted(mAccountProcessEngine.hasLargeSyncGap(syncCommandParams.accountId));
    }

    @Override
    public void handleFinishedSyncingEmails(SyncCommand syncCommand) {
        LOG.info("handleFinishedSyncingEmails started");

        // The command is cleared before startSync, which fetches the next command from the same
        // engine.
        mAccountProcessEngine.clearSyncCommand(syncCommand);

        startSync();

        // Reports are sent after the next sync has been requested or skipped.
        mReportsMgr.sendDataToServer();
    }

    @Override
    public void handleFailedSyncingEmails(SyncCommand syncCommand) {
        LOG.info("handleFailedSyncingEmails started");

        // Unlike the finished path, a failure does not restart sync here.
        mAccountProcessEngine.clearSyncCommand(syncCommand);
    }

    @Override
    public void timer(long timestampMillis) {
        LOG.debug("timer started. " + timestampMillis);
        // The timer and report paths pass different flags. finishedUpdateConfigurationAndSendStats
        // starts a sync only when shouldRunSync() is true.
        WorkflowContextData workFlowContextData = new WorkflowContextData(true,false);
        mCNCMger.startUpdateConfigurationAndSendStats(workFlowContextData);
    }

    @Override
    public void finishedUpdateConfigurationAndSendStats(WorkflowContextData workFlowContextData) {
        if (workFlowContextData.shouldRunSync()) {
            startSync();
        }
    }

    @Override
    public void handleFinishedSendingReportSuccessfully() {
        mSyncStatusManager.reportMgrFinsidhedPendingEmails();
        WorkflowContextData workFlowContextData = new WorkflowContextData(false,false);
        mCNCMger.startUpdateConfigurationAndSendStats(workFlowContextData);
    }

}
