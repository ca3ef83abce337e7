/*
 * Finishes account setup as a background task. It takes the account from SetupData, clears the
 * security-hold flag, commits the settings, enables the email services and starts the Exchange
 * service, then calls the callback. The callback is invoked at the end of doInBackground, not from
 * a completion hook.
 */
package com.valvoza.email.activity.tasks;

import android.content.Context;

import com.valvoza.email.Email;
import com.valvoza.email.activity.setup.AccountSettingsUtils;
import com.valvoza.email.activity.setup.SetupData;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.service.EmailServiceUtils;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

public class FinishSavingAccountTask extends EmailAsyncTask<Void, Void, Void> {
    private Context mContext;
    private OnEstablishAccountCompleted mCallback;

    public static interface OnEstablishAccountCompleted {
        public void onFinish();
    }
    
    public FinishSavingAccountTask(Context context, final OnEstablishAccountCompleted callback) {
        // No tracker is passed to the base task.
        super(null);
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // SetupData must hold an account at this point; a null account would throw on the next
        // line.
        Account account = SetupData.getAccount();
        // Clear flag bit 0x20 before committing the settings
        account.mFlags &= ~Account.FLAGS_SECURITY_HOLD;
        // The flag is cleared first so that the committed settings no longer carry the hold, and
        // services start only after the commit.
        AccountSettingsUtils.commitSettings(mContext, account);
        // Start up services based on new account(s)
        Email.setServicesEnabledSync(mContext);

        EmailServiceUtils.startExchangeService(mContext);

        // The callback must be non-null; it runs after the services have been started.
        mCallback.onFinish();
        return null;
    }

}
