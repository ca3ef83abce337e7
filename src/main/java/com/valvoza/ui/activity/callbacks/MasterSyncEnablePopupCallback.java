package com.valvoza.ui.activity.callbacks;

import android.content.ContentResolver;
import android.content.Context;
import android.widget.Toast;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * a popup callback for use when master sync is disabled.
 */
public class MasterSyncEnablePopupCallback  implements IMessagesPopupBuilderCallback{

	
	private static Logger LOG = Logger.getLogger(MasterSyncEnablePopupCallback.class);
	
	/**
	 * when <code>IMessagesPopupBuilderCallback#onAccept</code> triggered
	 * - will trigger 'enable master sync' and show a toast with this text resource id. 
	 */
	private final int mAcceptTextResID;
	
	/**
	 * Context of caller
	 */
	private final Context mContext;
	
	/**
	 * listens to close/hide/release the pop-up
	 */
	private OnHideListner mListner;


	/**
	 * Create new callback to enable master sync.
	 * @param context of caller
	 * @param acceptTextResId - will show a toast with this string and duration <code>Toast.LENGTH_SHORT</code>
	 * after enabling master sync
	 * @param onHideListner - will be notified when user click on accept / close any popup actions
	 */
	public MasterSyncEnablePopupCallback(Context context, int acceptTextResId, OnHideListner onHideListner) {
		mContext = context;
		mAcceptTextResID = acceptTextResId;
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
		
		// onHide runs inside the try, so an exception from the listener skips enabling sync and is
		// only logged.
		try{
			mListner.onHide();
			// Turns on sync for every account on the device, not only one. It runs on the calling
			// thread, unlike the per-account callback.
			ContentResolver.setMasterSyncAutomatically(true);
			Toast t = Toast.makeText(mContext,mAcceptTextResID,Toast.LENGTH_SHORT);
			t.show();
		}catch (Exception ex){
			LogMF.error(LOG, ex, "onAccept() - CANNOT enable master sync!", null);
		}
	}


}
