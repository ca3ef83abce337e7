/*
 * Drives the email sync pipeline for a SyncCommand in steps: ID discovery, header fetch, analysis
 * by the analysis manager, then full download of pending emails. Each step is started on the
 * engine and continued from a matching ...Result or ...Finished method. For every step a sync
 * strategy is requested from AccountSyncStratgyFactory for the command, so no strategy is kept
 * between calls. Retryable failures subscribe an alarm and report the failure to the workflow
 * manager, and a final success reports completion to it. The ScanLocalEmails type goes to the DB
 * sync engine instead.
 */
package com.valvoza.booklib.managers;

import com.valvoza.booklib.clients.TimerClient;
import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.data.SyncType;
import com.valvoza.booklib.dataaccess.ISyncStateAccess;
import com.valvoza.booklib.engines.emailsync.DBSyncEngine;
import com.valvoza.booklib.engines.emailsync.EmailSyncEngine;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilReturnValues;
import com.valvoza.booklib.engines.emailsync.IEmailSyncUtilFactory;
import com.valvoza.booklib.engines.emailsync.strategies.ISyncStrategy;
import com.valvoza.booklib.engines.emailsync.strategies.SyncStrategyCallbackStatusResult;
import com.valvoza.booklib.infra.init.Proxy;
import com.valvoza.booklib.pubsub.BookAlarmType;
import com.valvoza.booklib.utils.IAccountDataUtil;

import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Email sync manager is a proxy for the email sync engine. 
 * The manager handles incoming requests using the engine and sends task updates back to the workflow manager
 */
public class EmailSyncMgr implements IEmailSyncMgr {

  private static Logger LOG = Logger.getLogger(EmailSyncMgr.class.getName());

  /**
   * Retry delay in milliseconds: 15 * 60 * 1000 = 900000, which is 15 minutes and matches the log
   * messages.
   */
  private long SYNC_FALIURE_RETRY_INTERVAL = 15 * 60 * 1000;
  
  private final IWorkflowMgr mWorkflowMgr;
  /**
   * ScanForNewEmails steps go through mEngine, while ScanLocalEmails goes only to mDBSyncEngine.
   */
  private final EmailSyncEngine mEngine;
  private IAnalysisMgr mAnalsysMgr;
  private IAccountDataUtil mAccountDataUtli;
  private ISyncStateAccess mSyncStateAccess;
  private IEmailSyncUtilFactory mSyncUtilFacotry;
  private TimerClient mTimerClient;
  private final DBSyncEngine mDBSyncEngine;


  @Inject
  public EmailSyncMgr(@Proxy IWorkflowMgr workflowMgr, @Proxy IEmailSyncMgr selfQueue, EmailSyncEngine engine, @Proxy IAnalysisMgr analsysMgr,
		  IAccountDataUtil accountDataUtli, ISyncStateAccess syncStateAccess, IEmailSyncUtilFactory syncUtilFacotry, TimerClient timerClient, DBSyncEngine dbSyncEngine) {
    mWorkflowMgr = workflowMgr;
    mEngine = engine;
    mAnalsysMgr = analsysMgr;
    mAccountDataUtli = accountDataUtli;
    mSyncStateAccess = syncStateAccess;
    mSyncUtilFacotry = syncUtilFacotry;
    mTimerClient = timerClient;
    mDBSyncEngine = dbSyncEngine;
  }

  @Override
  public void startSync(SyncCommand syncCommand) {
	  // Dispatch is by sync type. A null type, or any type other than the two handled ones, throws
	  // IllegalStateException, and a null command throws NullPointerException here.
	  SyncType syncType = syncCommand.getSyncType();
	  if (SyncType.ScanForNewEmails.equals(syncType)){
		  LOG.info("Starting Scan for new Emails");
		  discoverUnprocessedEmails(syncCommand);
	  }
	  else if (SyncType.ScanLocalEmails.equals(syncType)){
		  LOG.info("Starting Local Scan for Emails");
		  localScanEmails(syncCommand);
	  }
	  else {
		  LOG.error("Unknown command request");
		  throw new IllegalStateException("Unhandeled Sync type recived");
	  }
  }
  
  
  private void localScanEmails(SyncCommand syncCommand) {
	  // Local scans skip the strategy lookup and hand the command straight to the DB sync engine.
	  mDBSyncEngine.discoverNewEmailIds(syncCommand);
  }
  
  
  @Override
  public void discoverUnprocessedEmails(SyncCommand syncCommand){
	LOG.info("discoverUnprocessedEmails started.");
	// The strategy is chosen for this command on each call, and the engine then runs ID discovery
	// with it.
	ISyncStrategy syncStrategy = AccountSyncStratgyFactory.getSyncStrategyForSync(mSyncUtilFacotry, mAccountDataUtli, mSyncStateAccess, syncCommand);
	mEngine.discoverNewEmailsIds(syncStrategy, syncCommand);
  }
  
  
  @Override
  public void discoverUnprocessedEmailsResult(
		  SyncStrategyCallbackStatusResult results,
		  SyncCommand syncTypeAndAccountData) {
	  // Success moves on to the header step with the same command. A retryable failure schedules
	  // the 15-minute alarm before telling the workflow manager. Any other result matches neither
	  // branch, so nothing more happens for this command.
	  if (results.isSuccessfull()){
		  fetchEmailHeaders(syncTypeAndAccountData);
	  }
	  else if (results.shuldRetry()){
		  LOG.warn("Failed fatching ids, rescedule sync in 15 minuts");
		  // The alarm is subscribed under BookAlarmType.WorkFlowManager, so it targets the
		  // workflow manager rather than this class, whose timer method only logs.
		  mTimerClient.subscribeToAlarm(SYNC_FALIURE_RETRY_INTERVAL, BookAlarmType.WorkFlowManager);
		  mWorkflowMgr.handleFailedSyncingEmails(syncTypeAndAccountData);
	  }
  }
  
  
  @Override
  public void fetchEmailHeaders(SyncCommand syncCommand){
	  ISyncStrategy syncStrategy = AccountSyncStratgyFactory.getSyncStrategyForSync(mSyncUtilFacotry, mAccountDataUtli, mSyncStateAccess, syncCommand);
	  mEngine.getHeaders(syncStrategy, syncCommand);
  }
  
  
  @Override
  public void fetchEmailHeadersResult(
		  SyncStrategyCallbackStatusResult results,
		  SyncCommand syncTypeAndAccountData) {
	  // HeadersNotFoundError is let through like success, so analysis still runs when no headers
	  // were found. Other failures follow the same retry rule as the ID step.
	  if (results.isSuccessfull() || results == SyncStrategyCallbackStatusResult.HeadersNotFoundError){
	      mAnalsysMgr.analyzeNewEmails(syncTypeAndAccountData);
	  }
	  else if (results.shuldRetry()){
		  LOG.warn("Failed fatching header data, rescedule sync in 15 minuts");
		  mTimerClient.subscribeToAlarm(SYNC_FALIURE_RETRY_INTERVAL, BookAlarmType.WorkFlowManager);
	      mWorkflowMgr.handleFailedSyncingEmails(syncTypeAndAccountData);
	  }
  }
  
  @Override
  public void analyzeNewEmailsFinished(SyncCommand command) {
	  // Completion of analysis is what triggers the full-download step.
	  fetchFullDataForPendingEmails(command);
  }
  

  @Override
  public void fetchFullDataForPendingEmails(SyncCommand syncCommand){
	  LOG.debug("fetchFullDataForPendingEmails started.");
	  ISyncStrategy syncStrategy = AccountSyncStratgyFactory.getSyncStrategyForSync(mSyncUtilFacotry, mAccountDataUtli, mSyncStateAccess, syncCommand);
	  mEngine.fullyDownloadPendingEmails(syncStrategy, syncCommand);
  }
  
  @Override
  public void fetchFullDataForPendingEmailsResult(
		  SyncStrategyCallbackStatusResult results,
		  SyncCommand syncCommand) {
	  LogMF.debug(LOG, "Fetch full command completed {0}", syncCommand);
	  // A successful chain ends only here, by reporting completion to the workflow manager with
	  // the same command.
	  if (results.isSuccessfull()){
		  mWorkflowMgr.handleFinishedSyncingEmails(syncCommand);
	  }
	  else if (results.shuldRetry()){
		  LOG.warn("Failed fatching full data, rescedule sync in 15 minuts");
		  mTimerClient.subscribeToAlarm(SYNC_FALIURE_RETRY_INTERVAL, BookAlarmType.WorkFlowManager);
	      mWorkflowMgr.handleFailedSyncingEmails(syncCommand);
	  }
  }

  @Override
  public void timer(long timestampMillis) {
    LOG.debug("timer started. " + timestampMillis);

  }

  @Override
  public void emailSyncUtilDiscoverIdsCallback(long accountId, long mailboxId, List<EmailHeader> headers, SyncContext syncContext, SyncCommand syncCommand, EmailSyncUtilReturnValues status) {
	  // A fresh strategy is built for the command and given the returned sync context through
	  // invalidateSyncContext before the engine handles the IDs. The two download callbacks below
	  // follow the same order.
	  ISyncStrategy syncStrategy = AccountSyncStratgyFactory.getSyncStrategyForSync(mSyncUtilFacotry, mAccountDataUtli, mSyncStateAccess, syncCommand);
	  syncStrategy.invalidateSyncContext( syncContext);
	  mEngine.emailSyncUtilDiscoverIdsCallback(accountId, mailboxId, headers, syncStrategy, syncCommand, status);
  }

  @Override
  public void emailSyncUtilGetEmailHeadersCallback(long accountId,
		  long mailboxId, List<EmailHeader> headers,
		  SyncContext syncContext,
		  SyncCommand syncCommand, EmailSyncUtilReturnValues status) {
	  ISyncStrategy syncStrategy = AccountSyncStratgyFactory.getSyncStrategyForSync(mSyncUtilFacotry, mAccountDataUtli, mSyncStateAccess, syncCommand);
	  syncStrategy.invalidateSyncContext( syncContext);
	  mEngine.emailSyncUtilGetEmailHeadersCallback(accountId, mailboxId, headers, syncStrategy, syncCommand, status);
	
  }

  @Override
  public void emailSyncUtilDowloadFullEmailCallback(long accountId,
		  long mailboxId, List<EmailBodyModel> emails,
		  SyncContext syncContext,
		  SyncCommand syncCommand, EmailSyncUtilReturnValues status) {
	  ISyncStrategy syncStrategy = AccountSyncStratgyFactory.getSyncStrategyForSync(mSyncUtilFacotry, mAccountDataUtli, mSyncStateAccess, syncCommand);
	  syncStrategy.invalidateSyncContext( syncContext);
	  mEngine.emailSyncUtilDowloadFullEmailCallback(accountId, mailboxId, emails, syncStrategy, syncCommand, status);
	  
  }

  @Override
  public void markRequestedEmailsForRetryDownloadBodies() {
	  // Delegates to the engine without any command or strategy.
	  mEngine.markRequestedEmailsForRetryDownloadBodies();
  }
  
}
