package com.valvoza.email.activity.compose.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valvoza.email.activity.compose.model.ComposeMessageState;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.mvvm.IBaseViewModel;

/**
 * View model for composing: loads source, draft or new messages, edits them, saves drafts and
 * sends. It also takes the header operations, and it reports back through IComposeViewModelEvent.
 */
public interface IComposeViewModel extends IBaseViewModel<IComposeViewModelEvent,IComposeMessageModel>,IComposeViewHeaderModel{

	/**
	 * load the source message 
	 * @param messageRefId
	 * @param composeMessageState the state 
	 */
	void loadSourceMessage(Context context,long messageRefId, ComposeMessageState composeMessageState);
	
	/**
	 * load draft message - this could be unsent message or draft message or outbox 
	 * @param context
	 * @param messageRefId
	 */
	void loadDraftMessage(Context context,long messageRefId);
	
	
	
	/**
	 * create a new message 
	 * @param context 
	 * @param intent
	 */
	void loadNewMessage(Context context, Intent intent);
	
	/**
	 * avail of the state of the message
	 * @param state
	 */
	void changeState(ComposeMessageState state);
	
	/**
	 * load all the accounts for the pnel 
	 * 
	 */
	void loadAllAccounts(Context c);

	/**
	 * change subject 
	 * @param fromSender 
	 */
	void changeSubject(String fromSender);

	/**
	 * change body for message 
	 * 
	 */
	void changeBody(String bodyText, String qoutedTextDelta);

	/**
	 * when executed quick response so changes will not be ignored
	 * @param qR
	 */
	void addQuickResponse(String qR);

	/**
	 * activate save to draft 
	 */
	void saveDraft(Context context, boolean finalSave);

	/**
	 * send message 
	 */
	void sendMessage(Context c);
	
	
	void onResume(Context c);

	void disacrd(Context c);


	void restore(IComposeMessageModel aInstance);
	boolean hasChanges();

	/**
	 * Result of isValidToSend. Only valid allows sending; the other values mean Dropbox
	 * attachments are still uploading or have failed.
	 */
	enum ValidToSendResults {
		valid, waitingForDropboxAttachments, encounteredDropboxAttachmentsErrors;

		/**
		 * True only for valid.
		 */
		public boolean isValid() {
			return this == valid;
		}
	}

	/**
	 * add attachment from content resolver 
	 * @param context
	 * @param uri
	 */
    void addAttachment(Context context, Uri uri);

	/**
	 * save the message buffer as Draft on pause if needed
	 *
	 */
	void saveOnExit();
	
	
	/**
	 * remove attachment from message
	 * @param attachmentPath
	 */
	void removeAttachment( String attachmentPath);

    void removeDropboxAttachment( String attachmentPath);

	void checkQuickResponseAvailble(Context c,boolean bodyTyped);

    void includeQueted(boolean isChecked);

    void openAccountSettings(Activity activity);

	void addSignature();

	/**
	 * return if the message is currently in a valid state to be sent
	 */
	ValidToSendResults isValidToSend();
}
