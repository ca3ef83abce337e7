package com.valvoza.email.activity.compose;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valvoza.email.R;
import com.valvoza.email.activity.InsertQuickResponseDialog;
import com.valvoza.email.activity.compose.model.ComposeMessageState;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.validation.IValidCheck;
import com.valvoza.email.activity.compose.view.MessageComposeAttachmentsView;
import com.valvoza.email.activity.compose.view.MessageComposeBodyView;
import com.valvoza.email.activity.compose.view.MessageComposeHeaderView;
import com.valvoza.email.activity.compose.view.MessageComposeTabsView;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModel;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModelEvent;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.utility.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The UI compose fragment,
 * we create the view in the the parent activity
 * the {@link ComposeActivity}
 *
 */
public class ComposeFragment extends Fragment 
	implements IComposeViewModelEvent,
	InsertQuickResponseDialog.Callback{
	
	

	/**
	 * Log4j logger shared by all instances; used for the validation warning in isValid().
	 */
	private static final Logger LOG = Logger.getLogger(ComposeFragment.class);
	
	/**
	 * The view model instance, we got from the activity
	 */
	private IComposeViewModel mComposeViewModel = null;
	
	/**
	 * The body view instance
	 */
	private MessageComposeBodyView mBodyView;

	/**
	 * The header view instance
	 */
	private MessageComposeHeaderView mHeaderView;
	
	/**
	 * The attachmnets view instance
	 */
	private MessageComposeAttachmentsView mAttachmentsView;

	/**
	 * The tab view instance 
	 */
	private MessageComposeTabsView mTabView;
	
	/**
	 * Containers of validation views
	 */
	private ArrayList<WeakReference<IValidCheck>> mViewsWithCheckValidation = new ArrayList<WeakReference<IValidCheck>>();

	
	/**
	 * The on call back when before the view should be add to the screen
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing container as root attaches the inflated layout to it, and inflate() then returns
		// container itself rather than the layout's root view.
		View viewParent  = inflater.inflate(R.layout.message_compose, container);
		// mComposeViewModel is set in onAttach, so this runs only after the fragment is attached
		// to a ComposeActivity. The tab view is built from the model state at this moment.
		createTabView(getActivity(),mComposeViewModel.getModel().getState());
		createHeaderView(viewParent);
		createBodyView(viewParent);
		createAttachmnetsView(inflater, viewParent);
		// Registered last, so any event arriving from the view model finds the header, body, tab
		// and attachment views already built. onDestroyView undoes this.
		mComposeViewModel.registerEvent(this);
		return viewParent;

	}

	/**
	 * The attachment view is created once per view hierarchy and is cleared in onDestroyView.
	 * The other views are rebuilt on every onCreateView.
	 */
	private void createAttachmnetsView(LayoutInflater inflater,View viewParent) {
		if (mAttachmentsView == null){
			mAttachmentsView = new MessageComposeAttachmentsView(inflater,viewParent,mComposeViewModel);
		}
		
	}


	private void createTabView(Activity activity,ComposeMessageState state) {
		mTabView = new MessageComposeTabsView(activity, state, mComposeViewModel);
		
	}
	
	/**
	 * Called when the view is destroyed
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this no view-model events reach the fragment, so the view fields are not touched
		// once their views are gone.
		mComposeViewModel.unregisterEvent(this);
		mAttachmentsView = null;
		mViewsWithCheckValidation.clear();
	}

	/**
	 * Create the body view part
	 * @param parentView
	 */
	private void createBodyView(View parentView) {
		mBodyView = new MessageComposeBodyView(parentView,mComposeViewModel);		
	}
	
	/**
	 * On activity created
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Tell the fragment that we want to participate in population the menus
    	setHasOptionsMenu(true);
		
		
		// -1 means no saved draft. A draft is reloaded only when the saved state holds a draft id
		// under this key.
		long draftId = -1;
		if (savedInstanceState != null){
			 draftId = savedInstanceState.getLong("com.valvoza.email.activity.MessageCompose.draftId",-1);
		}
		
		if (draftId != -1){
			mComposeViewModel.loadDraftMessage(getActivity().getApplicationContext(),draftId);
		}

	}



	/**
	 * create the header view 
	 * @param parentView
	 */
	private void createHeaderView(View parentView) {
		mHeaderView = new MessageComposeHeaderView(parentView,mComposeViewModel);
		registerViewForValidation(mHeaderView);

		
	}

	/**
	 * Register view from validation testing
	 * @param viewValidCheck
	 */
	private void registerViewForValidation(IValidCheck viewValidCheck) {
		// Weak references, so this list does not keep a view alive. Only the header view is
		// registered.
		mViewsWithCheckValidation.add(new WeakReference<IValidCheck>(viewValidCheck));		
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ComposeActivity, otherwise this cast throws. The view model must be
		// set here, before onCreateView uses it.
		mComposeViewModel = ((ComposeActivity) activity).getViewModel();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach, so any callback that runs after detaching would find no view model.
		mComposeViewModel = null;
	}

	/**
	 * Called when the account was change
	 */
	@Override
	public void onAccountChanged(Account PrevAccount,Account newAccount) {
		mBodyView.onAccountChanged(PrevAccount, newAccount);
		mHeaderView.onAccountChanged(PrevAccount,newAccount);
		
		// Quick-response availability is always rechecked on an account change, while onResume
		// checks it only when the state is still unknown.
		mComposeViewModel.checkQuickResponseAvailble(getActivity(), true);

	}
	
	
	/**
	 * Called when add or attachment added to the view model
	 */
	@Override
	public void onAddRemoveAttachment() {
		mAttachmentsView.onAddRemoveAttachment();
		
	}

	/**
	 * called when we show ccBcc
	 * we need to change the menu item state for it
	 */
	@Override
	public void onShowCcBcc() {
		// Rebuilds the options menu so the Cc/Bcc menu item reflects the new state.
		getActivity().invalidateOptionsMenu();
		mHeaderView.onShowCcBcc();
		
	}
	
	/**
	 * Called on save draft
	 */
	@Override
	public void onSaveDraft(){

	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Send and quick-response items are consumed here. Every other id falls through to the
		// superclass.
		if (handleonOptionsItemSelected(item.getItemId())){
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	private boolean handleonOptionsItemSelected(int viewId){
		switch (viewId) {
		case R.id.send: sendMessage(getActivity());
			return true;
		case R.id.show_quick_text_list_dialog: showQuickResponseDialog();
			return true;
		}
		return false;
	}
	
	private void showQuickResponseDialog() {
		Account currentAccount = mComposeViewModel.getModel().getCurrentSlectedAccount();
		// With no selected account the dialog is not shown at all.
		if (currentAccount == null){
			return;
		}
		InsertQuickResponseDialog dialog = InsertQuickResponseDialog.newInstance(this,currentAccount);
		dialog.show(getFragmentManager(),null);
		
		
	}



	private void sendMessage(Context app){
		
		// The view model check runs first. Only the two Dropbox attachment results get a toast;
		// any other invalid result returns silently. Field validation runs only after this check
		// passes.
		IComposeViewModel.ValidToSendResults isValidToSendResult = mComposeViewModel.isValidToSend();
		if (!isValidToSendResult.isValid()){
			if (IComposeViewModel.ValidToSendResults.encounteredDropboxAttachmentsErrors == isValidToSendResult){
				Utility.showToast(app,"Encountered attachments errors\nRemove them before sending");
			}
			if (IComposeViewModel.ValidToSendResults.waitingForDropboxAttachments == isValidToSendResult){
				Utility.showToast(app,"Waiting for uploads to complete");
			}
			return;
		}
		boolean isViewValid = isValid();
		if (!isViewValid){
			return;
		}
		
		// On success the view model answers with onSendMessage, which closes the activity.
		mComposeViewModel.sendMessage(app);
		
	}
				
	/**
	 * Called when we discard the draft message
	 */
	@Override
	public void onDisacrd() {
		Utility.showToast(getActivity(), R.string.message_discarded_toast);
		// Discarding ends the compose screen.
		getActivity().finish();		
	}

	/**
	 * Called when the body was changed
	 */
	@Override
	public void onChangeBody() {
		
	}
	
	


	/**
	 * On resume, we check if the quick response to be display is available
	 * we need to enable/disable the option menu
	 */
	@Override
	public void onResume() {
		super.onResume();
		// A null result means availability has not been checked yet. This avoids repeating the
		// check on every resume.
		if (mComposeViewModel.getModel().isQuickResponseAvailble() == null){
			mComposeViewModel.checkQuickResponseAvailble(getActivity(),false);
		}
	}
	


	/**
	 * Called when we start to send the message
	 */
	@Override
	public void onSendMessage() {
		Utility.showToast(getActivity(), R.string.sending_message);
		// The activity closes as soon as sending starts, so sending must not depend on this
		// fragment staying alive.
		getActivity().finish();
	}


	/**
	 * The the fragment field are valid,
	 * call the validation check of inner part
	 * @return TRUE valid or false other wise 
	 */
	@Override
	public boolean isValid() {
		boolean isValid = true;
		for (WeakReference<IValidCheck> viewValidCheck: mViewsWithCheckValidation){
			// Stops at the first view that fails. The result is only logged here, and each view
			// handles its own error display.
			if (!viewValidCheck.get().isValid()){
				isValid = false;
				break;
			}
		}
		
		if (!isValid){
			LogMF.warn(LOG, "isValid() - there is validation errors in some views" ,(Object []) null);
		}
		return isValid;
	}

	@Override
	public void onChangeToSenders() {
		mHeaderView.onChangeToSenders();
	}

	@Override
	public void onChangeCcSenders() {
		mHeaderView.onChangeCcSenders();
	}

	@Override
	public void onChangeBccSenders() {
		mHeaderView.onChangeBccSenders();
	}

	@Override
	public void onSubjectChanged() {
		mHeaderView.onSubjectChanged();
		
	}


	@Override
	public void onIncludeQuetedTextChanged() {
		mBodyView.onIncludeQuetedTextChanged();
	}

	@Override
	public void onDataBound(IComposeMessageModel dataModel) {
		// All four views must exist. This holds once onCreateView has run, because events are
		// registered there.
		mHeaderView.onDataBound(dataModel);
		mBodyView.onDataBound(dataModel);
		mTabView.onDataBound(dataModel);
		mAttachmentsView.onDataBound(dataModel);
		
	}

	@Override
	public void onChangState() {
		mHeaderView.onChangState();
		mBodyView.onChangState();
		mTabView.onChangState();
		mAttachmentsView.onChangState();
	}

	/**
	 * Called when a quick reponse is selected by the user
	 */
	@Override
	public void onQuickResponseSelected(CharSequence quickResponse) {
		mComposeViewModel.addQuickResponse(quickResponse.toString());
	}

	/**
	 * Call in UI thread, when the quick response is
	 * returned from memory and need to add to the current text body
	 */
	@Override
	public void onQuickResponseAdded(String quickResponse) {
		mBodyView.onQuickResponseAdded(quickResponse);
		
	}

	/**
	 * Called when a quick response availability state changed 
	 * we need to show/hide the show quick response option menu
	 */
	@Override
	public void onQuickResponseAvailable(boolean isAvailable) {
		getActivity().invalidateOptionsMenu();
	}

}
