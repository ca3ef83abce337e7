/*
 * Sends the message built from a compose model in the background. Dropbox attachments are first
 * embedded in the body, the result is saved through SaveDraftMessageTask.saveDraftSync, and only
 * then is it handed to the Controller for sending. Any failure, whether a false save result or a
 * thrown error, makes the result false, and onSuccess then calls onSend or onSendFail, which are
 * empty hooks for subclasses.
 */
package com.valvoza.email.activity.compose.tasks;

import android.content.Context;

import com.valvoza.email.Controller;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.viewmodel.DropBoxManager;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import org.apache.log4j.Logger;

public class SendMessageTask extends EmailAsyncTask<IComposeMessageModel, Void, Boolean> implements ISendMessageListner {
	
	private static final Logger LOG = Logger.getLogger(SendMessageTask.class);
	
	private Context mAppContext;

	public SendMessageTask(Tracker tracker, Context appContext) {
		super(tracker);
		mAppContext = appContext;
	}

	@Override
	protected Boolean doInBackground(IComposeMessageModel... params) {
		IComposeMessageModel model = params[0];
		try {
			EmailContent.Message mDraftForSending = model.getMessageForSending(mAppContext);
			// Embbeded any drop box attachments to the body of the message
			DropBoxManager.embbedDropBoxAttachmentsToBody(mDraftForSending, model.getDropboxAttachmnets());
			
			// Saving comes before sending; its boolean result is checked, because it returns
			// false rather than throwing.
			if (!SaveDraftMessageTask.saveDraftSync(mAppContext, mDraftForSending)) {
				LOG.error("doInBackground() - error while saving email before sending");
				return false;
			}
			
			// Reached only after the save succeeded, so the message being sent has a stored row
			// and stored attachments.
			Controller.getInstance(mAppContext).sendMessage(mDraftForSending);
		} catch (Throwable t) {
			LOG.error("doInBackground() - error while sending email", t);
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onSuccess(Boolean result) {
		super.onSuccess(result);
		
		// The Boolean is never null here, because every path of doInBackground returns true or
		// false.
		if (result) {
			onSend();
		}
		else {
			onSendFail();
		}
	}

	@Override
	public void onSend() {
	}

	@Override
	public void onSendFail() {
	}
	
	
	

}
