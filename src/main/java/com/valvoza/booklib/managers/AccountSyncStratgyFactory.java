package com.valvoza.booklib.managers;

import com.valvoza.booklib.data.AccountType;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.dataaccess.ISyncState;
import com.valvoza.booklib.dataaccess.ISyncStateAccess;
import com.valvoza.booklib.engines.emailsync.IEmailSyncUtilFactory;
import com.valvoza.booklib.engines.emailsync.strategies.EASSyncStrategy;
import com.valvoza.booklib.engines.emailsync.strategies.GmailSyncStrategy;
import com.valvoza.booklib.engines.emailsync.strategies.ISyncStrategy;
import com.valvoza.booklib.engines.emailsync.strategies.ImapSyncStrategy;
import com.valvoza.booklib.utils.IAccountDataUtil;

import org.apache.log4j.Logger;

/**
 * A Factory for creating {@link ISyncStrategy}s according to the account protocol  
 */
public class AccountSyncStratgyFactory {
    private static final Logger LOG = Logger.getLogger(AccountSyncStratgyFactory.class.getName());

    /**
     * Returns a strategy, parameterized according to the account type stored in the command.
     */
    public static ISyncStrategy getSyncStrategyForSync(IEmailSyncUtilFactory emailSyncUtilFactory, IAccountDataUtil accountDataUtil, ISyncStateAccess syncStateAccess,
	    SyncCommand syncCommand) {
	
	if(LOG.isDebugEnabled()){
	LOG.debug("Account type is: " + syncCommand.accountType);
	}
	// Checked before the sync state lookup, so an empty command never reaches the state access.
	// The debug log above still reads the command first.
	if(syncCommand.isEmptyCommand()){
	    throw new IllegalStateException("The command can't be empty. Check SyncCommand.isEmpty()");
	}

    // The state is looked up by both account id and type, then handed to the chosen strategy.
    ISyncState syncState = syncStateAccess.getSyncState(syncCommand.accountId,syncCommand.accountType);
	AccountType acccountType = syncCommand.accountType;
	// A null account type throws NullPointerException from the switch. A type without a case
	// raises IllegalStateException.
	switch (acccountType) {
	case Exchange:
	    return new EASSyncStrategy(emailSyncUtilFactory.getEasSyncUtil(), syncState);
	case Imap:
	     return new ImapSyncStrategy(emailSyncUtilFactory.getImapSyncUtil(), syncState);
	case Gmail:
        return new GmailSyncStrategy(emailSyncUtilFactory.getGmailSyncUtil(), syncState);
	default:
	    throw new IllegalStateException("Not implemented strategy for this account type");
	}

    }

}
