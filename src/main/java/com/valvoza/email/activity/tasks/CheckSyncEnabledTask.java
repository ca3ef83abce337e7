/*
 * Checks in the background whether one account can auto-sync and, if it cannot, shows a custom
 * toast that explains why and may offer an action. doInBackground asks the RefreshManager
 * singleton for a SyncState and hands it to onSuccess. For any state other than SYNC_ACTIVE,
 * onSuccess inflates the popup layout and wraps it in a toast. It then chooses a message string
 * and an optional action callback for that state, fills the popup with MessagesPopupBuilder and
 * shows the toast.
 */
package com.valvoza.email.activity.tasks;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.valvoza.email.R;
import com.valvoza.email.RefreshManager;
import com.valvoza.email.activity.MessagesPopupBuilder;
import com.valvoza.email.activity.setup.AccountSettings;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.ui.activity.ToastCustomView;
import com.valvoza.ui.activity.ToastManager;
import com.valvoza.ui.activity.callbacks.AccountSyncEnablePopupCallback;
import com.valvoza.ui.activity.callbacks.AccountSyncIntervalChangePopupCallback;
import com.valvoza.ui.activity.callbacks.IMessagesPopupBuilderCallback;
import com.valvoza.ui.activity.callbacks.MasterSyncEnablePopupCallback;

/**
 * AsyncTask that checks if the account can be synced;
 * if there is a problem we display an error toast
 */
public class CheckSyncEnabledTask extends EmailAsyncTask<Void, Void, RefreshManager.SyncState> {

    /**
     * Account whose sync state is checked; it is also passed to the account-specific popup
     * callbacks.
     */
    private final long mAccountId;
    private final Context mContext;

    public CheckSyncEnabledTask(Context context, Tracker tracker, long aAccountId) {
        super(tracker);
        mContext = context;
        mAccountId = aAccountId;
    }

    @Override
    protected RefreshManager.SyncState doInBackground(Void... params) {
        // The SyncState returned here is the argument onSuccess receives.
        return RefreshManager.getInstance(mContext).canPerformAutoSync(mAccountId);
    }

    @Override
    protected void onSuccess(RefreshManager.SyncState result) {

        // An active sync needs no message, so nothing is inflated or shown.
        if (result == RefreshManager.SyncState.SYNC_ACTIVE) {
            return;
        }

        // display error description toast
        View v = LayoutInflater.from(mContext).inflate(R.layout.sync_disabled_popup, null);
        // The toast is built before the switch because the callbacks take it as a constructor
        // argument.
        ToastCustomView toast = ToastManager.getInstance().getToast(v, 5000);
        // Every branch, including default, assigns this exactly once, which the final declaration
        // requires.
        final int messageId;
        // Stays null for ACCOUNT_NOT_EXIST and for the default case, so the popup is built without
        // an action callback there.
        IMessagesPopupBuilderCallback popupCallBack = null;
        switch (result) {
            case MASTER_SYNC_DISABLED:
                messageId = R.string.master_sync_disabled_toast;
                popupCallBack = new MasterSyncEnablePopupCallback(mContext, R.string.enable_auto_sync, toast);
                break;
            case ACCOUNT_SYNC_DISABLED:
                messageId = R.string.account_sync_disabled_toast;
                popupCallBack = new AccountSyncEnablePopupCallback(mContext,
                        R.string.enable_account_sync, mAccountId, toast);
                break;
            case ACCOUNT_SYNC_INTERVAL_NEVER:
                messageId = R.string.account_sync_interval_never_toast;
                // The intent opens the settings of this account, and the callback receives it.
                final Intent accountSettingIntent = AccountSettings.createAccountSettingsIntent(mContext, mAccountId, null);
                popupCallBack = new AccountSyncIntervalChangePopupCallback(mContext, accountSettingIntent, mAccountId,
                        R.string.account_sync_interval_never_help_toast, toast);
                break;
            // A missing account reuses the account-sync-disabled text but offers no action.
            case ACCOUNT_NOT_EXIST:
                messageId = R.string.account_sync_disabled_toast;
                break;
            // A blocked sync reuses the master-sync callback class, with the sync-blocked string
            // as its resource argument.
            case SYNC_BLOCKED:
                messageId = R.string.sync_blocked_toast;
                popupCallBack =new MasterSyncEnablePopupCallback(mContext, R.string.sync_blocked_toast, toast);;
                break;
            // Reached for any other SyncState value; SYNC_ACTIVE never gets here because it
            // returned earlier.
            default:
                messageId = R.string.sync_disabled_toast;
                break;
        }

        // The builder writes into the same view v that the toast holds, so it must run before
        // toast.show().
        MessagesPopupBuilder messagePopupBuilder = new MessagesPopupBuilder(v);
        messagePopupBuilder.showMessagesPopup(R.drawable.message_popup_enhance, mContext.getResources().getString(messageId),
                popupCallBack);
        toast.show();

    }

}
