/*
 * Shared IEmailSyncUtil steps that forward each sync request to MailServiceExplicitCommands,
 * packing the sync context and command into one bundle through CommonUtils so that the mail
 * service call carries both.
 */
package com.valvoza.booklib.engines.emailsync;

import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.utils.CommonUtils;

import java.util.Collection;

/**
 * Base class that groups together common logic that is reused in multiple sync flows.
 * 
 */
public abstract class BaseSyncUtil implements IEmailSyncUtil {

	protected MailServiceExplicitCommands mMailServiceCommands;
	
	public BaseSyncUtil(MailServiceExplicitCommands mailServiceCommands) {
		super();
		mMailServiceCommands = mailServiceCommands;
	}


	/**
	 * Asks for the message ids of the context's mailbox between the window's start and end times.
	 */
	@Override
	public void discoverEmailUids(SyncContext syncContext, SyncCommand syncCommand) {
		mMailServiceCommands.getRangeOfMessagesId(syncContext.accountId, syncContext.mailboxId,
				syncContext.getStartTime(), syncContext.getEndTime(), 
				CommonUtils.syncContextAndCommnadToBundle(syncContext, syncCommand));						
	}


	@Override
	public void downloadPendingHeaders(SyncContext syncContext, SyncCommand syncCommand, Collection<String> ids) {
		mMailServiceCommands.downloadPendingHeaders(syncContext.accountId, 
				syncContext.mailboxId, ids, CommonUtils.syncContextAndCommnadToBundle(syncContext, syncCommand));					
	}


	/**
	 * Unlike the other two methods, the mailbox comes from the mailBoxId argument and not from
	 * syncContext.mailboxId, so callers can target another mailbox of the same account.
	 */
	@Override
	public void fullyDownloadPendingEmails(SyncContext syncContext, SyncCommand syncCommand, Collection<String> ids, long mailBoxId) {
		mMailServiceCommands.fullyDownloadPendingEmails(syncContext.accountId, 
				mailBoxId, ids, CommonUtils.syncContextAndCommnadToBundle(syncContext, syncCommand));					
	}

}
