package com.valvoza.ui.activity.callbacks;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * A popup callback for use when account periodical sync is disabled.
 * On accept opens the account settings.
 */
public class AccountSyncIntervalChangePopupCallback  implements IMessagesPopupBuilderCallback{


	private static Logger LOG = Logger.getLogger(AccountSyncIntervalChangePopupCallback.class);

	/**
	 * when <code>IMessagesPopupBuilderCallback#onAccept</code> triggered
	 * - will show a toast with this text resource id. 
	 */
	private final int mAcceptTextResID;

	/**
	 * Context of caller
	 */
	private final Context mContext;

	/**
	 * The id of account to change periodical sync for
	 */
	private final long mAccountId;

	/**
	 * Intent to account settings view:  will be send using
	 * <code>android.content.Context#startActivity(android.content.Intent)</code> 
	 * in <code>IMessagesPopupBuilderCallback#onAccept()</code>
	 */
	private final Intent mAccountSettingIntent;

	/**
	 * listens to close/hide/release the pop-up
	 */
	private OnHideListner mListner;



	/**
	 * The account id is used only in the log message; the intent is started unchanged on accept.
	 */
	public AccountSyncIntervalChangePopupCallback(Context context,
			Intent accountSettingIntent, long accountId, int acceptTextResId, OnHideListner listner) {
		mContext = context;
		mAccountSettingIntent = accountSettingIntent;
		mAccountId = accountId;
		mAcceptTextResID = acceptTextResId;
		mListner = listner;
	}


	@Override
	public void onClose() {
		LogMF.info(LOG, "onClose() - user press on close pop-up ", null);
		mListner.onHide();
	}

	@Override
	public void onAccept() {
		LogMF.info(LOG, "onAccept() - user press on accept , open Settings , account id:{0}!" , mAccountId);
		// The popup is hidden before leaving for the settings screen.
		mListner.onHide();
		
		// If mContext is not an Activity, the intent must carry FLAG_ACTIVITY_NEW_TASK or this
		// call throws. The toast is shown after settings open, with the long duration.
		mContext.startActivity(mAccountSettingIntent);
		Toast t = Toast.makeText(mContext, mAcceptTextResID, Toast.LENGTH_LONG);
		t.show();
	}


}
