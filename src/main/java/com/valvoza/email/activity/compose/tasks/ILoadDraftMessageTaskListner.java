/*
 * Callbacks for a draft load: either the message arrives with its body and attachments, or the
 * load is reported as failed.
 */
package com.valvoza.email.activity.compose.tasks;

import com.valvoza.email.activity.compose.mvvm.Listner;
import com.valvoza.emailcommon.provider.EmailContent;

public interface ILoadDraftMessageTaskListner extends Listner{
	void onMessageLoaded(EmailContent.Message message, EmailContent.Body body, EmailContent.Attachment[] attachments);
	void onLoadFailed();
	
}
