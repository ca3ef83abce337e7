/*
 * Turns each IEmailSyncMgr call into a queued command. Every method here wraps its arguments in
 * the nested Msg of the matching command class and enqueues it on the injected pub/sub, then
 * returns at once. The real work happens later, when the Msg is polled out of the queue and that
 * command's runner calls the receiver's method of the same name. None of these methods returns
 * anything. Outcomes come back as further enqueued messages, such as the *Result and *Callback
 * commands, which this same class also enqueues. The only state is the pub/sub reference.
 */
package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilReturnValues;
import com.valvoza.booklib.engines.emailsync.strategies.SyncStrategyCallbackStatusResult;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.pubsub.IPubSub;

import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * A proxy class that implements the methods of the {@link IEmailSyncMgr} interface. Each method in
 * this class puts the corresponding message into the pub/sub queue.
 *
 */
public class EmailSyncMgrProxy implements IEmailSyncMgr {
    /**
     * Set once by the constructor and used by every method. If it is null, each call throws a
     * NullPointerException after logging.
     */
    private final IPubSub mPubSub;

    /**
     * Static and not final, so one logger serves all instances.
     */
    private static Logger LOG = Logger.getLogger(EmailSyncMgrProxy.class.getName());

    /**
     * Ctor.
     *
     * @param pubsub - The pub/sub mechanism to use.
     */
    @Inject
    public EmailSyncMgrProxy(IPubSub pubsub) {
        mPubSub = pubsub;
    }

    /**
     * The Msg keeps this same SyncCommand reference, so later changes to the object are visible
     * when the command runs.
     */
    @Override
    public void discoverUnprocessedEmails(SyncCommand syncReqId) {
        LOG.debug("discoverUnprocessedEmails started.");
        mPubSub.enqueue(new DiscoverUnprocessedEmails.Msg(syncReqId));
    }

    @Override
    public void fetchFullDataForPendingEmails(SyncCommand syncReqId) {
        LOG.debug("fetchFullDataForPendingEmails started.");
        mPubSub.enqueue(new FetchFullDataForPendingEmails.Msg(syncReqId));
    }

    /**
     * The timestamp is forwarded as it is; no clock is read here.
     */
    @Override
    public void timer(long timeStampInMillis) {
        LOG.debug("timer started.");
        mPubSub.enqueue(new TimerEmailSyncMgr.Msg(timeStampInMillis));
    }

    /**
     * This is the only method that logs at info. Sync starts are still recorded when debug output
     * is filtered.
     */
    @Override
    public void startSync(SyncCommand syncReqId) {
        LOG.info("startSync started.");
        mPubSub.enqueue(new EmailSyncMangerStartSync.Msg(syncReqId));
    }

    @Override
    public void fetchEmailHeaders(SyncCommand syncReqId) {
        LOG.debug("fetchEmailHeaders started.");
        mPubSub.enqueue(new FetchEmailHeaders.Msg(syncReqId));
    }

    /**
     * Like the other two *Result methods, this pairs the combined strategy status with the
     * session's SyncCommand. The runner later passes them to the receiver in the same order.
     */
    @Override
    public void discoverUnprocessedEmailsResult(SyncStrategyCallbackStatusResult retValues, SyncCommand syncReqId) {
        LOG.debug("discoverUnprocessedEmailsResult started.");
        mPubSub.enqueue(new DiscoverUnprocessedEmailsResult.Msg(retValues, syncReqId));
    }

    @Override
    public void fetchEmailHeadersResult(SyncStrategyCallbackStatusResult retValues, SyncCommand syncReqId) {
        LOG.debug("fetchEmailHeadersResult started.");
        mPubSub.enqueue(new FetchEmailHeadersResult.Msg(retValues, syncReqId));
    }

    @Override
    public void fetchFullDataForPendingEmailsResult(SyncStrategyCallbackStatusResult retValues, SyncCommand syncReqId) {
        LOG.debug("fetchFullDataForPendingEmailsResult started.");
        mPubSub.enqueue(new FetchFullDataForPendingEmailsResult.Msg(retValues, syncReqId));
    }

    /**
     * The six arguments go into a BigSystemMsg subclass in the same order. The header list travels
     * by reference rather than as a copy.
     */
    @Override
    public void emailSyncUtilDiscoverIdsCallback(long accountId, long mailboxId, List<EmailHeader> discoveredEmailids,
            SyncContext syncContext, SyncCommand syncCommand, EmailSyncUtilReturnValues status) {
        LOG.debug("emailSyncUtilDiscoverIdsCallback started.");
        mPubSub.enqueue(new EmailSyncUtilDiscoverIdsCallback.Msg(accountId, mailboxId, discoveredEmailids, syncContext,
                syncCommand, status));
    }

    @Override
    public void emailSyncUtilGetEmailHeadersCallback(long accountId, long mailboxId, List<EmailHeader> fetchedHeaders,
            SyncContext syncContext, SyncCommand syncCommand, EmailSyncUtilReturnValues status) {
        LOG.debug("emailSyncUtilGetEmailHeadersCallback started.");
        mPubSub.enqueue(new EmailSyncUtilGetEmailHeadersCallback.Msg(accountId, mailboxId, fetchedHeaders, syncContext,
                syncCommand, status));
    }

    /**
     * The same pattern as the two callbacks above, but this one carries full email bodies instead
     * of headers.
     */
    @Override
    public void emailSyncUtilDowloadFullEmailCallback(long accountId, long mailboxId, List<EmailBodyModel> emails,
            SyncContext syncContext, SyncCommand syncCommand, EmailSyncUtilReturnValues status) {
        LOG.debug("emailSyncUtilDowloadFullEmailCallback started.");
        mPubSub.enqueue(new EmailSyncUtilDowloadFullEmailCallback.Msg(accountId, mailboxId, emails, syncContext,
                syncCommand, status));

    }

    @Override
    public void analyzeNewEmailsFinished(SyncCommand syncCommand) {
        LOG.debug("analyzeNewEmailsFinished started.");
        mPubSub.enqueue(new AnalyzeNewEmailsFinished.Msg(syncCommand));
    }

    /**
     * Takes no arguments, so the enqueued Msg carries no data.
     */
    @Override
    public void markRequestedEmailsForRetryDownloadBodies() {
        LOG.debug("markRequestedEmailsForRetryDownloadBodies started.");
        mPubSub.enqueue(new MarkRequestedEmailsForRetryDownloadBodies.Msg());

    }

}
