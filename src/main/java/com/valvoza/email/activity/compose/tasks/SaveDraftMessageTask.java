/*
 * Persists a compose model as a draft. The background step asks the model for a persistable
 * message and passes it to saveDraftSync, then onSuccess calls onSaved or onSavedFailed, which are
 * empty here for subclasses to override. saveDraftSync is static so the send path can reuse it: it
 * inserts a new draft into the drafts mailbox or updates an existing one, and then reconciles the
 * draft's attachment rows with the attachments the draft currently holds.
 */
package com.valvoza.email.activity.compose.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.valvoza.email.Controller;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.utility.AttachmentUtilities;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.HashMap;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class SaveDraftMessageTask extends EmailAsyncTask<IComposeMessageModel, Void, Boolean> implements ISaveDraftMessageSavedListner{

	 private static final Logger LOG = Logger.getLogger(SaveDraftMessageTask.class);

	private Context mAppContext;

	public SaveDraftMessageTask(Tracker tracker, Context appContext) {
		super(tracker);
		mAppContext = appContext;
	}
	
	@Override
	protected Boolean doInBackground(IComposeMessageModel... params) {
		IComposeMessageModel model = params[0];

		EmailContent.Message mDraft = model.getMessageForPersist(mAppContext);
		return saveDraftSync(mAppContext,  mDraft);
	}
	


	/**
	 * Runs synchronously on the calling thread. It returns true only when every step finishes
	 * without throwing; any Throwable is logged and yields false, so callers must check the result
	 * rather than catch exceptions.
	 */
	public static Boolean saveDraftSync(Context context, EmailContent.Message mDraft) {
		ContentResolver resolver = context.getContentResolver();
		
		try {
				// Update the attachments forward download flags
				AttachmentUtilities.updateAttachmentsForwardDownloadFlagsOnMessage(context, mDraft.mAttachments, mDraft.mAccountKey);
			
			// isSaved chooses between inserting the draft through the Controller and updating its
			// existing row and body.
			if (!mDraft.isSaved()) {
			
				LogMF.info(LOG, "saveDraftSync() - draft was NOT saved clause. Calling the controller.saveToMailbox()", null);

				
				// This is a new message that we've just created.
				// Write it out to the database
				Controller.getInstance(context).saveToMailbox(mDraft, Mailbox.TYPE_DRAFTS);
			} else {
				
				LogMF.info(LOG, "saveDraftSync() - draft is saved clause", null);
				
				
				// The message has been saved -- update it in storage
				Uri draftUri =
					ContentUris.withAppendedId(EmailContent.Message.SYNCED_CONTENT_URI, mDraft.mId);
				// The update goes to SYNCED_CONTENT_URI for the draft id and writes only the
				// header and flag fields from getUpdateContentValues; the body is written
				// separately on the next step.
				resolver.update(draftUri, getUpdateContentValues(mDraft), null, null);

				// Update the body in this special case
				EmailContent.Body.updateBodyWithMessageId(context, mDraft.mId, getUpdateBodyContentValues(mDraft));
			}

			// isSaved is checked again after the branch, so the attachment work runs only if the
			// draft has a row, since its id becomes each attachment's message key.
			if (mDraft.isSaved()) {
				// Now's a good time to write out attachments
				
				// First we will clean not relevant attachments - attachments that was delted by the user.
				deleteNotRelevantAttachmnets(context, mDraft);
				
				// With null attachments the loop is skipped. The deletion above still ran with an
				// empty name map, so it removed every stored attachment of this draft.
				if(mDraft.mAttachments!=null) {
					for (EmailContent.Attachment attachment : mDraft.mAttachments) {
						
						// An unsaved attachment gets the draft id as its key before saving, so the
						// new row points at this draft.
						if (!attachment.isSaved()) {
							attachment.mMessageKey = mDraft.mId;
							
							
							final Uri savedAttachmentUri = attachment.save(context);
							
							if (LOG.isInfoEnabled()) {
								LOG.info("SendOrSaveMessageTask.saveDraftSync(): " +
										"save attachment(message id =  " + mDraft.mId + ") to DB. Saved uri = " + savedAttachmentUri);
							}
						}
						else {
							// A saved attachment keyed to another message is not moved. A new row
							// is inserted under the draft id and the original row stays, although
							// the object's key is also changed in memory.
							if((attachment.mMessageKey!= mDraft.mId)) {
								attachment.mMessageKey = mDraft.mId;
								ContentValues cv = attachment.toContentValues();
								
								cv.put("messageKey", mDraft.mId);
								final Uri savedAttachmentUri = context.getContentResolver().insert(EmailContent.Attachment.CONTENT_URI, cv);
								
								if (LOG.isInfoEnabled()) {
									LOG.info("SendOrSaveMessageTask.saveDraftSync(): " +
											"End of saving attachment (" + mDraft.mId + ").Saved uri = " + savedAttachmentUri);
								}
								
							}
						}
					}
				}
				
				
				
			}
			return true;
			
		} catch (Throwable t) {
			LOG.error("doInBackground() - fail", t);
		}
		
		return false;
	}
	
	
	/**
	 * Matches by file name only. For example, if stored a.pdf and b.png exist and the draft now
	 * holds only a.pdf, b.png is deleted through the Controller. Duplicate names collapse into one
	 * map entry, so any stored attachment sharing a current name is kept. Deletion happens only
	 * for rows that are saved and keyed to this draft.
	 */
	private static void deleteNotRelevantAttachmnets(Context context, EmailContent.Message mDraft) {
		EmailContent.Attachment[] savedAttachmnets = EmailContent.Attachment.restoreAttachmentsWithMessageId(context, mDraft.mId);
		
		HashMap<String, EmailContent.Attachment> currentDraftAttachmnets = new HashMap<String, EmailContent.Attachment>();
		
		if (mDraft.mAttachments != null) {
			for (EmailContent.Attachment attch : mDraft.mAttachments) {
				currentDraftAttachmnets.put(attch.mFileName, attch);
			}
		}
		
		for (EmailContent.Attachment savedAttachmnet : savedAttachmnets) {
			if (!currentDraftAttachmnets.containsKey(savedAttachmnet.mFileName)) {
				if (savedAttachmnet.mMessageKey == mDraft.mId) {
					if (savedAttachmnet.isSaved()) {
						final long attachmentId = savedAttachmnet.mId;
						// Remove the attachmnet
						Controller.getInstance(context).deleteAttachment(attachmentId);
					}
				}
			}
		}
	}
	
	/**
     * Using a ContentValues, update the body of the draft message
     *
     * @return the ContentValues that were updated.
     */
    private static ContentValues getUpdateBodyContentValues(EmailContent.Message mDraft) {
        // Body fields go into their own values because the body is updated through
        // updateBodyWithMessageId rather than the message row; mSourceKey is stored as
        // sourceMessageKey.
        ContentValues values = new ContentValues();

        // First, save the message body

        values.put("textContent", mDraft.mText);
        values.put("htmlContent", mDraft.mHtml);
        values.put("textReply", mDraft.mTextReply);
        values.put("htmlReply", mDraft.mHtmlReply);
        values.put("introText", mDraft.mIntroText);
        values.put("sourceMessageKey", mDraft.mSourceKey);
        
        LogMF.debug(LOG, "doInBackground() - saving message at the body", null);

        return values;
    }

    
	/**
	 * doInBackground returns saveDraftSync's true or false, which maps here to onSaved or
	 * onSavedFailed.
	 */
	@Override
	protected void onSuccess(Boolean result) {
		super.onSuccess(result);
		
		if(result) {
			onSaved();
		}
		else {
			onSavedFailed();
		}
	} 

	
    /**
     * Using a ContentValues, update the draft message in the content provider
     *
     * @return the ContentValues that were updated.
     */
    private static ContentValues getUpdateContentValues(EmailContent.Message message) {
        // Only header, address, flag and snippet fields are included, so fields not listed keep
        // their stored values when updated.
        ContentValues values = new ContentValues();

        // Values for the message itself
        values.put("accountKey", message.mAccountKey);
        values.put("timeStamp", message.mTimeStamp);
        values.put("fromList", message.mFrom);
        values.put("toList", message.mTo);
        values.put("ccList", message.mCc);
        values.put("bccList", message.mBcc);
        values.put("subject", message.mSubject);
        values.put("displayName", message.mDisplayName);
        values.put("flagRead", message.mFlagRead);
        values.put("flagLoaded", message.mFlagLoaded);
        values.put("flagAttachment", message.mFlagAttachment);
        values.put("flags", message.mFlags);

        values.put("snippet", message.mSnippet);

        return values;
    }


	/**
	 * Empty hook, so the class can run without callbacks; subclasses override it to react to a
	 * successful save.
	 */
	@Override
	public void onSaved() {
	}


	@Override
	public void onSavedFailed() {
	}

}
