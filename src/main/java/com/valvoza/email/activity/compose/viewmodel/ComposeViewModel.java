/*
 * Mediates between the compose screen and its message model: each user action updates the
 * IComposeMessageModel and then notifies every IComposeViewModelEvent listener held in the
 * concurrent mEvents queue, which the class iterates as itself. Loading a draft, a source message
 * or an intent-built message runs on tracked async tasks and ends in bindData, which swaps in the
 * model, announces it and makes sure the ComposeViewModelChanges dirty tracker is listening.
 * Attachments are sized from their content URI and checked against a total limit that depends on
 * the selected account. When a new attachment would exceed that limit, it goes to a Dropbox upload
 * path once the user has approved. Draft saving depends on the dirty tracker, and discarding
 * blocks every later draft save.
 */
package com.valvoza.email.activity.compose.viewmodel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.valvoza.email.Controller;
import com.valvoza.email.R;
import com.valvoza.email.activity.InvalidateAttachemntTask;
import com.valvoza.email.activity.InvalidateAttachemntTask.OnInvalidateAttachemntTaskCallback;
import com.valvoza.email.activity.compose.model.ComposeMessageModel;
import com.valvoza.email.activity.compose.model.ComposeMessageState;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.tasks.LoadDraftMessageTask;
import com.valvoza.email.activity.compose.tasks.LoadMessageFromIntent;
import com.valvoza.email.activity.compose.tasks.QuickResponseCheckerTask;
import com.valvoza.email.activity.compose.tasks.SaveDraftMessageTask;
import com.valvoza.email.activity.compose.tasks.SendMessageTask;
import com.valvoza.email.activity.compose.view.DropboxDialogListener;
import com.valvoza.email.activity.compose.view.listner.IDropboxDialogButtonsListner;
import com.valvoza.email.activity.dialog.DropboxAttachmentRequestDialog;
import com.valvoza.email.activity.setup.AccountSettings;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent.Attachment;
import com.valvoza.emailcommon.provider.EmailContent.Body;
import com.valvoza.emailcommon.provider.EmailContent.DropboxAttachment;
import com.valvoza.emailcommon.provider.EmailContent.Message;
import com.valvoza.emailcommon.utility.AttachmentUtilities;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.Utility;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class ComposeViewModel implements IComposeViewModel {
	
    private static final Logger LOG = Logger.getLogger(ComposeViewModel.class);
    
	/**
	 * Shared dialog listener hub; per-attachment button listeners are registered on it before the
	 * Dropbox request dialog is shown.
	 */
	private DropboxDialogListener mDropboxSendListener = DropboxDialogListener.getInstance();

	/**
	 * Once the user approves one Dropbox upload, later over-limit attachments go straight to
	 * Dropbox without a dialog; cancelling or an account change that breaks the limit resets it.
	 */
	private boolean mAprovedDropboxAttachments = false;

	/**
	 * Single-column projection, so the size is always read from column 0.
	 */
	private final String[] ATTACHMENT_META_SIZE_PROJECTION = {
       OpenableColumns.SIZE
    };
    private static final int ATTACHMENT_META_SIZE_COLUMN_SIZE = 0;
    /**
     * 20 MiB, the larger of the two totals getMaxAttachmentSize can return; also used to build an
     * oversize value for unmeasurable files.
     */
    private static final int LARGEST_MAX_ATTACHMENT_SIZE = 20*1024*1024;
    
    private IComposeMessageModel mModel = new ComposeMessageModel();
    private EmailAsyncTask.Tracker mTracker = new EmailAsyncTask.Tracker();
    /**
     * A concurrent queue, so listeners can be added or removed while an event loop is iterating it
     * without a ConcurrentModificationException.
     */
    private final ConcurrentLinkedQueue<IComposeViewModelEvent> mEvents = new ConcurrentLinkedQueue<IComposeViewModelEvent>();
    /**
     * Dirty flag kept apart from other listeners so clearEvents and bindData can re-add it;
     * saveDraft and hasChanges read it directly.
     */
    private final ComposeViewModelChanges mModelChangesTracker;
    private DropBoxManager mDropBoxManager;
	
	public ComposeViewModel() {
		mModelChangesTracker = new ComposeViewModelChanges();
		// The Dropbox manager is obtained with the model instance current at construction time.
		mDropBoxManager = DropBoxManager.getInstance(mModel);
	}

	@Override
	public void loadDraftMessage(final Context appContext, long messageId) {
		// On success the draft replaces the model contents and bindData notifies listeners; on
		// failure only a toast is shown and the model is left unchanged.
		new LoadDraftMessageTask(mTracker, appContext) {
			@Override
			public void onMessageLoaded(Message message, Body body, Attachment[] attachmnets) {
				mModel.setDraftMessage(message, body, attachmnets);
				bindData(mModel);
			}

			@Override
			public void onLoadFailed() {
				Utility.showToast(appContext, R.string.error_loading_message_body);
			}
		}.cancelPreviousAndExecuteParallel(new Long[] {messageId});
	}
	
	@Override
	public void loadSourceMessage(final Context appContext, long sourceMessageId, final ComposeMessageState state) {
		// Uses the same loading task as drafts, but the model builds a new message from the source
		// according to state, for example a reply or forward.
		new LoadDraftMessageTask(mTracker, appContext) {
			@Override
			public void onMessageLoaded(Message message, Body body, Attachment[] attachmnets) {
				mModel.setSourceMessage(message, body, attachmnets, state);
				bindData(mModel);
			}

			@Override
			public void onLoadFailed() {
				Utility.showToast(appContext, R.string.error_loading_message_body);
			}
		}.cancelPreviousAndExecuteParallel(new Long[] {sourceMessageId});
	}
		
	@Override
	public void loadAllAccounts(Context context) {
		
	    // Loads every stored account; a null cursor or an empty result leaves the model's account
	    // list untouched.
	    Cursor c = context.getContentResolver().query(Account.CONTENT_URI, Account.CONTENT_PROJECTION, null, null, null);
	    if(c == null) {
	    	return;
	    }
	    
	    try {
	    	int accountsNumber = c.getCount();
            if(accountsNumber <= 0) return;
            
        	int counter=0;
            Account []accounts = new Account[accountsNumber];
            // Accounts are stored in cursor order, so the selected-account position used by
            // changeAccount indexes this array.
            while(c.moveToNext()) {
                Account account = new Account();
                account.restore(c);
                accounts[counter++] = account;
            }
            mModel.setAccounts(accounts);
	    } catch (Exception e) {
			// Any failure while restoring rows is only logged; the finally block still closes the
			// cursor.
			LOG.error("setAccounts() exception: "+e.toString());
	    } finally {
			c.close();
		}
	}

	@Override
	public void loadNewMessage(final Context appContext, Intent intent) {
		// The task receives this view model as well as the intent; only completion triggers
		// bindData here.
		new LoadMessageFromIntent(mTracker, appContext, this) {
			@Override
			public void onLoaded() {
				bindData(mModel);
			}
		}.cancelPreviousAndExecuteParallel(new Intent[] {intent});
	}

	@Override
	public void changeAccount(int accountIndexSelected, Context context) {
		// The previous account is captured before the position changes so listeners receive both.
		Account prevAccount = mModel.getCurrentSlectedAccount();
		mModel.setSelectedAccountPosition(accountIndexSelected);
		Account newAccount = mModel.getCurrentSlectedAccount();
		
		// The limit check runs before listeners hear of the change, since the new account may
		// allow a smaller total.
		checkAttachmentsLimitAfterAccountChanged(context);

		for (IComposeViewModelEvent evet : this) {
			evet.onAccountChanged(prevAccount, newAccount);
		}
	}
	
	/**
	 * After changing account the maximum size of an attachment can change. We
	 * need to check if the current collection of attachments is valid. If it is
	 * not valid, we will remove attachments from the collection until it will
	 * be acceptable by the new allowed maximum size.
	 */
	private void checkAttachmentsLimitAfterAccountChanged(Context context) {
		// For example, going from a 20 MiB account to a 10 MiB one with 14 MiB attached makes the
		// loop below run.
		int maxUploadSize = getMaxAttachmentSize(context);
		long currentAttachmentsSize = getModel().getAllAttachmnetsSize();
		List<Attachment> attachments = getModel().getAttachmnets();
		// Clearing approval forces the dialog to be shown again for any attachment the new limit
		// moves to Dropbox.
		if((currentAttachmentsSize > maxUploadSize)) {
			/*
			 * Make sure we will ask for dropbox approval from user when no other
			 * way in order to stay below limit.	
			 */
			mAprovedDropboxAttachments = false;
		}
		// Each pass removes the first attachment synchronously and re-submits it through the async
		// add path, which may route it to Dropbox; the size is re-read after the removal.
		while(currentAttachmentsSize > maxUploadSize) {
			Attachment attachment = attachments.get(0);
			removeAttachment(attachment.mFileName);
			addAttachment(context, attachment);
			currentAttachmentsSize = getModel().getAllAttachmnetsSize();
		}
	}

	@Override
	public void addAttachment(Context context, Uri uri) {
		// Name, size and MIME type all come from the content URI before the limit check.
		Attachment attachment = loadAttachmentInfo(context, uri);
		addAttachment(context, attachment);
	}
	
	private void addAttachment(final Context context, final Attachment attachment) {
		// The callback runs after the attachment has been checked by the task; only then are
		// limits applied.
		new InvalidateAttachemntTask(context, mTracker, attachment, new OnInvalidateAttachemntTaskCallback() {
			@Override
			public void onAttachmentInvalidated(final Attachment attachment) {
					if(LOG.isInfoEnabled()) {
						LOG.info("addAttachment() - attachment = " + attachment.toNonPrivateString());
					}
					// The limit is re-read on every callback because the selected account may have
					// changed since the add started.
					int maxUploadSize = getMaxAttachmentSize(context);
					// Strict less-than: with 8 MiB attached and a 10 MiB limit, a 2 MiB file gives
					// exactly 10 MiB and is rejected, while a 1 MiB file is added.
					if(attachment.mSize + getModel().getAllAttachmnetsSize() < maxUploadSize) {
						getModel().addAttachmnet(attachment);
						updateAttachmentsEvent();
					} else {
						// Max limit reached. Maybe use dropbox?
						if(attachment.mSize >= DropBoxManager.MAX_DROPBOX_ONE_CHUNK_SIZE) {
							/*
							 * Too large to dropbox.
							 */
							LOG.warn("addAttachment() - File too large too attach. ");
							// Files at or above the Dropbox chunk size are refused outright, with
							// a toast and nothing added.
							Utility.showToast(context, context.getString(R.string.message_compose_attachment_size) + "(150MB)");
							return;
						}
						
						// Only files under the Dropbox chunk size that would break the total limit
						// reach here.
						handleAddDropboxAttachmentRequest(context, attachment);
					}
				} 

			// onSend adds the file to Dropbox and marks approval; onCancel clears approval,
			// removes any Dropbox entry for the file and unregisters the listener.
			private void handleAddDropboxAttachmentRequest(final Context context,
					final Attachment attachment) {
				IDropboxDialogButtonsListner newListener = new IDropboxDialogButtonsListner() {
					@Override
					public void onSend(IDropboxDialogButtonsListner listener) {
						addDropboxAttachment(context, attachment);
						updateAttachmentsEvent();
						mAprovedDropboxAttachments = true; 
					}

					@Override
					public void onCancel(IDropboxDialogButtonsListner listener) {
						mAprovedDropboxAttachments = false;
						removeDropboxAttachment(attachment.mFileName);
						mDropboxSendListener.unregister(listener);
					}
				};
				// Without prior approval the decision is handed to the dialog; with it, onSend
				// runs at once, and its listener argument is unused there.
				if(!mAprovedDropboxAttachments) { 
					mDropboxSendListener.register(newListener);
					/*
					 * We will use dropbox. Display dialog for user.
					 * The dialog will add the attachment to the dropbox list in the model and update the UI.
					 */
					DropboxAttachmentRequestDialog.showDialogRequest(mDropboxSendListener, context, mDropBoxManager);
				} else {
					/*
					 * Auto add of the attachment.
					 */
					newListener.onSend(null);
				}
				
			}

			// Iterates the outer view model, not the anonymous callback, so every registered
			// listener, including the dirty tracker, is notified.
			private void updateAttachmentsEvent() {
				for (IComposeViewModelEvent evet : ComposeViewModel.this) {
					evet.onAddRemoveAttachment();
				}
			}
		}).executeParallel(new String[0]);
	}

	/**
	 * Add an attachment to the dropbox attachment collection of the model. From this point the file is added
	 * to the upload queue of dropbox. 
	 */
	private void addDropboxAttachment(Context context, Attachment attachment) {
		// The attachment is added to the model before upload starts, so the model lists it while
		// it is still uploading.
		LOG.info("addDropboxAttachment() - adding dropbox attachment");
		DropboxAttachment dropboxAttachment = new DropboxAttachment();
		dropboxAttachment.mAttachment = attachment;
		getModel().addDropboxAttachmnet(dropboxAttachment);
		mDropBoxManager.upload(context, dropboxAttachment );
	}

	private int getMaxAttachmentSize(Context context) {
		int maxUploadSize;
		// Gmail accounts or addresses containing "@yahoo." get 20 MiB; every other account gets 10
		// MiB, i.e. 10485760 bytes.
		if(Utility.isGmailAccount(context, getModel().getSelectedAccountKey()) || getModel().getSelectedAccountAddress().contains("@yahoo.")) {
			maxUploadSize = LARGEST_MAX_ATTACHMENT_SIZE; 
		} else {
			
			maxUploadSize = 10*1024*1024; 
		}
		return maxUploadSize;
	}


	private Attachment loadAttachmentInfo(Context context, Uri uri) {
		
		if(LOG.isDebugEnabled()) {
			LOG.debug("loadAttachmentInfo() -  start,uri is " +uri);
		}
		// -1 marks the size as not yet known; the provider query or the file system may fill it
		// in.
		long size = -1;
        ContentResolver contentResolver = context.getContentResolver();
        String name = Utility.getContentFileName(context, uri);
        
        String extention = AttachmentUtilities.getFilenameExtension(name);
        // Asks the content provider for OpenableColumns.SIZE; a null cursor or no row leaves size
        // at -1.
        Cursor metadataCursor = contentResolver.query(uri, ATTACHMENT_META_SIZE_PROJECTION, null, null, null);
        if (metadataCursor != null) {
            try {
                if (metadataCursor.moveToFirst()) {
                    size = metadataCursor.getLong(ATTACHMENT_META_SIZE_COLUMN_SIZE);
                }
            } finally {
                metadataCursor.close();
            }
        }   
        if (size < 0) {
        	if(LOG.isDebugEnabled()) {
				LOG.debug("loadAttachmentInfo() - size < 0" );
			}
            // Only file: URIs can fall back to the file length; other schemes go straight to the
            // oversize value.
            if("file".equalsIgnoreCase(uri.getScheme())) {
                String path = uri.getPath();
                if (path != null) {
                    File file = new File(path);
                    size = file.length();
                    if(LOG.isDebugEnabled()) {
        				LOG.debug("loadAttachmentInfo() - retrieve size from file system: "+size);
        			}
                }
            }
            // Also catches zero length, since File.length() returns 0 for a missing file, giving
            // 20971521 bytes.
            if(size <=0 ) {
            	// One byte over the larger limit of getMaxAttachmentSize, so it fails both.
            	size = LARGEST_MAX_ATTACHMENT_SIZE + 1L;
    			LOG.warn("loadAttachmentInfo() - The size  was NOT measurable. This attachment is NOT SAFE to use."
    					+ " Setting the size to be LARGER than available maximum. Quick hack to force a relevant error into the UI.");            	
            }

        }
        // When the name has no extension, one is taken from the resolver's MIME type via
        // MimeTypeMap and appended after a dot.
        if (extention == null || extention.length() == 0) {
            // The name does not have a recognized filename extension. See if we can determine
            // its extension from MIME type. If so, this is probably the correct choice.
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getExtensionFromMimeType(contentResolver.getType(uri));
            if (type != null && type.length() > 0) {
                name = name.concat(".").concat(type);
            }
        }
        
        //Construct the attachment.
        Attachment attachment = new Attachment();
        
        attachment.mFileName = name;
        attachment.mContentUri = uri.toString();
        attachment.mSize = size;
        attachment.mMimeType = AttachmentUtilities.inferMimeTypeForUri(context, uri);
        
        if(LOG.isDebugEnabled()) {
			LOG.debug("loadAttachmentInfo() - returning attachment: " + attachment.toNonPrivateString());
		}
        return attachment;
	}

	@Override
	public void showCcBcc() {
		mModel.showCcBccFields(true);
		for (IComposeViewModelEvent evet : this) {
			evet.onShowCcBcc();
		}
	}

	
	@Override
	public void saveDraft(final Context appContext, boolean notifyUser) {
		// A discarded message must never come back as a draft, so this check comes before the
		// change check.
		if(getModel().isDiscard()) {
			LOG.warn("saveDraft() -not savinng draft since already discard !!" );
			return;
		}
		// Without edits since the last save or bind there is nothing to persist; saveOnExit can
		// force this flag on.
		if(!mModelChangesTracker.hasChanges()){
			//There has been no changes to the message.
			LOG.info("saveDraft() -not savinng draft since has no changes !!" );
			return;
		}
		// Saves synchronously on the calling thread and returns whether it succeeded; failure
		// keeps the dirty flag so a later call retries.
		boolean isSaved = SaveDraftMessageTask.saveDraftSync(appContext, getModel().getMessageForPersist(appContext));
		if(isSaved){
			LOG.info("saveDraft() -saving draft success , display toast to user!!!  " );
			// The flag is reset before listeners run, so they see no pending changes.
			mModelChangesTracker.resetChanges();
			if(notifyUser) {
				Utility.showToast(appContext, R.string.message_saved_toast);
			}
			for (IComposeViewModelEvent evet : this) {
				evet.onSaveDraft();
			}
		} else {
			LOG.error("saveDraft() -saving draft failed!!!  " );
		}
	}

	@Override
	public void disacrd(final Context appContext) {
		Message draftToDiscard = getModel().getMessageForPersist(appContext);
		// An id of -1 means the message was never stored, so there is nothing to delete from the
		// provider.
		if(draftToDiscard.mId != -1L) {
			//It was a saved draft - delete it.
			Controller.getInstance(appContext).deleteMessage(draftToDiscard.mId);
		}
		// Marks the model discarded so any later saveDraft returns early.
		getModel().setIsDiscard(true);
		for (IComposeViewModelEvent evet : this) {
			evet.onDisacrd();
		}
	}

	@Override
	public void includeQueted(boolean include) {
		mModel.includeQuetedText(include);
		for (IComposeViewModelEvent evet : this) {
			evet.onIncludeQuetedTextChanged();
		}
	}

	@Override
	public void changeBody(String body, String bodyHtml) {
		mModel.setText(body, bodyHtml);
		for (IComposeViewModelEvent evet : this) {
			evet.onChangeBody();
		}
	}

	@Override
	public void sendMessage(final Context appContext) {

         SendMessageTask sendMessageTask = new SendMessageTask(mTracker, appContext) {
             @Override
             public void onSend() {
                 // Clearing the flag after a send keeps a later saveDraft from storing the sent
                 // message as a draft.
                 mModelChangesTracker.setChanges(false);
                 for (IComposeViewModelEvent evet : ComposeViewModel.this) {
                     evet.onSendMessage();
                 }
             }

             @Override
             public void onSendFail() {
                 super.onSendFail();
             }
         };
         sendMessageTask.executeParallel(getModel());
	}

	@Override
	public void removeAttachment(String attachmnetFileName) {
		mModel.removeAttachmnet(attachmnetFileName);
		for (IComposeViewModelEvent evet : this) {
			evet.onAddRemoveAttachment();
		}
	}

	@Override
	public void removeDropboxAttachment(final String attachmnetFileName) {
		// Runs through EmailAsyncTask.runAsyncSerial, so the model removal, upload abort and
		// listener calls happen after this method returns.
		EmailAsyncTask.runAsyncSerial(new Runnable() {
			@Override
			public void run() {
				mModel.removeDropboxAttachmnet(attachmnetFileName);
				mDropBoxManager.abortUpload(attachmnetFileName);
				for (IComposeViewModelEvent evet : ComposeViewModel.this) {
					evet.onAddRemoveAttachment();
				}
			}
		});
	}
	
	@Override
	public void changeToSenders(String senders) {
		mModel.setToSenders(senders);
		for (IComposeViewModelEvent evet : this) {
			evet.onChangeToSenders();
		}
	}

	@Override
	public void changeCcSenders(String senders) {
		mModel.setCcSenders(senders);
		for (IComposeViewModelEvent evet : this) {
			evet.onChangeCcSenders();
		}
	}

	@Override
	public void changeBccSenders(String senders) {
		mModel.setBccSenders(senders);
		for (IComposeViewModelEvent evet : this) {
			evet.onChangeBccSenders();
		}
	}

	@Override
	public void changeSubject(String subject) {
		mModel.setSubject(subject);
		for (IComposeViewModelEvent evet : this) {
			evet.onSubjectChanged();
		}
	}

	@Override
	public void restore(IComposeMessageModel model) {
		// bindData also assigns mModel; restore exists to rebind a model kept across recreation.
		mModel = model;
		bindData(mModel);
	}

	@Override
	public IComposeMessageModel getModel() {
		return mModel;
	}

	@Override
	public void bindData(IComposeMessageModel dataModel) {
		// Listeners get onDataBound before the tracker is re-registered, so binding itself does
		// not mark the message as changed.
		mModel = dataModel;
		for (IComposeViewModelEvent event : this) {
			event.onDataBound(dataModel);
		}
		registerModelChanges();
	}

	/**
	 * every time a data is bind to the model we want to register the 
	 * mModelChangesTracker which will tag any changes to the model.
	 */
	private void registerModelChanges() {
		// The contains check prevents duplicate registration, which would only repeat the same
		// flag updates.
		if(!mEvents.contains(mModelChangesTracker)) {
			registerEvent(mModelChangesTracker);
		}
	}

	@Override
	public void registerEvent(IComposeViewModelEvent event) {
		mEvents.add(event);
	}

	@Override
	public void unregisterEvent(IComposeViewModelEvent event) {
		mEvents.remove(event);
	}

	@Override
	public void clearEvents() {
		mEvents.clear();
	}

	@Override
	public int getEventCount() {
		return mEvents.size();
	}

	@Override
	public Iterator<IComposeViewModelEvent> iterator() {
		return mEvents.iterator();
	}

	@Override
	public void changeState(ComposeMessageState state) {
		mModel.setState(state);
		for (IComposeViewModelEvent event : this) {
			event.onChangState();
		}
	}

	@Override
	public void saveOnExit() {
		// Forces the dirty flag so the next saveDraft persists even without tracked edits.
		mModelChangesTracker.setChanges(true);
	}

	@Override
	public void openAccountSettings( Activity activity) {
		AccountSettings.actionSettings(activity, mModel.getSelectedAccountKey());
	}

	@Override
	public boolean hasChanges() {
			return mModelChangesTracker.hasChanges();
	}

	@Override
	public void addSignature() {
		mModel.setSignatureAdded();
	}

	@Override
	public void addQuickResponse(String quickReponse) {
		for (IComposeViewModelEvent event : this) {
			event.onQuickResponseAdded(quickReponse);
		}
		
	}

	@Override
	public void checkQuickResponseAvailble(final Context appContext, boolean forceCheck) {
		// A null cached value means availability was never checked; with a cached value and no
		// force, listeners get it without a new query.
		if(!forceCheck && mModel.isQuickResponseAvailble() != null) {
			for (IComposeViewModelEvent event : this) {
				event.onQuickResponseAvailable(mModel.isQuickResponseAvailble());
			}
		} else {
			// With no selected account no check runs and listeners are not notified.
			if(mModel.getCurrentSlectedAccount() != null) {
				new QuickResponseCheckerTask(mTracker, appContext) {
					
					@Override
					public void onQuickResponseAvailble(boolean isAvailble) {
						mModel.setQuickResponseAvailble(isAvailble);
						for (IComposeViewModelEvent event : ComposeViewModel.this) {
							event.onQuickResponseAvailable(isAvailble);
						}
					}
				}.executeParallel(mModel.getSelectedAccountKey());
			}
		}
		
	}

	@Override
	public void onResume(Context context) {
		mDropBoxManager.onResumeCompleteDropBoxAuth(context);
	}

	@Override
	public ValidToSendResults isValidToSend() {
		return mModel.isValidSend();
	}
}
