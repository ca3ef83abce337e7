/*
 * Drives the IMAP sync steps as request/result pairs. Each request method hands work, or an
 * immediate completion, to ImapSyncUtil. The matching on...Result method turns the util's outcome
 * into an ISyncStrategyCallback status. UID discovery and header download fetch nothing here and
 * report completion with empty lists at once. getHeaders and fullyDownloadPendingEmails read
 * whatever context discoverEmailUids last stored in mSyncState.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.dataaccess.ISyncState;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilReturnValues;
import com.valvoza.booklib.engines.emailsync.IEmailSyncUtil;
import com.valvoza.booklib.engines.emailsync.ImapSyncUtil;
import com.valvoza.booklib.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ImapSyncStrategy extends BaseSyncStrategy {
	private static final Logger LOG = Logger.getLogger(ImapSyncStrategy.class);
     
	protected ImapSyncUtil mEmailSyncUtil;
	
	public ImapSyncStrategy( IEmailSyncUtil emailSyncUtil,
			ISyncState syncState ) {
		super(syncState);
		// The cast makes ImapSyncUtil a precondition: any other IEmailSyncUtil implementation
		// fails here with ClassCastException.
		mEmailSyncUtil = (ImapSyncUtil)emailSyncUtil;
	}

	@Override
	public void discoverEmailUids( SyncContext syncContext, SyncCommand syncCommand, ISyncStrategyCallback callback ) {
		LogMF.debug(LOG, "discoverEmailUids() - started. {0}",syncCommand);
		// Stores the window so later steps can fetch it through getCurrentSyncContext.
		mSyncState.updateSyncContext( syncContext );
		// Reports discovery finished at once with an empty ID list, bundling context and command
		// for the result path.
		mEmailSyncUtil.getRangeOfMessagesIdFinished( syncCommand.accountId, syncCommand.mailboxId,  new ArrayList<>(), CommonUtils.syncContextAndCommnadToBundle( syncContext, syncCommand) );
		

	}
	
	@Override 
	public void getHeaders( Collection<String> emailIds, SyncCommand syncCommand, ISyncStrategyCallback callback  ) {
		LogMF.debug(LOG, "getHeaders() - started. {0}",syncCommand);
		SyncContext syncContext = mSyncState.getCurrentSyncContext();
		// Header download by ID is refused for IMAP: a non-empty request first reports
		// not-supported, and the finished notice below is still sent in every case.
		if ( ( emailIds != null ) && ( emailIds.size() > 0) ) {
			LOG.error("getHeaders() - IMAP SYNC doesn not support header downloads");
			mEmailSyncUtil.downloadHeadersNotSupported( syncCommand.accountId, syncCommand.mailboxId, CommonUtils.syncContextAndCommnadToBundle( syncContext, syncCommand ) );
		}
		mEmailSyncUtil.downloadPendingHeadersFinished( syncCommand.accountId, syncCommand.mailboxId,  new ArrayList<>(), CommonUtils.syncContextAndCommnadToBundle( syncContext, syncCommand) );
		
	}
	


	@Override
	public void fullyDownloadPendingEmails(Collection<String> emailIds,SyncCommand syncCommand, ISyncStrategyCallback callback, long mailBoxId) {
		// Delegates the body download with the context stored during discovery.
		mEmailSyncUtil.fullyDownloadPendingEmails( mSyncState.getCurrentSyncContext( ), syncCommand, emailIds, mailBoxId);
	}




	@Override
	public void onDiscoverEmailUidsResult( SyncCommand syncCommand, EmailSyncUtilReturnValues result, Collection<EmailHeader> headers, ISyncStrategyCallback callback ) {
		// Ignores the result and headers and always reports NoMore, so discovery completes in one
		// round.
		callback.onDiscoverEmailsResult( SyncStrategyCallbackStatusResult.NoMore, syncCommand );
		
	}

	@Override
	public void onGetHeadersResult( SyncCommand syncCommand, EmailSyncUtilReturnValues result, Collection<EmailHeader> headers, ISyncStrategyCallback callback ) {
		// Only these two result values produce a callback; for any other result the callback is
		// not called.
		if (result == EmailSyncUtilReturnValues.NoMoreEmailsInWindow ) {
			callback.onGetHeadersResult( SyncStrategyCallbackStatusResult.NoMore, syncCommand );
		} else if ( result == EmailSyncUtilReturnValues.HeadersNotFoundError )	
			callback.onGetHeadersResult( SyncStrategyCallbackStatusResult.HeadersNotFoundError, syncCommand );
	}


	
	@Override
	public void onFullyDownloadPendingEmailsResult(SyncCommand syncCommand, EmailSyncUtilReturnValues result, Collection<EmailBodyModel> emails, ISyncStrategyCallback callback) {
		// A fresh helper for each result wraps the sync state and the caller's callback for
		// completion handling.
		ImapSyncUtilCallback callbackHelper = new ImapSyncUtilCallback( mSyncState, callback );
		callbackHelper.onFullyDownloadPendingEmailsComplete(emails, result, syncCommand);
	}


}
