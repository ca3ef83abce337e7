/*
 * Acts as a dirty flag registered as a view-model listener: recipient, subject, body, quoted-text,
 * attachment and quick-response callbacks set it, while the other callbacks leave it alone. The
 * view model reads it to decide whether saveDraft persists, clears it after a successful save or
 * send, and forces it on through saveOnExit.
 */
package com.valvoza.email.activity.compose.viewmodel;

import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.emailcommon.provider.Account;

/**
 * Keeps track of any changes to the model.
 *
 */
public class ComposeViewModelChanges implements IComposeViewModelEvent {

	private boolean mHasChanges;
	
	public ComposeViewModelChanges() {
		mHasChanges = false;
	}

	/**
	 * Unlike resetChanges, this can also set the flag; the view model uses it both to clear after
	 * sending and to force a save on exit.
	 */
	public void setChanges(boolean hasChanges) {
		mHasChanges = hasChanges;
	}
	
	/**
	 * resets the changes. After this call has changes will be false.
	 */
	public void resetChanges() {
		mHasChanges = false;
	}
	
	public boolean hasChanges() {
		return mHasChanges;
	}
	
	@Override
	public void onDataBound(IComposeMessageModel dataModel) {

	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void onShowCcBcc() {

	}

	@Override
	public void onChangeToSenders() {
		mHasChanges = true;
	}

	@Override
	public void onChangeCcSenders() {
		mHasChanges = true;
	}

	@Override
	public void onChangeBccSenders() {
		mHasChanges = true;
	}

	@Override
	public void onChangState() {

	}

	@Override
	public void onSubjectChanged() {
		mHasChanges = true;
	}

	@Override
	public void onChangeBody() {
		mHasChanges = true;
	}

	@Override
	public void onIncludeQuetedTextChanged() {
		mHasChanges = true;
	}

	@Override
	public void onAddRemoveAttachment() {
		mHasChanges = true;
	}

	@Override
	public void onSaveDraft() {

	}

	@Override
	public void onDisacrd() {

	}

	@Override
	public void onSendMessage() {
		 
	}

	@Override
	public void onAccountChanged(Account PrevAccount, Account newAccount) {
		

	}

	@Override
	public void onQuickResponseAdded(String quickResponse) {
		// Counts as an edit even though the view model only forwards the quick response to
		// listeners without touching the model.
		mHasChanges = true;
	}

	@Override
	public void onQuickResponseAvailable(boolean isAvailable) {
		
	}

}
