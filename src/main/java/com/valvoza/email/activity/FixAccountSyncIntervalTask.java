/*
 * Runs in the background over every stored account and repairs sync settings according to
 * protocol. An account whose interval is -1 first has automatic sync turned off in the platform
 * sync framework. It then gets a new interval written to the provider: -2 for Exchange, 5 for any
 * other protocol. An Exchange account with an interval other than -1 or -2 instead has its
 * pushable mailboxes updated to that interval through ExchangeService. An account whose protocol
 * can't be read is logged and skipped, and a null account array ends the task at once.
 */
package com.valvoza.email.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.exchange.ExchangeService;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * An asynchronous task that fixes accounts whose sync interval is set to -1 in the DB,
 * and updates the pushable mailboxes of Exchange accounts that are not set to push.
 */
public class FixAccountSyncIntervalTask extends EmailAsyncTask<Void, Void, Void> {

    /**
     * The interval written for non-Exchange accounts found at -1.
     */
    private static final int IMAP_DEFAULT_SYNC_INTERVAL = 5;
    private static final Logger LOG = Logger.getLogger(FixAccountSyncIntervalTask.class);
    private Context mContext;

    public FixAccountSyncIntervalTask(Context context){
        super(null);
        mContext = context;
    }
    @Override
    protected Void doInBackground(Void... params) {
        Account[] accounts = Account.getAllAccounts(mContext);
        if (accounts == null){
            LogMF.info(LOG, "FixAccountSyncIntervalTask failed to get accounts", null);
            return null;
        }


        for (Account account : accounts){
            long accountId = account.mId;
            String accountEmail = account.mEmailAddress;
            int accountSyncInterval = account.mSyncInterval;
            String protocol = Account.getProtocol(mContext, accountId);

            if (protocol == null) {
                LogMF.warn(LOG, "FixAccountSyncIntervalTask failed to get protocol for account: {0}", accountId);
            } else {
                // Only the protocol string eas counts as Exchange; any other value takes the
                // non-Exchange path.
                boolean isExchangeAccount = protocol.equals("eas");

                if (accountSyncInterval == -1) {
                    ContentValues cv = new ContentValues();

                    android.accounts.Account acct;
                    if (isExchangeAccount) {
                        // The platform account type depends on the protocol, so the sync setting
                        // below targets the matching platform account.
                        acct = new android.accounts.Account(accountEmail, "com.valvoza.exchange");
                        // -2: push
                        cv.put("syncInterval", -2);
                    } else {
                        acct = new android.accounts.Account(accountEmail, "com.valvoza.email");
                        cv.put("syncInterval", IMAP_DEFAULT_SYNC_INTERVAL);
                    }

                    LogMF.info(LOG, "FixAccountSyncIntervalTask update account manager sync option: {0}, protocol = {1}", accountId, protocol);
                    // Automatic sync is turned off for both protocols before the new interval is
                    // written.
                    ContentResolver.setSyncAutomatically(acct, "com.valvoza.email.provider", false);

                    LogMF.info(LOG, "FixAccountSyncIntervalTask update account sync interval: {0}, protocol = {1}", accountId, protocol);
                    // The selection matches on the id alone, so only this account's row is
                    // updated.
                    mContext.getContentResolver().update(Account.CONTENT_URI, cv, "_id=" + accountId, null);
                } else if (accountSyncInterval != -2 && isExchangeAccount) {
                    updateAccountPushableMailboxes(accountId, accountSyncInterval);
                }
            }

        }

        // The task produces no result; all its effects are the provider and sync-framework updates
        // made above.
        return null;
    }

    private void updateAccountPushableMailboxes(long accountId, int accountSyncInterval){
        ExchangeService.updatePushableMailboxesSyncInterval(mContext.getContentResolver(), accountId, accountSyncInterval);
        LogMF.info(LOG, "FixAccountSyncIntervalTask update account sync interval: {0}, interval = {1}", accountId, accountSyncInterval);
    }
}
