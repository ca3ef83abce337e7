package com.valvoza.email.activity.Listners;

import android.os.Parcel;

import com.valvoza.email.Controller;
import com.valvoza.email.activity.setup.AccountSetupBasics;
import com.valvoza.email.activity.setup.AccountSetupOptions;
import com.valvoza.emailcommon.activity.GeneralMessageDialogFragment;
import com.valvoza.emailcommon.provider.Account;

import org.apache.log4j.Logger;

/**
 * Listener for the Exchange account permission dialog.
 */
public class ExchangeAccountPermissionsDialogListener implements GeneralMessageDialogFragment.OnDialogButtonClicked
{
	private static Logger LOG = Logger.getLogger(ExchangeAccountPermissionsDialogListener.class);

	/**
	 * Instance of {@link AccountSetupOptions} that is used for callbacks.
	 */
	private AccountSetupOptions mActivity;
	
	/**
	 * Instance of the account.
	 */
	private Account mAccount;
	
	/**
	 * Ctor.
	 * @param activity The instance of {@link AccountSetupOptions}.
	 * @param account The account instance
	 */
	public ExchangeAccountPermissionsDialogListener(AccountSetupOptions activity, Account account)
	{
		mActivity = activity;
		mAccount = account;
	}
	
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * No state is written, so neither mActivity nor mAccount is carried through a parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }

    @Override
    public void onNeutralButton()
    {
    }

	@Override
	/**
	 * On pressing ok we call {@link AccountSetupOptions}. optionsComplete() callback.
	 */
	public void onPressOkButton()
	{
		LOG.debug("onPressOkButton() - calling AccountSetupOptions.optionsComplete()");
		// Pressing OK keeps the account and lets the setup activity finish its options step.
		mActivity.optionsComplete();
	}

	@Override
	/**
	 * On pressing cancel we delete the account and display the first account selection screen.
	 */
	public void onPressCancelButton()
	{
		LOG.debug("onPressCancelButton() - canceling account and displaying the first account selection screen.");
		// Order matters: delete the account, open the selection screen, then finish. The activity
		// is still needed as the context for the first two calls, so finish() must come last.
		Controller.getInstance(mActivity).deleteAccount(mAccount.mId);
		AccountSetupBasics.displayAccountSelectionScreen(mActivity);
		mActivity.finish();
	}
}
