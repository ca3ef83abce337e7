package com.valvoza.email.activity.compose.model;

import android.content.Context;

import com.valvoza.email.activity.compose.viewmodel.IComposeViewModel;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface which represent a state of the message compose model
 *
 */
public interface IComposeMessageModel extends BaseModel{

	/**
	 * Keep the to senders
	 * @param toSenders String of the to-senders
	 */
	void setToSenders(String toSenders);

	/**
	 * Get the to senders string
	 * @return string of to senders
	 */
	String getToSenders();

	/**
	 * Keep the BCC senders
	 * @param bccSenders String of BCC senders
	 */
	void setBccSenders(String bccSenders);

	/**
	 * Get the BCC senders
	 * @return BCC senders
	 */
	String getBccSenders();

	/**
	 * Keep the cc senders
	 * @param ccSenders
	 */
	void setCcSenders(String ccSenders);

	/**
	 * Get the cc senders
	 * @return cc senders
	 */
	String getCcSenders();

	/**
	 * Set the message subject
	 * @param subject
	 */
	void setSubject(String subject);

	/**
	 * Get the subject
	 * @return subject
	 */
	String getSubject();

	/**
	 * Set the new message text
	 * @param message the message text
	 * @param htmlBody we have, in html form
	 */
	void setText(String message, String htmlBody);

	/**
	 * Get the new message body text in plain text
	 * @return the message text
	 */
	String getPlainText();
	
	/**
	 * Get the new message body text in html format
	 * @return the message text
	 */
	String getHtml();
	
	/**
	 * Set the account which will be used for sending the message
	 * @param accountKey the account key id
	 */
	void setAccount(long accountKey);


	/**
	 * Add attachment to the model
	 * @param attachment the attachment to add
	 * @return size in bytes of the attachment
	 */
	int addAttachmnet(EmailContent.Attachment attachment);
	
	/**
	 * Remove the attachemnet by it uri
	 * @param uri
	 * @return True if removed, false if not found
	 */
	boolean removeAttachmnet(String uri);
	
	/**
	 * Remove an attachment
	 * @param att the attachment to remove
	 * @return True if removed or false other wise
	 */
	boolean removeAttachmnet(EmailContent.Attachment att);	
	

	/**
	 * Create a message instance to be sent
	 */
	EmailContent.Message getMessageForSending(Context app);
	
	/**
	 * Create a message instance for persist
	 */
	EmailContent.Message getMessageForPersist(Context app);

	
	/**
	 * get the currently selected account key
	 * @return account  key
	 */
	long getSelectedAccountKey();

	/**
	 * Set the selected account key
	 * @param accountKey
	 */
	void setSelectedAccountKey(int accountKey);


	/**
	 * Get the total size of all the attachmnets in bytes
	 */
	long getAllAttachmnetsSize();

	/**
	 * Return true if this is a discarded message model
	 * @return True if discarded or false other wise
	 */
	boolean isDiscard();

	/**
	 * Set this model as a discard state
	 * @param b True if discared or false other wise
	 */
	void setIsDiscard(boolean b);

	/**
	 * Return a list of all the attachmnets
	 * @return List of all the attachmnets
	 */
	List<EmailContent.Attachment> getAttachmnets();

	/**
	 * Get an array of picked dropbox attachments
	 * @return array of dropboax attachment
	 */
	EmailContent.DropboxAttachment[] getDropboxAttachmnets();

	/**
	 * Dropbox attachments are kept apart from regular attachments and are returned by
	 * getDropboxAttachmnets().
	 */
	void addDropboxAttachmnet(EmailContent.DropboxAttachment attachment);
	/**
	 * Dropbox attachments are identified by their Dropbox hash rather than by uri.
	 */
	boolean removeDropboxAttachmnet(String dropboxHash);
	
	/**
	 * The result uses the view model's ValidToSendResults. Callers test isValid() on it and can
	 * tell Dropbox upload states apart.
	 */
	IComposeViewModel.ValidToSendResults isValidSend();

	/**
	 * Set the selected account by position
	 * @param position the position 
	 */
	void setSelectedAccountPosition(int position);

	/**
	 * Get the selected account position
	 * @return the selected position
	 */
	int getSelectedAccountPosition();

	/**
	 * The size is an int here, unlike the long total returned by getAllAttachmnetsSize().
	 */
	int addAttachmnet(String contentName, String contentType,int size,String tempfileUri);

	String getSelectedAccountAddress();

	/**
	 * Get html version of the source message, if any
	 */
	String getSourceHtml();

	/**
	 * Get plain text version of the source message, if any
	 */
	String getSourcePlainText();

	/**
	 * Get the selected account signature
	 * @return the signature or an empty string
	 */
	String getCurrentAccountSignature();

	/**
	 * May return null. The compose fragment then does not offer the quick-response dialog.
	 */
	Account getCurrentSlectedAccount();

	/**
	 * Mark the model that it has added a signuture
	 */
	void setSignatureAdded();

	/**
	 * Paired with setSignatureAdded(). It records whether the signature was already inserted, so
	 * the signature is not added twice.
	 */
	boolean isSignatureAdded();

	ArrayList<String> getAccountAddress();

	void setAccounts(Account[] accounts);

	/**
	 * Unlike setSourceMessage, this takes no ComposeMessageState. The message, its body and its
	 * attachments are loaded as they are.
	 */
	void setDraftMessage(EmailContent.Message msg, EmailContent.Body body,EmailContent.Attachment[] attachment);

	/**
	 * Set the source message, The message used by current one
	 * e.g used for reply all
	 * @param msg
	 */
	void setSourceMessage(EmailContent.Message msg, EmailContent.Body body,EmailContent.Attachment[] attachment,ComposeMessageState state);

	/**
	 * Set the message object we work with
	 * e.g used for edit draft
	 * @param msg
	 */
	void setMessage(EmailContent.Message msg);

	/**
	 * Check if the model should to show the cc bcc fields
	 * on the view
	 */
	boolean isNeedToShowCcBccFields();

	/**
	 * Setter paired with isNeedToShowCcBccFields().
	 */
	void showCcBccFields(boolean isCcBccToShow);

	/**
	 * Does the message should be a quoted text in it
	 */
	boolean isNeedIncludeQuetedText();
	/**
	 * Setter paired with isNeedIncludeQuetedText().
	 */
	void includeQuetedText(boolean isNeedIncludeQuetedText);
	/**
	 * The quick response is available state mean that we have the response
	 * value saved in memory 
	 */
	Boolean isQuickResponseAvailble();
	/**
	 * Set the quick response available state
	 * @param state
	 */
	void setQuickResponseAvailble(boolean state);

	void setDisplayName(String string);
	
	/**
	 * Redeclared from Parcelable, which every model inherits through BaseModel.
	 */
	@Override
	int describeContents();	

	
	/**
	 * The compose fragment passes this state to the tab view when the view is created.
	 */
	ComposeMessageState getState();
	void setState(ComposeMessageState state);

}
