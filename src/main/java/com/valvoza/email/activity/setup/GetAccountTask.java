/*
 * Loads the stored Account for one id in the background and hands it back as the task result; the
 * tracker goes to EmailAsyncTask unchanged.
 */
package com.valvoza.email.activity.setup;

import android.content.Context;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

/**
 * Gets the {@link com.valvoza.emailcommon.provider.Account} with the specified ID.
 */
public class GetAccountTask extends EmailAsyncTask<Void, Void, Account> {

	private Context mContext;
	private long mAccountId;

	public GetAccountTask(EmailAsyncTask.Tracker tracker, Context context, long accountId) {
		super(tracker);
		mContext = context;
		mAccountId = accountId;
	}
	
	@Override
	protected Account doInBackground(Void... params) {
		// Whatever restoreAccountWithId returns, including no match, becomes the task's result.
		return Account.restoreAccountWithId(mContext, mAccountId);
	}
}
