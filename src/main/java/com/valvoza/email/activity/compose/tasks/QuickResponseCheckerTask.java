/*
 * Counts the quick responses stored for one account in the background, then reports through
 * onSuccess whether there is at least one. The report goes to the listener method that subclasses
 * implement.
 */
package com.valvoza.email.activity.compose.tasks;

import android.content.Context;

import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.QuickResponse;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

public abstract class QuickResponseCheckerTask extends EmailAsyncTask<Long, Void, Boolean> implements IQuickResponseCheckerListener {
	
	private Context mContext;

	public QuickResponseCheckerTask(Tracker tracker, Context context) {
		super(tracker);
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(Long... accountId) {
		// Only accountId[0] is used, and a count of 0 yields false.
		long numQuickResponses = EmailContent.count(mContext, QuickResponse.CONTENT_URI,
                "accountKey=?", new String[] { Long.toString(accountId[0]) });
		if (numQuickResponses > 0) {
			return true;
		}
		
		return false;
	}
	
	@Override
	protected void onSuccess(Boolean result) {
		super.onSuccess(result);
		
		onQuickResponseAvailble(result);
	}

}
