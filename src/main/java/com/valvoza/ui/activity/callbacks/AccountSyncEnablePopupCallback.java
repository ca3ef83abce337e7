package com.valvoza.ui.activity.callbacks;

import android.content.ContentResolver;
import android.content.Context;
import android.widget.Toast;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.utility.ProgressTask;
import com.valvoza.ui.R;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * A popup callback for use when account sync is disabled.
 */
public class AccountSyncEnablePopupCallback  implements IMessagesPopupBuilderCallback{


	private static Logger LOG = Logger.getLogger(AccountSyncEnablePopupCallback.class);
	
	/**
	 * when <code>IMessagesPopupBuilderCallback#onAccept</code> triggered
	 * - will enable sync for the account and show a toast with this text resource id on success. 
	 */
	private final int mAcceptTextResID;
	
	/**
	 * Context of caller
	 */
	private final Context mContext;
	
	/**
	 * The id of account to enable sync for
	 */
	private final long mAccountId;
	
	/**
	 * listens to close/hide/release the pop-up
	 */
	private OnHideListner mListner;



	/**
	 * Create new callback.
	 * @param context of caller
	 * @param acceptTextResId - will show a toast after enabling sync for account - with this string 
	 * @param accountId - the user account to enable sync for
	 * @param onHideListner - will be notified when user click on accept / close any popup actions
	 */
	public AccountSyncEnablePopupCallback(Context context, int acceptTextResId, long accountId, OnHideListner onHideListner) {
		mContext = context;
		mAcceptTextResID = acceptTextResId;
		mAccountId = accountId;
		mListner = onHideListner;
	}


	 
	@Override
	public void onClose() {
		LogMF.info(LOG, "onClose() - user press on close pop-up ", null);
		mListner.onHide();
	}

	 
	@Override
	public void onAccept() {
		LogMF.info(LOG, "onAccept() - user press on accept , start to enable master sync!", null);
		// The popup is hidden before the background work starts, so it closes whatever the
		// outcome; the result reaches the user only as a toast.
		mListner.onHide();
		tryEnableAcountSyncAsync();
	}
	
	
	/**
	 * Enables automatic sync for the account determined by given account id.
	 * Type of account is determined by whether it is an EAS account.
	 * Will run in background , after will finish will show a success/failure toast. 
	 */
	private void tryEnableAcountSyncAsync() {
		ProgressTask<Void, Void, Boolean> progressTask= new ProgressTask<Void, Void, Boolean>(mContext,null){

			@Override
			protected Boolean doInBackground(Void... params) {
				try{
					Account userAccount = Account.restoreAccountWithId(mContext, mAccountId);
					// An account that cannot be restored counts as a failure and ends in the
					// failure toast.
					if (userAccount == null){
						return false;
					}
					// The type must match the one the platform account was registered under: EAS
					// accounts use the exchange type, all others the email type. A mismatch
					// changes the sync setting of a different account.
					android.accounts.Account  acct = new android.accounts.Account(
							userAccount.mEmailAddress,
							userAccount.isEasAccount(mContext) ? "com.valvoza.exchange" : "com.valvoza.email");
					ContentResolver.setSyncAutomatically(acct, "com.valvoza.email.provider" , true);
					return true;
				}catch (Exception ex){
					LogMF.error(LOG, ex, "onAccept() - CANNOT enable master sync!", null);
				}				
				return false;
			}
			
			@Override
			public void onSuccessTask(Boolean result) {
				// True shows the caller's text; false shows the generic failure string.
				int messageId = result?mAcceptTextResID:R.string.popup_action_failed;
				
				Toast t = Toast.makeText(mContext,messageId,Toast.LENGTH_SHORT);
				t.show();
			}
		};
		progressTask.executeParallel();
	}


}
