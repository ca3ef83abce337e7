/*
 * Decides on a background thread whether a sync result should show, hide or leave alone a
 * connection-error popup, and returns that choice as a HandleConnectionErrorResultWrapper with a
 * PopupAction and, for Show, the message text. The constructor only stores the caller's state, and
 * all provider reads happen in doInBackground. A null result is treated as a success and can hide
 * a popup raised earlier for the same account and mailbox. A non-null exception is formatted with
 * the account's display name and filtered by its type. It is then shown only if
 * shouldDisplayErrorAlert finds it relevant to the user.
 */
package com.valvoza.email.activity;

import android.content.Context;

import com.valvoza.email.MessagingExceptionStrings;
import com.valvoza.email.activity.HandleConnectionErrorResultWrapper.PopupAction;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.Locale;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class HandleSyncStatusResultAsyncTask extends EmailAsyncTask<Void, Void, HandleConnectionErrorResultWrapper> {

	
	private final static Logger log = Logger.getLogger(EmailActivity.class);
    /**
     * One hour in milliseconds (3600*1000 = 3,600,000); an error popup is allowed only when the
     * last successful sync is older than this.
     */
    private final long DISPLAY_CONNECTION_ERROR_TIME_TIMEOUT = 3600*1000;
    private Context mContext;
    private MessagingException mResult;
    private boolean mIsUserRequest;
    /**
     * Consulted only when mMailbox is null: true enters the branch marked as combined view, false
     * means no popup.
     */
    private boolean mIsMailboxFound;
    /**
     * Mailbox whose id is compared with the failing mailbox; null switches shouldDisplayErrorAlert
     * to the combined-view branch.
     */
    private Mailbox mMailbox;
    /**
     * Account and mailbox ids of the previous error; used only for a success result to decide
     * whether to hide that earlier popup.
     */
    private long mLastAccountIdError;
    private long mLastMailboxIdError;
    /**
     * Must be greater than zero for a success result to produce Hide.
     */
    private int mProgress;
    protected long mAccountId;
    /**
     * Mailbox the sync result refers to; -1 means no specific mailbox in the combined-view branch.
     */
    protected long mMailboxIdWithConnectionError;
    
	/**
	 * Stores values only, so it is cheap to call on the UI thread; Account and Mailbox lookups
	 * wait until doInBackground.
	 */
	public HandleSyncStatusResultAsyncTask(Context context, Tracker tracker, MessagingException result, long accountId, long mailboxId, 
			Mailbox mailbox, boolean isMailboxFound, long lastAccountIdError, long lastMailboxIdError, int progress,  boolean isUserRequest) {
		super(tracker);
		mContext = context;
		mResult = result;
		mAccountId = accountId;
		mMailboxIdWithConnectionError = mailboxId;
		mMailbox = mailbox;
		mIsMailboxFound = isMailboxFound;
		mLastAccountIdError = lastAccountIdError;
		mLastMailboxIdError = lastMailboxIdError;
		mProgress = progress;
		mIsUserRequest = isUserRequest;
	}	
	
    /**
     * Tests in a fixed order: user request, outbox, displayed mailbox, then combined view; the
     * first test that decides returns, and every other case returns false.
     */
    private boolean shouldDisplayErrorAlert()
    {
        if(mIsUserRequest)
        {
            LogMF.debug(log, "User request. Display the error popup: mailboxId = {0}", mMailboxIdWithConnectionError);
            return true; // always display popup if this request was made by the user
        }
        else
        {
            
            // Loaded before the branches so the outbox test and the combined-view branch share one
            // lookup; it may be null if the id matches no mailbox.
            Mailbox mailboxWithError = Mailbox.restoreMailboxWithId(mContext, mMailboxIdWithConnectionError);
            // Checked before the displayed-mailbox test, so an outbox error is shown even when a
            // different mailbox is on screen.
            if( (mailboxWithError != null) &&
                    (mailboxWithError.mType == Mailbox.TYPE_OUTBOX) )
            {
                LogMF.debug(log, "shouldDisplayErrorAlert() - Outbox folder - always display the error popup for mailboxId = {0}", mMailboxIdWithConnectionError);
                return true; // if this error message refers to outbox folder we will always display popup error
            }
            
            if(mMailbox != null)
            {
                // We check whether this callback was created for the specific mailbox
                long currentDisplayedMailboxId = mMailbox.mId;
                // Example: the mailbox on screen is 12 and the error is for 15, so no popup; only
                // an error for 12 goes on to the time check.
                if(currentDisplayedMailboxId == mMailboxIdWithConnectionError)
                {
                    // we need to make sure that we didn't have a successful sync from this mailbox within the timeout
                    long lastSuccessSync =  mMailbox.mSyncTime;
                    long currentTime = System.currentTimeMillis();
                    // Example: a last sync 90 minutes ago gives 5,400,000 > 3,600,000, so the
                    // popup shows; 30 minutes ago gives 1,800,000, so it does not. A sync time of
                    // 0 always passes the check.
                    if(currentTime - lastSuccessSync > DISPLAY_CONNECTION_ERROR_TIME_TIMEOUT)
                    {
                        LogMF.debug(log, "shouldDisplayErrorAlert()-"
                                    + "Too much time passed from success sync. "
                                    + "Display the error popup mailboxId = {0}, lastSuccessSync = {1}, ",
                                    mMailboxIdWithConnectionError, lastSuccessSync);
                        
                        // if the last success sync time has passed certain timeout 
                        // we will notify the user
                        return true; 
                    }
                    else
                    {
                        // we already had a successful sync in the specified period of time 
                        // we will not display error pop up
                        return false;
                    }
                }
                else
                {
                    LogMF.debug(log, "shouldDisplayErrorAlert() - Non relevant mailbox. Don't display popup error: currentMailBoxId = {0}, callbackMailboxId = {1}",
                            currentDisplayedMailboxId, mMailboxIdWithConnectionError);
                    return false;
                }
                
            }
            else
            {
            	// No mailbox is on screen, so the failing mailbox's own sync time stands in for
            	// the displayed one.
            	if (mIsMailboxFound) { //Combined view
            		// we need to make sure that we didn't have a successful sync from this mailbox within the timeout
                	if (mMailboxIdWithConnectionError == -1L) {
                		LogMF.debug(log, "shouldDisplayErrorAlert() -No mailboxId, don't display the error message", null);
                        return false;
                	} else {
                		// The id points to no stored mailbox, so there is no sync time to compare
                		// against.
                		if (mailboxWithError == null) {
                			LogMF.debug(log, "shouldDisplayErrorAlert() - Can't find the mailbox, don't display the error message, mailboxId = {0}", mMailboxIdWithConnectionError);
                            return false;
                        }
                    	// Reads mailboxWithError rather than mMailbox, because mMailbox is null in
                    	// this branch.
                    	long lastSuccessSync =  mailboxWithError.mSyncTime;
                        long currentTime = System.currentTimeMillis();
                        if(currentTime - lastSuccessSync > DISPLAY_CONNECTION_ERROR_TIME_TIMEOUT)
                        {
                            LogMF.debug(log, "shouldDisplayErrorAlert() - (CombinedView) Too much time passed from success sync. "
                                    + "Display the error popup mailboxId = {0}, lastSuccessSync = {1}, ",
                                    mMailboxIdWithConnectionError, lastSuccessSync);
                            
                            // if the last success sync time has passed certain timeout 
                            // we will notify the user
                            return true; 
                        }
                        else
                        {
                            // we already had a successful sync in the specified period of time 
                            // we will not display error pop up
                            return false;
                        }
                	}
                } else {
                	LogMF.debug(log, "shouldDisplayErrorAlert() - No message fragment installed. Don't diplay the popup: mailboxId = {0}", mMailboxIdWithConnectionError);
                    return false; // no message fragment is installed - no need to display error message
                }
            
            }
        }
        
    }
    
	@Override
	protected HandleConnectionErrorResultWrapper doInBackground(Void... params) {
		// A null result means the sync succeeded; with no match below, control falls through to
		// PopupAction.None.
		if (mResult == null) {
			// All three must hold. For example, progress 1, last error on account 3 and mailbox
			// 15, and this success on account 3 and mailbox 15 gives Hide; a success on mailbox 16
			// does not.
			if ((mProgress > 0) && (mLastAccountIdError == mAccountId)
					&& (mLastMailboxIdError == mMailboxIdWithConnectionError)) {
				LogMF.trace(log,
						"The message will be hidden because we have a success callback: mailboxId = {0}",
						mMailboxIdWithConnectionError);
				return new HandleConnectionErrorResultWrapper(PopupAction.Hide, null);
			}
		} else {

			// A missing account, for example one already removed, ends with PopupAction.None and
			// nothing is logged.
			Account account = Account.restoreAccountWithId(mContext, mAccountId);

			if (account == null) {
				return new HandleConnectionErrorResultWrapper(PopupAction.None, null);
			}

			String exceptionMessage = MessagingExceptionStrings.getErrorString(
					mContext, mResult);
			
			// Example: the text "Connection failed", type 3 and account "Work" give "Connection
			// failed [3] - Work"; Locale.US keeps the number in ASCII digits.
			String input = "%s [%d] - %s";
	        String message = String.format(Locale.US, input, 
	                exceptionMessage, mResult.getExceptionType(), account.mDisplayName);
	            
			
			// ATTACHMENT_NOT_FOUND and NO_ERROR go only to the log in the else branch and never
			// produce a popup.
			if((mResult!=null) && (mResult.getExceptionType() != MessagingException.ATTACHMENT_NOT_FOUND && 
	        		(mResult.getExceptionType() != MessagingException.NO_ERROR))) {
		        LogMF.warn(log,
		        		"handleError() - {0}, [{1}] in account :{2}", exceptionMessage, mResult.getExceptionType(), account.mId);
		        
		        // When this returns false, a qualifying error still ends in PopupAction.None at
		        // the final return.
		        if(shouldDisplayErrorAlert()){
		        	return new HandleConnectionErrorResultWrapper(PopupAction.Show, message);
		        }
	        } else {
	        	LogMF.warn(log,
	            		"handleError() - type : [{0}] in account :{1}", mResult.getExceptionType(), account.mId);
	        }
				
		}
		// Reached by a success that matches no earlier error, by an error type that is only
		// logged, and by an error judged not relevant.
		return new HandleConnectionErrorResultWrapper(PopupAction.None, null);
	}
	
	/**
	 * Only passes the wrapper on to the superclass; this class adds no UI work of its own here.
	 */
	@Override
	protected void onSuccess(final HandleConnectionErrorResultWrapper result) {
		super.onSuccess(result);
		
	    }
}
