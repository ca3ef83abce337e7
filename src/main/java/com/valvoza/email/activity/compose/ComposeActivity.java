/*
 * Hosts the compose screen as a thin activity: user edits and commands are handed to an
 * IComposeViewModel, and static helpers build the intents that open the screen for a new message,
 * a reply, a forward or a draft edit. onCreate creates the view model, then either restores it
 * from the saved bundle or loads the accounts and dispatches on the launching intent's action in
 * resolveIntent. Save and restore callbacks carry the model and the focused field across
 * recreation. onPause saves a draft every time, telling the user only when no attachment chooser
 * is open and no configuration change is in progress.
 */
package com.valvoza.email.activity.compose;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.valvoza.email.Email;
import com.valvoza.email.R;
import com.valvoza.email.activity.compose.model.ComposeMessageState;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.view.SaveOrDiscardDialogListener;
import com.valvoza.email.activity.compose.view.listner.ISaveDiscardListner;
import com.valvoza.email.activity.compose.viewmodel.ComposeViewModel;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModel;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModelEvent;
import com.valvoza.emailcommon.activity.GeneralMessageDialogFragment;
import com.valvoza.emailcommon.report.context.BaseActivity;
import com.valvoza.emailcommon.utility.AttachmentUtilities;
import com.valvoza.emailcommon.utility.Utility;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ComposeActivity extends BaseActivity implements ISaveDiscardListner {

	/**
	 * Bundle keys: the focused view id and its cursor offset, plus the parcelable model.
	 * onSaveInstanceState writes them and onCreate and onRestoreInstanceState read them back.
	 */
	private static final String CURSOR_LOC_PARCELABLE_KEY = "cursorLoc";

	private static final String FOCUS_ID_PARCELABLE_KEY = "focusID";

	private static final String MODEL_PARCELABLE_KEY = "model";

	private static final Logger LOG = Logger.getLogger(ComposeActivity.class);

	/**
	 * Assigned a new ComposeViewModel in onCreate, so every delegating method below depends on
	 * onCreate having run first.
	 */
	private IComposeViewModel mViewModel;
	
	/**
	 * Set just before the attachment chooser starts and cleared in onActivityResult, so the
	 * onPause caused by the chooser saves the draft without notifying the user.
	 */
	private boolean mPickingAttachment = false;

	/**
	 * One listener is reused by every save-or-discard dialog. The activity registers itself before
	 * the dialog is shown, and each of onSave, onDiscard and onCancel unregisters it.
	 */
	private SaveOrDiscardDialogListener mSaveOrDiscardListener = new SaveOrDiscardDialogListener();
	
	
	////////////////////////////Static////////////////////////////////////
	
    private static Intent getBaseIntent(Context context) {
        return new Intent(context, ComposeActivity.class);
    }
	
	public static Intent getMessageComposeIntent(
            Context context, long accountId) {
        // No action is set, so resolveIntent sees a null action, matches none of its named
        // actions, and falls through to loadNewMessage with this intent.
        Intent i = getBaseIntent(context);
        i.putExtra(ComposeActivityCostants.EXTRA_ACCOUNT_ID, accountId);
        return i;
    }
	
	private static Intent getMainAppIntent(Context context, long accountId) {
		Intent result = ComposeActivity.getMessageComposeIntent(context,accountId);
		result.putExtra(ComposeActivityCostants.EXTRA_FROM_WITHIN_APP, true);
		return result;
	}
	
	public static void actionCompose(Context context, long accountId) {
		// ActivityNotFoundException is logged and swallowed, so this overload gives the caller no
		// signal; the overload below returns false instead.
		try {
			Intent i = getMainAppIntent(context,accountId);
			context.startActivity(i);
		} catch (ActivityNotFoundException anfe) {
			Email.log(anfe.toString());
		}
	}
	
	public static boolean actionCompose(Context context, String uriString, long accountId) {
		try {
			Intent i = getMainAppIntent(context, accountId);
			// ACTION_SEND with the parsed URI as data lands in resolveIntent's first branch, which
			// hands the whole intent to loadNewMessage.
			i.setAction(Intent.ACTION_SEND);
			i.setData(Uri.parse(uriString));
			context.startActivity(i);
			return true;
		} catch (ActivityNotFoundException anfe) {
			Email.log(anfe.toString());
			return false;
		}
	}

	public static void actionReply(Context context, long messageId, boolean replyAll) {
		// replyAll picks REPLY_ALL or REPLY. Both reach resolveIntent's second branch, where
		// ComposeMessageState.getStateByAction turns the action into a compose state.
		startActivityWithMessage(
				context,
				replyAll ? ComposeActivityCostants.ACTION_REPLY_ALL
						: ComposeActivityCostants.ACTION_REPLY, messageId);
	}
	
	public static void actionForward(Context context, long messageId) {
			startActivityWithMessage(
					context,
					ComposeActivityCostants.ACTION_FORWARD, messageId);
		}
	
	public static void actionEditDraft(Activity parentActivity, long messageId) {
		startActivityForResultWithMessage(parentActivity, ComposeActivityCostants.ACTIVITY_REQUEST_EDIT_DRAFT,
					ComposeActivityCostants.ACTION_EDIT_DRAFT, messageId);
	}
	
	private static void startActivityWithMessage(Context context, String action, long messageId) {
        // In-app replies and forwards are marked as coming from within the app and do not ask for
        // the source to be marked read.
        Intent i = getstartActivityWithMessageIntent(context, action,
                messageId, true, false);
        context.startActivity(i);
    }
	
	/**
     * Builds an intent that composes a new message using the given source message as a base.
     */
	private static Intent getstartActivityWithMessageIntent(Context context, String action,
			long messageId, boolean insideApp, boolean markAsRead) {
	        Intent i = getBaseIntent(context);
	        i.putExtra(ComposeActivityCostants.EXTRA_MESSAGE_ID, messageId);
	        i.putExtra(ComposeActivityCostants.EXTRA_MARK_MESSAGE_AS_READ, markAsRead);
	        i.putExtra(ComposeActivityCostants.EXTRA_FROM_WITHIN_APP, insideApp);
	        i.setAction(action);
	        return i;
	    }
	 
	public static Intent getReplyMessageIntent(Context context, long messageId) {
		// Unlike actionReply, this intent is flagged as coming from outside the app and asks for
		// the source message to be marked read. The caller starts it.
		return getstartActivityWithMessageIntent(context, ComposeActivityCostants.ACTION_REPLY,messageId, false, true);
    }
	
	private static void startActivityForResultWithMessage(Activity parentActivity, int activityRequestId, String action,
            long messageId) {
        // Sets the same message id and within-app extras as getstartActivityWithMessageIntent but
        // no mark-as-read extra. It starts for a result, so the parent gets its result under
        // activityRequestId, e.g. ACTIVITY_REQUEST_EDIT_DRAFT = 2.
        Intent i = getBaseIntent(parentActivity);
        i.putExtra(ComposeActivityCostants.EXTRA_MESSAGE_ID, messageId);
        i.putExtra(ComposeActivityCostants.EXTRA_FROM_WITHIN_APP, true);
        i.setAction(action);
        parentActivity.startActivityForResult(i, activityRequestId);
    }
	
	///////////////////////////uislayer callback - start///////////////////////////////////
	
	public IComposeViewModel getViewModel() {
		return mViewModel;
	}

	public void loadMessage(Context appContext, long messageId) {
		mViewModel.loadDraftMessage(appContext, messageId);
	}

	public void changeAccount(int accountIndexSelected) {
		mViewModel.changeAccount(accountIndexSelected,this);
	}
	
	public void addAttachment(Uri uri) {
		mViewModel.addAttachment(this, uri);
	}

	public void showCcBcc() {
		mViewModel.showCcBcc();
	}

	public void saveDraft(Context appContext,boolean notifyUser) {
		// notifyUser passes straight through. onPause passes false while picking an attachment or
		// rotating; the Save menu item passes true.
		mViewModel.saveDraft(appContext, notifyUser);
		
	}

	public void disacrd(Context appContext) {
		mViewModel.disacrd(appContext);
	}

	public void includeQueted(boolean include) {
		mViewModel.includeQueted(include);
	}

	public void changeBody(String body,String bodtHtml) {
		mViewModel.changeBody(body,bodtHtml);
	}

	public void changeToSenders(String senders) {
		mViewModel.changeToSenders(senders);
	}

	public void changeCcSenders(String senders) {
		mViewModel.changeCcSenders(senders);
	}

	public void changeBccSenders(String senders) {
		mViewModel.changeBccSenders(senders);
	}

	public void sendMessage(Context appContext) {
		mViewModel.sendMessage(appContext);
	}

	public void removeAttachment(String attachmnetFileName) {
		mViewModel.removeAttachment(attachmnetFileName);
	}

	public void changeSubject(String subject) {
		mViewModel.changeSubject(subject);
	}

	public void registerEvent(IComposeViewModelEvent event) {
		mViewModel.registerEvent(event);
	}

	public void unregisterEvent(IComposeViewModelEvent event) {
		mViewModel.unregisterEvent(event);
	}

	public void loadNewMessage(Context appContext,Intent intent) {
		mViewModel.loadNewMessage(appContext,intent);
	}
	
	 private void openAccountSettings() {
	        mViewModel.openAccountSettings(this);
	    }

	//////////////////////////////////////uislayer callback - end////////////////////////////////////////
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh view model on each creation; state survives recreation only through the model
		// parcelable restored below.
		mViewModel  = new ComposeViewModel();
		// The mask limits the change to the home-as-up flag. Selecting home is handled by finish()
		// in handleonOptionsItemSelected.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		if (savedInstanceState != null){
			LogMF.info(LOG, "onCreate() - need to restore it from bundle!", null);
			Parcelable model = savedInstanceState.getParcelable(MODEL_PARCELABLE_KEY);
			// The cast depends on onSaveInstanceState having stored mViewModel.getModel() under
			// MODEL_PARCELABLE_KEY. On this path accounts are not reloaded and the intent is not
			// resolved again.
			mViewModel.restore((IComposeMessageModel)model);
		}
	     else {
	    	 LogMF.info(LOG, "onCreate() - need to restore it from Intent!", null);
	    	 // Accounts are loaded before the intent is resolved, and only on first creation.
	    	 mViewModel.loadAllAccounts(this);
	    	resolveIntent(getIntent());
	    }
		
		setContentView(R.layout.compose_activity_layout);
		LogMF.debug(LOG, "onCreate() - message compose created!", null);
	}
	
	@Override
	public String getBaseReportId() {
		return "compose_SCR";
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mViewModel.onResume(this);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Android calls this only with a non-null bundle, after onStart. The focus and cursor are
		// restored after super, which has already restored the view hierarchy's own state.
		Parcelable model = savedInstanceState.getParcelable(MODEL_PARCELABLE_KEY);
		mViewModel.restore((IComposeMessageModel)model);
		restoreViewCursorState(savedInstanceState);
	}

	private void restoreViewCursorState(Bundle savedInstanceState) {
		try {
			// -1 is the default when onSaveInstanceState found no focused view and wrote no focus
			// keys. In that case no view is expected to match and the null check skips the rest.
			int focusID = savedInstanceState.getInt(FOCUS_ID_PARCELABLE_KEY,-1);
			View focusedChild = findViewById(focusID);
			if (focusedChild != null){
				focusedChild.requestFocus();
				if (focusedChild instanceof EditText){
					// setSelection throws IndexOutOfBoundsException when the offset is past the
					// text length. The catch below logs it and leaves focus as already set.
					int cursorLoc = savedInstanceState.getInt(CURSOR_LOC_PARCELABLE_KEY , 0);
					((EditText)focusedChild).setSelection(cursorLoc);
				}
			}
		} catch (Exception e) {
			LOG.warn("restoreViewCursorState() - cannot resore cursor and focus state", e );
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The model is always saved. The focus and cursor keys are written only when some view has
		// focus.
		outState.putParcelable(MODEL_PARCELABLE_KEY, mViewModel.getModel());
		View focusedChild = getCurrentFocus();
		if (focusedChild != null){
			int focusID = focusedChild.getId();
			int cursorLoc = 0;
			if (focusedChild instanceof EditText){
				// Only the selection start is kept, so a selected range comes back as a plain
				// cursor at its start.
				cursorLoc = ((EditText)focusedChild).getSelectionStart();
			}
			outState.putInt(FOCUS_ID_PARCELABLE_KEY, focusID );
			outState.putInt(CURSOR_LOC_PARCELABLE_KEY, cursorLoc);

		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		boolean isRotating=isChangingConfigurations();
		// Chooser open gives false; rotation gives false; leaving the screen any other way gives
		// true. The draft is saved in every case.
		boolean notifySaveDraft = !mPickingAttachment && !isRotating;
		saveDraft(getApplicationContext(),notifySaveDraft);
	}
	
	private void resolveIntent(Intent intent) {
		// A null action, as from getMessageComposeIntent, and any unknown action both reach the
		// final else, which behaves like the first branch.
		String intentAction = intent.getAction();	
		 if (Intent.ACTION_VIEW.equals(intentAction)
	                || Intent.ACTION_SENDTO.equals(intentAction)
	                || Intent.ACTION_SEND.equals(intentAction)
	                || Intent.ACTION_SEND_MULTIPLE.equals(intentAction)) {
				loadNewMessage(this,intent);
	        } 
		 else if (ComposeActivityCostants.ACTION_REPLY.equals(intentAction)
                 || ComposeActivityCostants.ACTION_REPLY_ALL.equals(intentAction)
                 || ComposeActivityCostants.ACTION_FORWARD.equals(intentAction)) {
			 // Reads getIntent() rather than the parameter; onCreate passes getIntent(), so they
			 // are the same object. A missing id yields -1.
			 long sourceMessageId = getIntent().getLongExtra(ComposeActivityCostants.EXTRA_MESSAGE_ID, -1);
			 mViewModel.loadSourceMessage(getApplicationContext(),sourceMessageId, ComposeMessageState.getStateByAction(intentAction));
		 } 
		 else if (ComposeActivityCostants.ACTION_EDIT_DRAFT.equals(intentAction)) {
	            long draftId = getIntent().getLongExtra(ComposeActivityCostants.EXTRA_MESSAGE_ID, -1);
	            LogMF.debug(LOG, "resolveIntent() - about to edit draft: id = {0}", draftId);
	            mViewModel.loadDraftMessage(getApplicationContext(), draftId);
	        } 
		 else {
		        loadNewMessage(this,intent);
		    } 
	}
	
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        super.onCreateOptionsMenu(menu);
	        getMenuInflater().inflate(R.menu.message_compose_option, menu);
	        return true;
	    }

	    @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	    	// Save is always enabled. Add Cc/Bcc is hidden once the model says the cc/bcc fields
	    	// are shown.
	    	menu.findItem(R.id.save).setEnabled(true);
	    	MenuItem addCcBcc = menu.findItem(R.id.add_cc_bcc);
	    	if (addCcBcc != null){
	    		addCcBcc.setVisible(!mViewModel.getModel().isNeedToShowCcBccFields());
	    	}
	    	boolean isShowQuickReponse = false;
	    	// The model returns a Boolean that may be null; null is treated as false rather than
	    	// unboxed.
	    	if(mViewModel.getModel().isQuickResponseAvailble() != null) {
	    		isShowQuickReponse = mViewModel.getModel().isQuickResponseAvailble();
	    	}
	    	MenuItem insertQuickResponse = menu.findItem(R.id.show_quick_text_list_dialog);
	    	insertQuickResponse.setVisible(isShowQuickReponse);
	    	insertQuickResponse.setEnabled(isShowQuickReponse);
	        return true;
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Ids not handled below return false and fall through to the default handling.
	        if (handleonOptionsItemSelected(item.getItemId())) {
	        	return true;
	        }
	        return super.onOptionsItemSelected(item);
	    }
	    
	    private boolean handleonOptionsItemSelected(int viewId) {
	        switch (viewId) {
	        	case android.R.id.home:
	                finish();
	                return true;
	            case R.id.save:
	            	// saveOnExit runs before saveDraft, and this draft save notifies the user.
	            	mViewModel.saveOnExit();
	            	saveDraft(getApplicationContext(),true);
	                return true;
	            case R.id.add_attachment:
	                onAddAttachment();
	                return true;
	            case R.id.add_cc_bcc:
	            	showCcBcc();
	                return true;
	            case R.id.discard:
	            	disacrd(getApplicationContext());
	                return true;
	            case R.id.settings:
	            	openAccountSettings();
	                return true;
	        }
	        return false;
	    }
	    
		@TargetApi(Build.VERSION_CODES.KITKAT)
	    private void onAddAttachment() {
	    	boolean isKitkatOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	    	boolean isSamsungDevice = Utility.isSamsungDevice();
	    	Intent i = new Intent();
	    	// Uses the document picker on KitKat and later, except on devices
	    	// Utility.isSamsungDevice reports. Those and older versions use ACTION_GET_CONTENT.
	    	// Both use the first acceptable attachment type.
	    	if (isKitkatOrHigher && !isSamsungDevice){
	    		i.setAction(Intent.ACTION_OPEN_DOCUMENT);
	            i.setType(AttachmentUtilities.ACCEPTABLE_ATTACHMENT_VIEW_TYPES[0]);
	    	}
	    	else {
		    	i.setAction(Intent.ACTION_GET_CONTENT);
	            i.setType(AttachmentUtilities.ACCEPTABLE_ATTACHMENT_VIEW_TYPES[0]);
	    	}
	    	// CATEGORY_OPENABLE limits results to URIs that can be opened as streams.
	    	i.addCategory(Intent.CATEGORY_OPENABLE);
	    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	        // Must be set before startActivityForResult, because the chooser pauses this activity
	        // and onPause reads the flag.
	        mPickingAttachment = true;
	        startActivityForResult(Intent.createChooser(i, getString(R.string.choose_attachment_dialog_title)),
	        		ComposeActivityCostants.ACTIVITY_REQUEST_PICK_ATTACHMENT);
	    }
	    
	    @Override
	    @SuppressLint("NewApi")
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    	// Cleared before anything else, whatever the outcome. requestCode and resultCode are
	    	// not checked; a null intent is treated as the user adding nothing.
	    	mPickingAttachment = false;
	        if (intent == null) {
	        	if (LOG.isInfoEnabled()){
	        		LOG.info("onActivityResult() - data is null.User did not add an attachment!");
	        	}
	            return;
	        }
	        Uri intentData = intent.getData();
	        // A single pick comes back as the data URI. Several picks come back as ClipData, read
	        // only on Jelly Bean and later.
	        if (intentData != null) {
	            addAttachment(intentData);
	        }
	        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
	        	// multiple selection is returned as clip data
	        	ClipData clipData = intent.getClipData();
	        	if (clipData == null) {
	        		return;
	        	}
	        	// Each item with a non-null URI becomes an attachment; null items and items
	        	// without a URI are skipped.
	        	for (int i = 0; i < clipData.getItemCount(); i++){
	        		ClipData.Item item = clipData.getItemAt(i);
	        		if (item!=null){
	        			intentData = item.getUri();
	        			if (intentData != null){
	        				addAttachment(intentData);
	        			}
	        		}
	        	}
	        }
	    }
	    
	    @Override
	    public void onBackPressed() {
	    	// With no changes the activity finishes at once; otherwise the default back handling
	    	// runs.
	    	if (!mViewModel.hasChanges()){
	    		finish();
	    		return;   
	    	}
	    	super.onBackPressed();
		}

		private void displaySaveOrDiscardDialog(boolean systemKeyPressed) {
		        String dialogTitle = getResources().getString(R.string.save_draft_action_title);
		        String dialogMessage = getResources().getString(R.string.save_or_discard);

		        // Registered before show so the dialog's button callbacks reach this activity.
		        mSaveOrDiscardListener.register(this);
		        final GeneralMessageDialogFragment saveOrDisacrdDialog = GeneralMessageDialogFragment
		                .newInstance(dialogTitle, dialogMessage, mSaveOrDiscardListener,
		        		true, R.string.save_draft_action, true, R.string.discard_action,
		        		true, R.string.cancel);
		        saveOrDisacrdDialog.show(getFragmentManager(), "showOrDiscardDialog");
		    }

		@Override
		public void onSave() {
			mViewModel.saveOnExit();   
			// finish() still leads to onPause, which calls saveDraft again after saveOnExit.
			finish();
			mSaveOrDiscardListener.unregister(this);	
		}

		@Override
		public void onDiscard() {
			// Discards through the view model with the activity as context, then unregisters from
			// the dialog listener.
			disacrd(this);
			mSaveOrDiscardListener.unregister(this);
		}

		@Override
		public void onCancel() {
			mSaveOrDiscardListener.unregister(this);
		}
}
