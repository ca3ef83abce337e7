/*
 * Contract for the email sync service. It has step methods that start work, paired ...Result
 * methods that carry a status and the same command onward, and three callbacks that return IDs,
 * headers or bodies together with a sync context and a status. EmailSyncMgr implements it and is
 * also injected with a @Proxy instance of it.
 */
package com.valvoza.booklib.managers;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilReturnValues;
import com.valvoza.booklib.engines.emailsync.strategies.SyncStrategyCallbackStatusResult;

import java.util.List;

public interface IEmailSyncMgr extends IService {

  public void startSync(SyncCommand syncCommand);
  public void discoverUnprocessedEmails(SyncCommand syncCommand);
  public void discoverUnprocessedEmailsResult(SyncStrategyCallbackStatusResult results, SyncCommand syncCommand);
  public void fetchEmailHeaders(SyncCommand syncCommand);
  public void fetchEmailHeadersResult(SyncStrategyCallbackStatusResult results, SyncCommand syncCommand);
  public void analyzeNewEmailsFinished(SyncCommand syncCommand);
  public void fetchFullDataForPendingEmails(SyncCommand syncCommand);
  public void fetchFullDataForPendingEmailsResult(SyncStrategyCallbackStatusResult results, SyncCommand syncCommand);

  /**
   * Each callback carries the account and mailbox ids, the list that was read, the sync context to
   * apply to a new strategy, the originating command and a status.
   */
  public void emailSyncUtilDiscoverIdsCallback(long accountId, long mailboxId, List<EmailHeader> ids, SyncContext syncContext, SyncCommand syncCommand, EmailSyncUtilReturnValues status);
  public void emailSyncUtilGetEmailHeadersCallback(long accountId, long mailboxId, List<EmailHeader> emails, SyncContext syncContext, SyncCommand syncCommand, EmailSyncUtilReturnValues status);
  public void emailSyncUtilDowloadFullEmailCallback(long accountId, long mailboxId, List<EmailBodyModel> emails, SyncContext syncContext, SyncCommand syncCommand, EmailSyncUtilReturnValues status);

  public void markRequestedEmailsForRetryDownloadBodies();
}
