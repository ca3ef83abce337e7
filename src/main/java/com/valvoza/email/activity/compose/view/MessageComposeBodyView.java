package com.valvoza.email.activity.compose.view;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.common.base.Strings;
import com.valvoza.email.R;
import com.valvoza.email.activity.ProFeaturesHelper;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.compose.model.ComposeMessageState;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.text.ComposeBodyHtmlUtil;
import com.valvoza.email.activity.compose.text.OnTextChangeListner;
import com.valvoza.email.activity.compose.text.TextChangeWatcher;
import com.valvoza.email.activity.compose.viewmodel.IComposeBodyViewModelEvent;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModel;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.internet.EmailHtmlUtil;
import com.valvoza.emailcommon.provider.Account;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Binds the compose body EditText and the quoted-text area to the view model. It sends body edits
 * and checkbox clicks to the view model, and reacts to the view model's events.
 */
public class MessageComposeBodyView implements IComposeBodyViewModelEvent, View.OnClickListener {
	
	private static final Logger LOG = Logger.getLogger(MessageComposeBodyView.class);
	/**
	 * EditText for composing original message or reply text.
	 */
	private EditText mMessageContentView ; 
	
	/**
	 * the text of the original message. display through WebView
	 */
	private WebView mQuotedText;
	
	/**
	 * include the original message text checkbox
	 */
	private CheckBox mIncludeQuotedTextCheckBox;
	
	/**
	 * View area for quoted text, including controls.
	 */
	private View mQuotedTextArea;
	
	//use weak reference to avoid memory leaks
	private WeakReference<IComposeViewModel> mViewModel;
	
	/**
	 * This runs after every body edit, including edits made from code. It sends the plain text and
	 * its HTML rendering together, so the model always gets both forms of the same text.
	 */
	OnTextChangeListner mBodyChangeTextListner = new OnTextChangeListner() {

		@Override
		public void afterTextChanged(Editable s) {
			//convert the edittextview to html text and update the model
			String html = ComposeBodyHtmlUtil.convertBodyToHtml( mMessageContentView.getContext() , s);
			// The view model is held weakly, so get() returns null once it has been collected.
			mViewModel.get().changeBody(s.toString(), html);
		}
	};
	
	public MessageComposeBodyView(View parentView,IComposeViewModel viewModel){
		mViewModel = new WeakReference<IComposeViewModel>(viewModel);
		initViews(parentView);					
	}

	private void initViews(View parentView) {
		mMessageContentView = (EditText)UiUtilities.getView(parentView, R.id.body_text);
		TextChangeWatcher bodyTextWatcher = new TextChangeWatcher();
		bodyTextWatcher.register(mBodyChangeTextListner);
		mMessageContentView.addTextChangedListener(bodyTextWatcher);

		mQuotedTextArea = UiUtilities.getView(parentView, R.id.quoted_text_area);
		mIncludeQuotedTextCheckBox = (CheckBox) UiUtilities.getView(parentView, R.id.include_quoted_text);
		mIncludeQuotedTextCheckBox.setOnClickListener(this);
		mQuotedText = (WebView) UiUtilities.getView(parentView, R.id.quoted_text);
	}


	///////////////////////// business logic /////////////////////

    /**
     * Set the quoted text area checkbox.  To be used to selectively set the state of the checkbox.
     */
	private void setIncludeQuotedText(boolean include) {
		mIncludeQuotedTextCheckBox.setChecked(include);
	}
    /**
     * Display quoted text in the quoted text WebView.
     */
    private void displayQuotedText(String textBody, String htmlBody) {
	
					
		// A null or empty HTML body makes the plain text the source. Plain text is escaped so the
		// WebView, which is always given "text/html", shows it as text.
		final boolean plainTextFlag = TextUtils.isEmpty(htmlBody);

		String text = (plainTextFlag) ? textBody : htmlBody;
		if (text == null) {
			text = "";
		}
		if (text != null) {
			if (plainTextFlag) {
				text = EmailHtmlUtil.escapeCharacterToDisplay(text);
			}
			
			mQuotedTextArea.setVisibility(View.VISIBLE);			
			if (mQuotedText != null) {			
				mQuotedText.loadDataWithBaseURL(
						"email://",
						text, "text/html", "utf-8", null);
			}
		}
	}

	@Override
	public void onDataBound(IComposeMessageModel dataModel) {
				
		String plainText = dataModel.getPlainText();		

		// setText notifies the TextWatcher registered in initViews, so binding the plain text also
		// goes through mBodyChangeTextListner.
		mMessageContentView.setText(plainText);
		
		//if there are recipients, focus on the body text view
		setFocusToContentViewIfNeeded(dataModel);
		
		ComposeMessageState state = dataModel.getState();
        // add signature before binding the quoted text
		if (state != ComposeMessageState.DRAFT && !dataModel.isSignatureAdded()){
			String bodyText = null;
			// With custom signatures enabled, the current account's signature is used. Otherwise
			// the default signature from Preferences is used.
			if (ProFeaturesHelper.isCustomSignatureEnabled(mMessageContentView.getContext())) {
				bodyText = dataModel.getCurrentAccountSignature();
			} else {
				Preferences prefs = Preferences.getPreferences(mMessageContentView.getContext());
				bodyText = prefs.getDefaultSignatureString();
			}
			addSignatureIfNeeded(mMessageContentView.getText(), bodyText);
		}
		
		// A NEW message has no quoted text. Returning here leaves the checkbox unset and the
		// WebView unloaded.
		if (state == ComposeMessageState.NEW){
			mQuotedTextArea.setVisibility(View.GONE);
			return;
		}
		
		boolean includeQuetedText = dataModel.isNeedIncludeQuetedText();        				
								
		// setChecked does not fire the checkbox's OnClickListener, so syncing the checkbox from
		// the model does not send a change back to the model.
		setIncludeQuotedText(includeQuetedText);				
		
		if(includeQuetedText)
			showQuetedText(dataModel);								
		else
			hideQuotedText(dataModel);
				
	}

	//If there are recipients we need to focus on the body text view.
	private void setFocusToContentViewIfNeeded(IComposeMessageModel dataModel) {
		String toText = dataModel.getToSenders();
		
		// Focus moves to the body only when the To field has text. Otherwise focus stays where it
		// was.
		if(Strings.isNullOrEmpty(toText)){
			return;
		}
						
		mMessageContentView.requestFocus();		
				
	}

	/**
	 * When there is no source text at all, the whole area, checkbox included, is hidden. Otherwise
	 * only the WebView is hidden, so the checkbox stays visible and the quote can be included
	 * again.
	 */
	private void hideQuotedText(IComposeMessageModel dataModel){			
		if (dataModel.getSourcePlainText() == null &&
				dataModel.getSourceHtml() == null ) {			
			mQuotedTextArea.setVisibility(View.GONE);
		} else {
			mQuotedText.setVisibility(View.GONE);
		}
	}

	
	private void showQuetedText(IComposeMessageModel dataModel){						
				
		mQuotedText.setVisibility(View.VISIBLE);									
		displayQuotedText(dataModel.getSourcePlainText(), dataModel.getSourceHtml());
	}

	@Override
	public void onIncludeQuetedTextChanged() {	
		LogMF.info(LOG, "onIncludeQuetedTextChanged() - include queted text is checked={0}", mIncludeQuotedTextCheckBox.isChecked());
		
		// The model flag decides what is shown. The checkbox state is only logged.
		IComposeMessageModel dataModel = mViewModel.get().getModel();
		
		boolean includeQuetedText = dataModel.isNeedIncludeQuetedText();
				
		if(includeQuetedText)
			showQuetedText(dataModel);								
		else
			hideQuotedText(dataModel);
								
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.include_quoted_text:
			//pass to model
			mViewModel.get().includeQueted(mIncludeQuotedTextCheckBox.isChecked());
			break;
		}
		
	}

	/**
	 * Appends the signature only if it is non-empty and not found anywhere in the body. A newline
	 * is added first unless the body already ends with one. The cursor is set to the old length,
	 * just before that newline. For example, "Hi" plus "Bob" becomes "Hi\nBob" with the cursor at
	 * 2. On any exception the error is logged and addSignature() is not called.
	 */
	private void addSignatureIfNeeded(CharSequence bodyText, String signatureToAdd){
		
		try {

			boolean append = false;
			// append only if the signature is not already in the body
			if (!TextUtils.isEmpty(signatureToAdd)
					&& !bodyText.toString().contains(signatureToAdd)) {
				append = true;
			}

			int textSize = bodyText.length();
			// append signature to the user data.
			if (append) {
				if ((textSize == 0)
						|| (bodyText == null)
						|| (bodyText.charAt(textSize - 1) != '\n')) {
					mMessageContentView.append("\n");
				}

				mMessageContentView.append(signatureToAdd);
				mMessageContentView.setSelection(textSize);
				
				//The signature is added!
				mViewModel.get().addSignature();
			}
		} catch (Exception e) {
			LOG.error("addSignatureIfNeeded() - cannot add signature. " + e);
		}
		
	}
	/**
	 * Acts only when both accounts are non-null with different ids and custom signatures are
	 * enabled.
	 */
	private void handleSignatureOnAccountChanged(Account oldAccount, Account newAccount){
		if (null == newAccount || null == oldAccount
				|| newAccount.mId == oldAccount.mId) {
			return;
		}
				
		// in case custom-subscription state is true, the signature will
		// be copied to every new account selected.
		if (!ProFeaturesHelper.isCustomSignatureEnabled(mMessageContentView.getContext()))
			return;

		String currText = mMessageContentView.getText().toString();

		String oldSignature = getAccountSignature(oldAccount);
		String newSignature = Strings.nullToEmpty(getAccountSignature(newAccount));
		// A null old signature skips this check, so replacement still runs.
		if (oldSignature != null && oldSignature.equals(newSignature)) {
			
			LogMF.info(LOG, "handleSignatureOnAccountChanged() - Identical signatures. No need to replace signatures", null);
			
			return;
		}

		replaceSignatureOfBodyText(currText, newSignature, oldSignature);

		LogMF.info(LOG,
					"handleSignatureOnAccountChanged() - User has changed the from spinner at MessageCompose screen.", null);
		
	}

	/**
	 * The old signature is removed only when the body ends with it. Otherwise the new one is
	 * appended after the whole body. For example, "Hi\nA" with old "A" and new "B" becomes
	 * "Hi\nB", but "Hi\nA x" becomes "Hi\nA x\nB".
	 */
	private void replaceSignatureOfBodyText(String currText, String newSignature, String oldSignature) {
		try {

			// Selection and text are captured first, because addNewSignatureToPopulatedBody calls
			// setText, which replaces them.
			int oldSelectionStart = mMessageContentView.getSelectionStart();
			String oldPopulatedBody = mMessageContentView.getText().toString();

			int oldSignatureStartPos = -1;
			if (!TextUtils.isEmpty(oldSignature) && currText.endsWith(oldSignature)) {
				// The body ends with oldSignature, so this index is its length minus the
				// signature's length.
				oldSignatureStartPos = currText.lastIndexOf(oldSignature);
			}

			if (TextUtils.isEmpty(oldSignature) || oldSignatureStartPos < 0) {
				oldSignatureStartPos = oldPopulatedBody.length();
			}

			String newPopulatedBody = addNewSignatureToPopulatedBody(
					currText, newSignature, oldSignatureStartPos);

			setCursorPositionAfterSignatureChanged(oldSignature, oldSelectionStart,
					oldPopulatedBody, newPopulatedBody);
		} catch (Exception e) {
			LOG.error("replaceSignatureOfBodyText() - error , signature maybe not replaced for the cuurent account!", e);
		}
		
	}

	/**
	 * To create a new populated body String containing the old body text and the new signature
	 * 
	 * @param oldPopulatedBody
	 *            The old populated body before replacing the signature
	 * @param signature to add
	 * @param indexOfOldSigStartingPoint
	 *            The index starting point of the old signature
	 * @return The populated body after adding the new signature
	 */
	private String addNewSignatureToPopulatedBody(String oldPopulatedBody, String signature, int indexOfOldSigStartingPoint){

		// Construct the new populated body String.
		StringBuilder newBody = new StringBuilder(oldPopulatedBody.substring(0, indexOfOldSigStartingPoint));

		// Check if the new signature needs to be separated from the body text by a new line.
		if (appendNewLineToSignatureIfNeeded(oldPopulatedBody.substring(0,
				indexOfOldSigStartingPoint), signature)) {
			LogMF.info(LOG, "addNewSignatureToPopulatedBody() - adding new line before signature", null);
			newBody.append("\n");
		}

		newBody.append(signature);

		// Re-populate the body
		mMessageContentView.setText(newBody.toString());

		return newBody.toString();
	}

	/**
	 * Returns true when the signature is non-empty, does not start with "\n", and the body is
	 * empty or does not end with "\n". An empty body therefore still gets a leading newline.
	 */
	private boolean appendNewLineToSignatureIfNeeded(String oldPopulatedBody, String signature){
		// If the signature is empty, nothing to separate
		if (TextUtils.isEmpty(signature)) {
			return false;
		}

		// If the new signature starts with a new line, we don't need to
		// append another one
		if (signature.startsWith("\n")) {
			return false;
		}

		int oldBodyLength = oldPopulatedBody == null ? 0 : oldPopulatedBody.length();

		// If the old body is empty or its last char is not a new line, we need to append new
		// line before the signature.
		if ((oldBodyLength == 0) || (oldPopulatedBody.charAt(oldBodyLength - 1) != '\n')) {
			return true;
		}

		return false;
	}

	

	/**
	 * The cursor keeps its old offset unless it was at the end of the body, there was an old
	 * signature, and the body grew; then it moves to the new end. It is always clamped to the new
	 * length. For example, old length 10 with the cursor at 10 and new length 14 gives 14; a
	 * cursor at 12 with new length 9 gives 9.
	 */
	private void setCursorPositionAfterSignatureChanged(String oldSignature, int oldSelectionStart,
			String oldPopulatedBody, String newPopulatedBody) {
				
		// Set the new calculated cursor position
		int newCurPos = oldSelectionStart;

		// a variable to keep the new length of the populated body String
		int populatedBodyLenAfterReplacingSig = newPopulatedBody.length();
		int oldBodyLength = oldPopulatedBody.length();

		// Cursor was at the end of a body with a previous signature and the body grew:
		// keep the cursor at the end of the new signature
		if (oldSelectionStart == oldBodyLength && populatedBodyLenAfterReplacingSig > oldBodyLength
				&& !TextUtils.isEmpty(oldSignature)) {
			newCurPos = populatedBodyLenAfterReplacingSig;
		}

		// Never place the cursor past the end of the new populated body
		if (populatedBodyLenAfterReplacingSig < newCurPos) {
			newCurPos = populatedBodyLenAfterReplacingSig;
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("setCursorPositionAfterSignatureChanged() - set cursor position at " + newCurPos);
		}

		mMessageContentView.setSelection(newCurPos);
	}

	/**
	 * @param account the account, may be null
	 * @return the account signature, or an empty string when there is no account
	 */
	private static String getAccountSignature(Account account) {
		// An existing account's signature is returned as stored, so it may still be null.
		return (null == account ? "" : account.mSignature);
	}

	//on account changed
	@Override
	public void onAccountChanged(Account PrevAccount, Account newAccount) {
		handleSignatureOnAccountChanged(PrevAccount, newAccount);
		
	}
	
	/**
	 * is called when the model has Changed it state!
	 */
	@Override
	public void onChangState() {
	}

	/**
	 * The body changes come from this view's own EditText, so there is nothing to redraw.
	 */
	@Override
	public void onChangeBody() {
	}

	//quick response added
	@Override
	public void onQuickResponseAdded(String quickResponse) {
		int startSelectionPosition = mMessageContentView.getSelectionStart();
		int endSelectionPosition = mMessageContentView.getSelectionEnd();
		
		Editable e = mMessageContentView.getEditableText();
		// Replaces the current selection. When start equals end, the response is simply inserted
		// at the cursor.
		e.replace(startSelectionPosition, endSelectionPosition, quickResponse);
	}
	//on quick response avaliable
	@Override
	public void onQuickResponseAvailable(boolean isAvailable) {
	}
}
