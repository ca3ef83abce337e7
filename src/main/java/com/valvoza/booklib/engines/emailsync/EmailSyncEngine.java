/*
 * Runs three kinds of email sync step for an account: discovering email ids on the server,
 * fetching headers for ids not yet synced, and downloading full bodies in batches. Each public
 * step first claims the engine through initSyncRequest and checks device state, then hands the
 * work to an ISyncStrategy together with mEngineSyncStrategyCallback. Results arrive through the
 * emailSyncUtil*Callback methods, which pass them to the strategy, and through the callback, which
 * forwards them to the matching *Result method; that method writes the strategy's retrieved ids,
 * headers and bodies into the catalog and commits. Each outcome is reported to the proxied
 * IEmailSyncMgr, after which handleFinishSyncResult releases the engine. Ownership is held as a
 * request time id in SyncCommandRequestStateHanlderAccess and compared with the workflow's active
 * id, so results from a superseded command are ignored.
 */
package com.valvoza.booklib.engines.emailsync;

import android.content.Context;
import android.util.Pair;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.data.SyncType;
import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.dataaccess.SyncCommandRequestStateHanlderAccess;
import com.valvoza.booklib.engines.emailsync.strategies.ISyncStrategy;
import com.valvoza.booklib.engines.emailsync.strategies.SyncStrategyCallbackStatusResult;
import com.valvoza.booklib.engines.emailsync.strategies.SyncWindowHelper;
import com.valvoza.booklib.infra.init.Proxy;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.systemvalidation.DeviceStateReturn;
import com.valvoza.booklib.systemvalidation.ISystemStateValidator;
import com.valvoza.booklib.utils.TimeUtil;
import com.valvoza.emailcommon.report.GoogleAnalyticsBackgroundManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * This class handle the different requests coming from the workflow class.
 * Each request starts by calling initSyncRequest - we make sure that this request
 * is run only if no other request is currently running, this method will initializes the member fields.
 * If all is OK, we'll run the a sync request and call handleFinishSyncResult when
 * an adequate result is returned.
 */
public class EmailSyncEngine {

    private static final Logger LOG = Logger.getLogger(EmailSyncEngine.class.getName());

    /**
     * Batch limits for body downloads: fullyDownloadPendingEmails uses 5 for ScanLocalEmails
     * commands and 30 for every other sync type.
     */
    private static final int MAX_FULL_DOWNLOAD_BATCH_SIZE_ON_CHARGER = 30;
    private static final int MAX_FULL_DOWNLOAD_BATCH_SIZE_ON_BATTERY = 5;
    /**
     * Caps how many unsynced ids a single getHeaders call passes to the strategy.
     */
    private static final int MAX_HEADER_DOWNLOAD_BATCH_SIZE = 500;

    private final ISyncCatalogAccess mSyncCatalogAccess;
    private GoogleAnalyticsBackgroundManager mGoogleAnalyticsBackgroundManager;

    private IEmailSyncMgr mEmailSyncMgrProxy;
    private final ISystemStateValidator mStateValidator;
    private SyncWindowHelper mSyncWindowHelper;

    private SyncCommandRequestStateHanlderAccess mSyncCommandRequestStateHanlderAccess;

    /**
     * Strategy of the current request. initSyncRequest and handleCallback set it, and
     * handleFinishSyncResult clears it. The retrieve calls made while a result is processed read
     * from it, so it must stay non-null until the result has been written.
     */
    private ISyncStrategy mEmailSyncStartegy;

    private Context mContext;

    private TimeUtil mTimeUtil;

    /**
     * One instance is passed to every strategy call. It forwards discover, header and body results
     * to discoverNewEmailsIdsResult, getHeadersResult and fullyDownloadPendingEmailsResult.
     */
    public final EmailSyncEngineStrategyCallback mEngineSyncStrategyCallback = new EmailSyncEngineStrategyCallback(this);

    @Inject
    public EmailSyncEngine(ISyncCatalogAccess syncProductAccess, @Proxy IEmailSyncMgr emailSyncMgrProxy, ISystemStateValidator stateValidator,
            SyncWindowHelper syncWindowHelper,TimeUtil timeUtil,SyncCommandRequestStateHanlderAccess syncCommandRequestStateHanlderAccess,
            Context context) {

        this.mSyncCatalogAccess = syncProductAccess;
        this.mEmailSyncMgrProxy = emailSyncMgrProxy;

        this.mStateValidator = stateValidator;
        this.mSyncWindowHelper = syncWindowHelper;

        mSyncCommandRequestStateHanlderAccess = syncCommandRequestStateHanlderAccess;
        mTimeUtil = timeUtil;

        mContext = context;
        // The analytics manager is created once per engine from the injected context.
        mGoogleAnalyticsBackgroundManager = new GoogleAnalyticsBackgroundManager(mContext);
    }

    /**
     * Query the email server for new email Ids.
     */
    public void discoverNewEmailsIds(ISyncStrategy syncStrategy, SyncCommand syncCommand) {

        // A false result means the engine is held in a way this command may not replace. The
        // manager still receives InitRequestFailed.
        boolean initResult = initSyncRequest(syncCommand, syncStrategy);
        if (!initResult) {
            handleDiscoverResult(SyncStrategyCallbackStatusResult.InitRequestFailed, syncCommand);

            return;
        }

        // The time is read before the device check but stored only after the check passes. It is
        // committed at once, so the attempt is recorded before the strategy runs.
        long currentTimeInMillis = mTimeUtil.getCurrentTimeInMillis();
        DeviceStateReturn deviceStateReturnValue = isDeviceValidToExecute(syncCommand.getSyncType());
        if (!deviceStateReturnValue.isValidToExecute()) {
            if (deviceStateReturnValue == DeviceStateReturn.BlockedLocation) {
                handleFullDownloadPendingEmailResult(SyncStrategyCallbackStatusResult.LocationBlocked, syncCommand);
            }

            handleDiscoverResult(SyncStrategyCallbackStatusResult.DeviceStateBlocked, syncCommand);

            return;
        }

        mSyncCatalogAccess.setLastDiscoverAttemptTime(syncCommand.accountId, currentTimeInMillis);
        mSyncCatalogAccess.commit();

        SyncContext lastSyncContext = mSyncCatalogAccess.getLastSyncContextProccessed(syncCommand.accountId);

        // The next sync window is derived from the last processed one and the oldest synced window
        Long oldestSyncedWindow = mSyncCatalogAccess.getOldestSyncedWindow(syncCommand.accountId);
        // A missing oldest window is passed to nextSyncWindow as 0.
        oldestSyncedWindow = oldestSyncedWindow == null ? 0 : oldestSyncedWindow;
        SyncContext newSyncContext = mSyncWindowHelper.nextSyncWindow(lastSyncContext, oldestSyncedWindow,
                syncCommand);

        mGoogleAnalyticsBackgroundManager.logEvent("book",
                "discoverNewEmailsIdsForAccountStarted_ACT", syncCommand.accountType.name());

        // The outcome comes back through mEngineSyncStrategyCallback to
        // discoverNewEmailsIdsResult. The engine's active id stays set until that result is
        // handled.
        mEmailSyncStartegy.discoverEmailUids(newSyncContext, syncCommand, this.mEngineSyncStrategyCallback);
    }

    /**
     * This is called when the discoverEmailUids(SyncContext syncContext, SyncCommand syncCommand) returns with as result
     */
    public void discoverNewEmailsIdsResult(SyncStrategyCallbackStatusResult statusResult, SyncCommand syncCommand) {

        // A result whose command no longer matches both the engine id and the workflow id is
        // dropped without reporting to the manager and without releasing the engine.
        if (!isCommandActive(syncCommand)) {
            LOG.warn("an unexpected request has returned to sync engine - it could be a previous one that timedout");
            return;
        }

        // The value stays -1 when discovery fails. Analytics are logged only for a positive count,
        // so a zero count and a failure both send nothing.
        int fetchedIdsDiscovered = -1;
        if (statusResult.isSuccessfull()) {
            SyncContext currentSyncContext = mEmailSyncStartegy.retrieveSyncContext();
            // The processed window's start time is offered to the catalog as the oldest synced
            // window, and the window itself is stored as the last one processed.
            // discoverNewEmailsIds reads both back to compute the next window. The commit inside
            // updateResultsAndCommitCatalog follows these writes.
            mSyncCatalogAccess.setIfOlderOldestSyncWindowByAccountId(currentSyncContext.accountId,
                    currentSyncContext.getStartTime());
            LOG.info("SyncContext start time:" + currentSyncContext.getStartTime() + ", endTime:"
                    + currentSyncContext.getEndTime());
            mSyncCatalogAccess.setLastSyncContextProccessed(currentSyncContext);

            fetchedIdsDiscovered = updateResultsAndCommitCatalog(statusResult, syncCommand);

            if (fetchedIdsDiscovered > 0) {
                reportCurrentSyncToParseAnalytics(syncCommand, currentSyncContext, fetchedIdsDiscovered, statusResult);
            }
        } else {
            LOG.warn("discoverNewEmailsIdsResult Failed - " + statusResult.name());
        }

        // Once past the activity check, both success and failure end here, so the manager hears
        // the outcome and the engine is released.
        handleDiscoverResult(statusResult, syncCommand);
    }

    /**
     * Takes the retrieved Ids, headers and bodies from the current strategy and places them
     * in the local DB, then commits the catalog.
     *
     * @return number of fetched ids, or -1 if the request is not active or failed
     */
    private int updateResultsAndCommitCatalog(SyncStrategyCallbackStatusResult statusResult, SyncCommand syncCommand) {
        // This is checked again here because getHeadersResult and fullyDownloadPendingEmailsResult
        // call this method without checking whether the command is active.
        if (!isCommandActive(syncCommand)) {
            LOG.warn("an unexpected request has returned to sync engine - it could have timeout");
            return -1;
        }

        // HeadersNotFoundError is the only non-success status that still processes and commits
        // what the strategy returned.
        if (!statusResult.isSuccessfull() && statusResult != SyncStrategyCallbackStatusResult.HeadersNotFoundError) {
            LOG.error("updateResultsAndCommitCatalog Failed - " + statusResult.name());
            return -1;
        }

        // Every result type runs all three retrieval steps against the current strategy, so ids,
        // headers and bodies held by the strategy are all saved together.
        int emailIdsFeteched = proccessDiscoverResults(syncCommand);

        proccessGetHeaderResult(syncCommand);
        updatedDownloadEmailResult(syncCommand);

        // A single commit covers the ids, headers and bodies written above.
        mSyncCatalogAccess.commit();

        if (statusResult == SyncStrategyCallbackStatusResult.HeadersNotFoundError) {
            // handleIllegalDbState runs only after the commit, once the results from this call
            // have been committed.
            mSyncCatalogAccess.handleIllegalDbState(syncCommand.accountId);
        }

        return emailIdsFeteched;
    }

    private int proccessDiscoverResults(SyncCommand syncCommand) {
        Collection<String> emailIdList = mEmailSyncStartegy.retrieveDiscoveredIdsResult();

        // A null id collection counts as zero discovered ids.
        if (emailIdList == null) {
            return 0;
        }

        int newIdsSize = mSyncCatalogAccess.addNewEmailIds(emailIdList, syncCommand.accountId, syncCommand.mailboxId);
        LOG.debug("Adding new email Ids, account = " + syncCommand.accountId + " count = " + newIdsSize);

        // The returned count is the size of the strategy's collection. The count returned by
        // addNewEmailIds is only logged.
        return emailIdList.size();
    }

    private void reportCurrentSyncToParseAnalytics(SyncCommand syncCommand, SyncContext currentSyncContext,
            int emailIdListSize, SyncStrategyCallbackStatusResult statusResult) {
        if (mContext != null) {
            // The event value is the number of milliseconds elapsed since the command's request
            // time id. For example, a current time of 10500 and a time id of 10000 give 500.
            if (emailIdListSize > 0) {
                mGoogleAnalyticsBackgroundManager.logEvent("book",
                        "book_discover finished_ACT", statusResult.name(), mTimeUtil.getCurrentTimeInMillis() - syncCommand.getSyncRequestTimeId());
            }
        } else {
            LOG.error("No context - analytics won't be reported");
        }
    }

    /**
     * The manager is told the result first, and only then is the engine released.
     */
    private void handleDiscoverResult(SyncStrategyCallbackStatusResult statusResult, SyncCommand syncCommand) {

        mEmailSyncMgrProxy.discoverUnprocessedEmailsResult(statusResult, syncCommand);
        handleFinishSyncResult(syncCommand);
    }

    /**
     * Uses the current sync strategy to obtain headers based on the Ids received from the server, then
     * proccess them and save them in the DB
     */
    public void getHeaders(ISyncStrategy syncStrategy, SyncCommand syncCommand) {

        boolean initResult = initSyncRequest(syncCommand, syncStrategy);
        if (!initResult) {
            handleGetheadersResult(SyncStrategyCallbackStatusResult.InitRequestFailed, syncCommand);
            return;
        }

        DeviceStateReturn deviceStateReturnValue = isDeviceValidToExecute(syncCommand.getSyncType());
        if (!deviceStateReturnValue.isValidToExecute()) {
            if (deviceStateReturnValue == DeviceStateReturn.BlockedLocation) {
                handleFullDownloadPendingEmailResult(SyncStrategyCallbackStatusResult.LocationBlocked, syncCommand);
            }

            handleGetheadersResult(SyncStrategyCallbackStatusResult.DeviceStateBlocked, syncCommand);
            return;
        }

        // Asks the catalog for at most 500 ids whose headers have not yet been synced or processed
        // for this account.
        Collection<String> unsyncedEmailIds =
                mSyncCatalogAccess
                        .getAllUnsyncedUnproccessedHeadersEmailIds(syncCommand.accountId, MAX_HEADER_DOWNLOAD_BATCH_SIZE);

        // An empty batch ends the step with NoMore, and the strategy is never called.
        if (unsyncedEmailIds.size() == 0) {
            handleGetheadersResult(SyncStrategyCallbackStatusResult.NoMore, syncCommand);
            return;
        }

        mEmailSyncStartegy.getHeaders(unsyncedEmailIds, syncCommand,
                this.mEngineSyncStrategyCallback);
    }

    public void getHeadersResult(SyncStrategyCallbackStatusResult statusResult, SyncCommand syncCommand) {

        // The result is written only if this command is still active. The manager is notified
        // either way, while handleFinishSyncResult skips the release for a command that is no
        // longer active.
        updateResultsAndCommitCatalog(statusResult, syncCommand);
        handleGetheadersResult(statusResult, syncCommand);
    }

    private void proccessGetHeaderResult(SyncCommand syncCommand) {
        Collection<EmailHeader> fetechedNewEmailHeaderList = mEmailSyncStartegy.retrieveHeadersResult();

        Collection<Long> newHeadersUriList;

        // The strategy's headers are passed to the catalog unchanged. Only the size of the
        // collection the catalog returns is used, for logging.
        newHeadersUriList =
                mSyncCatalogAccess.handleNewlyFetechedHeaderAndMarkSynced(syncCommand.accountId, syncCommand.mailboxId,
                        fetechedNewEmailHeaderList);

        LOG.debug("Adding new headers, account = " + syncCommand.accountId + "mailboxId = " + syncCommand.mailboxId
                + " count = " + newHeadersUriList.size());

    }

    private void handleGetheadersResult(SyncStrategyCallbackStatusResult values, SyncCommand syncCommand) {
        mEmailSyncMgrProxy.fetchEmailHeadersResult(values, syncCommand);
        handleFinishSyncResult(syncCommand);
    }

    /**
     * Downloads the full bodies of a batch of pending emails. The batch is smaller for local scans.
     */
    public void fullyDownloadPendingEmails(ISyncStrategy syncStrategy, SyncCommand syncCommand) {

        boolean initResult = initSyncRequest(syncCommand, syncStrategy);
        if (!initResult) {
            handleFullDownloadPendingEmailResult(SyncStrategyCallbackStatusResult.InitRequestFailed, syncCommand);
            return;
        }

        DeviceStateReturn deviceStateReturnValue = isDeviceValidToExecute(syncCommand.getSyncType());
        if (!deviceStateReturnValue.isValidToExecute()) {
            if (deviceStateReturnValue == DeviceStateReturn.BlockedLocation) {
                handleFullDownloadPendingEmailResult(SyncStrategyCallbackStatusResult.LocationBlocked, syncCommand);
            }

            handleFullDownloadPendingEmailResult(SyncStrategyCallbackStatusResult.DeviceStateBlocked, syncCommand);
            return;
        }

        int maxBatchSize;

        // Picks the 5-email limit for ScanLocalEmails and the 30-email limit for all other types.
        if (syncCommand.syncType == SyncType.ScanLocalEmails) {
            maxBatchSize = MAX_FULL_DOWNLOAD_BATCH_SIZE_ON_BATTERY;
        } else {
            maxBatchSize = MAX_FULL_DOWNLOAD_BATCH_SIZE_ON_CHARGER;
        }

        // In one call the catalog picks up to maxBatchSize pending emails and marks them as
        // requested. The pair's first value is the mailbox id, which is handed to the strategy
        // along with the batch.
        Pair<Long, Set<String>> pairOfMailboxAndEmailsToDownLoadSet =
                mSyncCatalogAccess.getPendingFullDownloadEmailIdsBatchAndMarkAsRequestedToDownload(
                        syncCommand.accountId, maxBatchSize);

        Long mailBoxId = pairOfMailboxAndEmailsToDownLoadSet.first;
        Collection<String> emailToDownLoad = pairOfMailboxAndEmailsToDownLoadSet.second;

        // A null or empty set ends the step with NoMore.
        if (emailToDownLoad == null || emailToDownLoad.size() == 0) {
            LOG.info("No Emails found for body download - continuing");
            handleFullDownloadPendingEmailResult(SyncStrategyCallbackStatusResult.NoMore, syncCommand);
            return;
        }

        LOG.info("fullyDownloadPendingEmailsRequest - Number of email in request:" + emailToDownLoad.size());

        mEmailSyncStartegy.fullyDownloadPendingEmails(emailToDownLoad, syncCommand, this.mEngineSyncStrategyCallback,
                mailBoxId);

    }

    public void fullyDownloadPendingEmailsResult(SyncStrategyCallbackStatusResult statusResult, SyncCommand syncCommand) {
        updateResultsAndCommitCatalog(statusResult, syncCommand);
        handleFullDownloadPendingEmailResult(statusResult, syncCommand);
    }

    private void updatedDownloadEmailResult(SyncCommand syncCommand) {
        Collection<EmailBodyModel> fetechedEmails = mEmailSyncStartegy.retrieveBodiesResult();

        // The strategy's bodies are saved and marked as downloaded. Only the count of the returned
        // collection is logged.
        Collection<Long> newlyAddedEmails = mSyncCatalogAccess.saveAndMarkPendingEmailsAsHandledAndDownloaded(fetechedEmails);
        LOG.debug("Adding new bodys, account = " + syncCommand.accountId + " count = " + newlyAddedEmails.size());
    }

    /**
     * If the calling sync strategy is current active, than initSyncRequest should have been called by now. If not it means
     * we are calling this from a previous request (that timedout but later decided to succeed)
     */
    public void emailSyncUtilDiscoverIdsCallback(long accountId, long mailboxId, List<EmailHeader> headers,
            ISyncStrategy syncStrategy, SyncCommand syncCommand, EmailSyncUtilReturnValues status) {

        // When the command is active, handleCallback makes the calling strategy current, so later
        // retrieve calls read this strategy's data.
        boolean isRelevant = handleCallback(syncCommand, syncStrategy);

        if (!isRelevant) {
            return;
        }

        syncStrategy.onDiscoverEmailUidsResult(syncCommand, status, headers, this.mEngineSyncStrategyCallback);
    }

    /**
     * This is shared by all three utility callbacks. A callback for an inactive command leaves the
     * current strategy unchanged and returns false.
     */
    private boolean handleCallback(SyncCommand syncCommand, ISyncStrategy syncStrategy) {
        if (isCommandActive(syncCommand)) {
            this.mEmailSyncStartegy = syncStrategy;
            return true;
        } else {
            LOG.warn("handleCallback - command not active");
            return false;
        }
    }

    public void emailSyncUtilGetEmailHeadersCallback(long accountId, long mailboxId, List<EmailHeader> headers,
            ISyncStrategy syncStrategy, SyncCommand syncCommand, EmailSyncUtilReturnValues status) {
        boolean isRelevant = handleCallback(syncCommand, syncStrategy);

        if (!isRelevant) {
            return;
        }

        syncStrategy.onGetHeadersResult(syncCommand, status, headers, this.mEngineSyncStrategyCallback);
    }

    public void emailSyncUtilDowloadFullEmailCallback(long accountId, long mailboxId, List<EmailBodyModel> emails,
            ISyncStrategy syncStrategy, SyncCommand syncCommand, EmailSyncUtilReturnValues status) {

        boolean isRelevant = handleCallback(syncCommand, syncStrategy);

        if (!isRelevant) {
            return;
        }

        syncStrategy.onFullyDownloadPendingEmailsResult(syncCommand, status, emails,
                this.mEngineSyncStrategyCallback);
    }

    private void handleFullDownloadPendingEmailResult(SyncStrategyCallbackStatusResult values, SyncCommand syncCommand) {
        mEmailSyncMgrProxy.fetchFullDataForPendingEmailsResult(values, syncCommand);
        handleFinishSyncResult(syncCommand);
    }

    private DeviceStateReturn isDeviceValidToExecute(SyncType syncType) {
        DeviceStateReturn isValidToDiscoverEmails = mStateValidator.checkDeviceStateForExecution(syncType);

        // The isInfoEnabled check avoids building the log call when INFO logging is off.
        if (!isValidToDiscoverEmails.isValidToExecute() && LOG.isInfoEnabled()) {
            LOG.info("discoverEmails will not run. Device state blocked");
        }
        return isValidToDiscoverEmails;
    }

    /**
     * Claims the engine. The claim succeeds when the engine id is 0, or when the engine id differs
     * from the workflow id and this command carries the workflow id. Examples: engine 0 is
     * accepted; engine 100 with workflow 200 and command 200 is accepted and replaces 100; engine
     * 200 with workflow 200 and command 200 is refused. The method is synchronized so two callers
     * on one engine cannot both pass the check before either one sets the id.
     */
    public synchronized boolean initSyncRequest(SyncCommand syncCommand, ISyncStrategy syncStrategy) {
        // We have to verify that we aren't in the midle of a request for a
        // different procedure.
        if ((mSyncCommandRequestStateHanlderAccess.getActiveEngineSyncCommandTimeId() == 0
                || (mSyncCommandRequestStateHanlderAccess.getActiveEngineSyncCommandTimeId() != mSyncCommandRequestStateHanlderAccess
                        .getActiveWorkflowSyncCommandTimeId()) && (mSyncCommandRequestStateHanlderAccess
                        .getActiveWorkflowSyncCommandTimeId() == syncCommand.syncRequestTimeId))) {
            mSyncCommandRequestStateHanlderAccess.setActiveEngineSyncCommandTimeId(syncCommand.syncRequestTimeId);

            // Update the member fields for this run
            mEmailSyncStartegy = syncStrategy;
            return true;

        }
        return false;
    }

    public void handleFinishSyncResult(SyncCommand syncCommand) {
        if (isCommandActive(syncCommand)) {
            // Setting the id to 0 marks the engine as having no active command, which lets the
            // next initSyncRequest through its first condition.
            mSyncCommandRequestStateHanlderAccess.setActiveEngineSyncCommandTimeId(0);
            mEmailSyncStartegy = null;
        } else {
            LOG.warn("handleFinishSyncResult - command not active skipping finish");
        }

    }

    public boolean isCommandActive(SyncCommand syncCommand) {
        // All three conditions must hold. Because 0 means idle, a command whose time id is 0 is
        // never active.
        return mSyncCommandRequestStateHanlderAccess.getActiveEngineSyncCommandTimeId() != 0
                && mSyncCommandRequestStateHanlderAccess.getActiveWorkflowSyncCommandTimeId() == syncCommand.syncRequestTimeId
                && mSyncCommandRequestStateHanlderAccess.getActiveEngineSyncCommandTimeId() == syncCommand.syncRequestTimeId;
    }

    public void markRequestedEmailsForRetryDownloadBodies() {
        mSyncCatalogAccess.markRequestedEmailsForRetryDownloadBodies();
        // The commit persists the catalog change made on the line above.
        mSyncCatalogAccess.commit();
    }

}
