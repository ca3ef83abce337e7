/*
 * Resolves the display names for an account and a mailbox on a background thread, returning a
 * MailBoxInfo or null. The parameters are positional: a Long account id, a Long mailbox id and a
 * Mailbox.Filter. The combined view and smart folders take their names from FolderProperties
 * without reading the provider. Real mailboxes need both the Mailbox and the Account rows to
 * exist. The filter is not copied into the result's mMailboxFilter.
 */
package com.valvoza.email.activity;

import android.content.Context;

import com.valvoza.email.FolderProperties;
import com.valvoza.email.R;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class LoadMailboxInfoTask extends EmailAsyncTask<Object, Void, MailBoxInfo> {

    private static Logger log = Logger.getLogger(LoadMailboxInfoTask.class);
	private Context mContext;
	
	public LoadMailboxInfoTask(Context context, Tracker tracker) {
		super(tracker);
		mContext = context;
	}

	@Override
	protected MailBoxInfo doInBackground(Object... params) {

		// The casts assume at least three params in this order; a missing entry or a wrong type
		// throws here.
		Long accountId = (Long) params[0];
		Long mailboxId = (Long) params[1];
		MailBoxInfo mailboxInfo = null;
		Mailbox.Filter filter = (Mailbox.Filter)params[2];
 
		
		// The combined view takes both the mailbox name and a fixed account label from resources,
		// and no rows are looked up.
		if (accountId == Account.ACCOUNT_ID_COMBINED_VIEW) {
			mailboxInfo = new MailBoxInfo();
			mailboxInfo.mMailboxId = mailboxId;
			mailboxInfo.mMailboxDisplayName = FolderProperties.getInstance(mContext).getCombinedMailboxName(mailboxId, filter);
			mailboxInfo.mAccountId = accountId;
			mailboxInfo.mAccountDisplayName  = mContext.getString(R.string.mailbox_list_account_selector_combined_view);
			return mailboxInfo;
		}
		else {
			//differ between smart folders and real ones
			if (mailboxId < -1L || filter != Mailbox.Filter.NONE) {
				// Smart folders, meaning ids below -1 or any filter other than NONE, have no
				// single owning account, so the account name is left empty.
				mailboxInfo = new MailBoxInfo();
				mailboxInfo.mMailboxId = mailboxId;
				mailboxInfo.mMailboxDisplayName = FolderProperties.getInstance(mContext).getCombinedMailboxName(mailboxId, filter);
				mailboxInfo.mAccountId = accountId;
				mailboxInfo.mAccountDisplayName  = "";
				return mailboxInfo;
				
			}
			Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext,
				mailboxId);
			// A null result means the mailbox or the account could not be loaded; callers must
			// handle null.
			if (mailbox == null) {
				LogMF.warn(log, "LoadMailboxInfoTask - Failed to retreive mailbox with id {0}", mailboxId);
				return null;
			}
			Account account = Account.restoreAccountWithId(mContext, accountId);
			if (account == null) {
				LogMF.warn(log, "LoadMailboxInfoTask - Failed to retreive account with id {0}", accountId);
				return null;
			}
			mailboxInfo = new MailBoxInfo();
			mailboxInfo.mMailboxId = mailboxId;
			mailboxInfo.mMailboxDisplayName = mailbox.mDisplayName;
			mailboxInfo.mAccountId = accountId;
			mailboxInfo.mAccountDisplayName  = account.mDisplayName;
			return mailboxInfo;
		}
	}
	
}
