package com.valvoza.engine.observers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.engine.common.NewAccountCallback;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Compares the account ids from the provider with the shared known-account set and reports
 * additions and removals through the callback.
 */
public class NewAccountObserver extends ContentObserver {


    /**
     * Used as the SQL selection, so only rows whose flags value is non-zero are returned.
     */
    private static final String NOTIFIED_ACCOUNT_SELECTION = "flags";
    // The context that we were created from
    private final Context mContext;
    private final HashSet<Long> m_accounts;
    private static Logger LOG = Logger.getLogger(NewAccountObserver.class);

    private NewAccountCallback m_callback;
    /**
     * Creates a content observer.
     *
     * @param p_handler The handler to run {@link #onChange} on, or null if none.
     */
    public NewAccountObserver(Handler p_handler, Context p_context, NewAccountCallback p_callback,
                              HashSet<Long> p_accounts) {
        super(p_handler);
        mContext = p_context;
        m_callback = p_callback;
        m_accounts = p_accounts;
        LOG.debug("new account observer created !!");
    }

        /**
         * This method is called when a content change occurs. Subclasses should override this method to
         * handle content changes.
         *
         * @param p_selfChange True if this is a self-change notification.
         */
        @Override
        public void onChange(boolean p_selfChange) {
            LOG.trace("onChange() check if there are changes  in accounts .");
            final ContentResolver resolver = mContext.getContentResolver();
            Cursor c =
                    resolver.query(Account.CONTENT_URI, EmailContent.ID_PROJECTION, NOTIFIED_ACCOUNT_SELECTION, null, null);
            HashSet<Long> currentAccounts = new HashSet<Long>();
            final HashSet<Long> newAccountList = new HashSet<Long>();
            final HashSet<Long> removedAccountList = new HashSet<Long>();
            // A null cursor leaves the known accounts unchanged and reports nothing.
            if (c == null) {
                LOG.warn("onChange(); NULL response for account id query");
                return;
            }
            try {
                // Walk through the query results, adding accounts ids to our result
                while (c.moveToNext()) {
                    final long id = c.getLong(0);
                    newAccountList.add(id);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // After this loop, newAccountList holds only unseen ids, and known ids no longer
            // returned go to removedAccountList. For example, known {1,2} and queried {2,3} give
            // new {3} and removed {1}.
            for(long accountId : m_accounts)
            {
                if(!newAccountList.remove(accountId))
                {
                    removedAccountList.add(accountId);
                }
            }

            //these are the new ones
            for (long newAccountId : newAccountList)
            {
                // Callbacks run only after the loop over m_accounts, because they add to and
                // remove from that same set; doing so inside the loop would throw
                // ConcurrentModificationException.
                m_callback.onNewAccount(newAccountId);
            }
            for (long removedAccountId : removedAccountList)
            {
                m_callback.onDeleteAccount(removedAccountId);
            }
        }
    }
