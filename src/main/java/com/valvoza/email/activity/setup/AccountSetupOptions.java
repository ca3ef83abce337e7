package com.valvoza.email.activity.setup;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.valvoza.email.Controller;
import com.valvoza.email.R;
import com.valvoza.email.activity.Listners.ExchangeAccountPermissionsDialogListener;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.Welcome;
import com.valvoza.email.activity.tasks.FinishSavingAccountTask;
import com.valvoza.email.service.MailService;
import com.valvoza.emailcommon.activity.GeneralMessageDialogFragment;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import org.apache.log4j.Logger;

/**
 * The last setup screen: how often the checked account syncs. Next finishes the account (for
 * Exchange after the user accepted the server's permissions) and opens its inbox.
 */
public class AccountSetupOptions extends AccountSetupActivity implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(AccountSetupOptions.class);

    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();
    private Spinner mCheckFrequencyView;
    private String[] mFrequencyValues;

    public static void actionOptions(Activity fromActivity) {
        fromActivity.startActivity(new Intent(fromActivity, AccountSetupOptions.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SetupData.getAccount() == null) {
            // The process was restarted: the checked account is gone
            finish();
            return;
        }
        setContentView(R.layout.account_setup_options);
        mCheckFrequencyView = UiUtilities.getView(this, R.id.account_check_frequency);
        mFrequencyValues = getResources().getStringArray(R.array.account_settings_check_frequency_values);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.account_settings_check_frequency_entries));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCheckFrequencyView.setAdapter(adapter);
        mCheckFrequencyView.setSelection(java.util.Arrays.asList(mFrequencyValues)
                .indexOf(getString(R.string.account_setup_options_default_frequency)));
        UiUtilities.getView(this, R.id.next).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        mTaskTracker.cancellAllInterrupt();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Account account = SetupData.getAccount();
        account.mSyncInterval = Integer.parseInt(mFrequencyValues[mCheckFrequencyView.getSelectedItemPosition()]);
        if (account.isEasAccount(this)) {
            GeneralMessageDialogFragment.newInstance(getString(R.string.account_setup_permissions_title),
                    getString(R.string.account_setup_permissions_message),
                    new ExchangeAccountPermissionsDialogListener(this, account), true, R.string.okay_action,
                    true, R.string.cancel_action).show(getFragmentManager(), "exchange_permissions");
            return;
        }
        optionsComplete();
    }

    /**
     * Completes the account, adds it to the system's accounts, commits it and opens its inbox.
     */
    public void optionsComplete() {
        final Account account = SetupData.getAccount();
        new SaveAccountSetupTask(this, account, mTaskTracker) {
            @Override
            protected void onSuccess(Boolean isSecurityHold) {
                MailService.setupAccountManagerAccount(AccountSetupOptions.this, mAccount, true, false, false,
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                try {
                                    future.getResult();
                                } catch (Exception e) {
                                    LOG.warn("optionsComplete() - the system account was not added", e);
                                }
                                finishSaving(mAccount.mId);
                            }
                        });
            }
        }.executeParallel();
    }

    private void finishSaving(final long accountId) {
        new FinishSavingAccountTask(this, new FinishSavingAccountTask.OnEstablishAccountCompleted() {
            @Override
            public void onFinish() {
                // Called on the task's background thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Controller.getInstance(AccountSetupOptions.this).updateMailboxList(accountId);
                        startActivity(Welcome.createOpenAccountInboxIntent(AccountSetupOptions.this, accountId));
                        finish();
                    }
                });
            }
        }).executeParallel();
    }

    @Override
    public String getBaseReportId() {
        return "INST_3_account_setup_options_SCR";
    }
}
