/*
 * Re-adds a list of accounts to the Android AccountManager in the background and reports
 * completion through OnAddAccountManagerAccountsCompleted. doInBackground records how many
 * accounts are expected, then passes each one to MailService.setupAccountManagerAccount with the
 * shared mAccountManagerCallback. Each callback run bumps a counter, and once the counter reaches
 * the expected count, onFinish receives the original list. A null or empty list skips the
 * AccountManager and finishes immediately.
 */
package com.valvoza.email.activity.tasks;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.valvoza.email.service.MailService;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.Utility;

import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class RestoreMissingAccountsToAccountManagerTask extends EmailAsyncTask<Void, Void, Void> {
    private static Logger LOG = Logger.getLogger(RestoreMissingAccountsToAccountManagerTask.class);
    /**
     * Stays -1 only when the list is null, and that case finishes directly without waiting for
     * callbacks.
     */
    private int mMissingAccountsCount = -1;
    /**
     * Counts AccountManager callbacks received so far.
     */
    private int mAddedAccountsCounter = 0;
    private final Context mContext;
    private List<Account> mMissingAccounts;
    private OnAddAccountManagerAccountsCompleted mCallback;

    public RestoreMissingAccountsToAccountManagerTask(Context context, List<Account> missingAccounts, OnAddAccountManagerAccountsCompleted callback) {
        // Built with no tracker.
        super(null);
        mContext = context;
        mMissingAccounts = missingAccounts;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("doInBackground() - START..");
        }
        if(mMissingAccounts != null) {
            mMissingAccountsCount = mMissingAccounts.size();
        }
        // For example, an empty list sets the count to 0 and calls onFinish right away with that
        // empty list. No callback is ever registered.
        if (mMissingAccounts == null || mMissingAccounts.isEmpty()) {
            onAddAllTypeAccounts();
            return null;
        }
        for(Account account : mMissingAccounts) {
            LogMF.info(LOG, "doInBackground() - try add Account to AccountManager: {0}",Utility.getNonPrivateEmailAddress(account.mEmailAddress));
            MailService.setupAccountManagerAccount(mContext, account, true, false, false, mAccountManagerCallback);
        }  
        return null;
    }
    
    private void onAddAllTypeAccounts(){
        LogMF.info(LOG, "onAddAllTypeAccounts() - All accounts restored succesfully." ,null);
        // mCallback must be non-null. It receives the same list reference the task was built with.
        mCallback.onFinish(mMissingAccounts);
    }
    

    /**
     * A single callback instance is shared by all accounts, so the counter aggregates their
     * completions.
     */
    AccountManagerCallback<Bundle> mAccountManagerCallback = new AccountManagerCallback<Bundle>() {
    	@Override
    	public void run(AccountManagerFuture<Bundle> future) {
    		// The future's result is never read, so a completion counts whether the add succeeded
    		// or failed.
    		mAddedAccountsCounter++;
    		LogMF.info(LOG, "mAccountManagerCallback - Callback method, counter is {0}. We have to add {1}.", mAddedAccountsCounter, mMissingAccountsCount);
    		// Example: with 3 accounts, the third callback makes the counter 3, which is at least
    		// 3, so finish fires.
    		if(mAddedAccountsCounter >= mMissingAccountsCount) {
    			if (LOG.isInfoEnabled()) {
                    LOG.info("mAccountManagerCallback - finished adding all accounts");
                }
    			onAddAllTypeAccounts();
    		}
    	}
    };

    /**
     * Restore accounts callbacks interface
     */	
    public interface OnAddAccountManagerAccountsCompleted {
        public void onFinish(List<Account> accounts);
    }
}
