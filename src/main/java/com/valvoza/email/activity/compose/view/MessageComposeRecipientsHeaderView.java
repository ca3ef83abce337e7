package com.valvoza.email.activity.compose.view;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.util.Rfc822Tokenizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.AccountSpecifier;
import com.android.ex.chips.RecipientEditTextView;
import com.valvoza.email.EmailAddressValidator;
import com.valvoza.email.R;
import com.valvoza.email.RecipientAdapter;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.text.OnTextChangeListner;
import com.valvoza.email.activity.compose.text.RecipientFilter;
import com.valvoza.email.activity.compose.text.TextChangeWatcher;
import com.valvoza.email.activity.compose.validation.EmailValidationViewRule;
import com.valvoza.email.activity.compose.validation.NotAllEmptyFiledsValidationViewRule;
import com.valvoza.email.activity.compose.validation.OneOrMoreEmailAddressValidationViewRule;
import com.valvoza.email.activity.compose.viewmodel.IComposeHeaderViewModelEvent;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModel;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.Account;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The recipient header view - to,cc,bcc
 * 
 */
public class MessageComposeRecipientsHeaderView extends ViewValidation<List<MultiAutoCompleteTextView>> implements IComposeHeaderViewModelEvent{
	private static final Logger LOG = Logger.getLogger(MessageComposeRecipientsHeaderView.class);
	
	// check that the given to fields has a valid emai addresses
	private static final EmailValidationViewRule<List<MultiAutoCompleteTextView>> EMAIL_VALID_RULE = new EmailValidationViewRule<List<MultiAutoCompleteTextView>>();
	// check that one of the to, cc, bcc fields is not empty
	private final NotAllEmptyFiledsValidationViewRule<List<MultiAutoCompleteTextView>> NON_EMPTY_ALL_FIELDS_RULE = new NotAllEmptyFiledsValidationViewRule<List<MultiAutoCompleteTextView>>();
	// check that at least one of the field contains a email address
	private final OneOrMoreEmailAddressValidationViewRule<List<MultiAutoCompleteTextView>> ONE_OR_MORE_EMAIL_RULE = new OneOrMoreEmailAddressValidationViewRule<List<MultiAutoCompleteTextView>>();
	
	// the view model
	private WeakReference<IComposeViewModel> mViewModel;
	
	// The auto complete view to contain the senders
	private MultiAutoCompleteTextView mToView;
	// The auto copmlete view to contain carbon copys
	private MultiAutoCompleteTextView mCcView;
	// The auto copmlete view to contain blind carbron copys
	private MultiAutoCompleteTextView mBccView;
	// the a checkbox retalted to the BCC account
	private CheckBox mAutoBcc;
	// the container for cc,bcc
	private View mCcBccContainer;
	
	// the to address adapter
	private AccountSpecifier mAddressAdapterTo;
	// the cc address adapter
	private AccountSpecifier mAddressAdapterCc;
	// the bcc address adapter
	private AccountSpecifier mAddressAdapterBcc;
	
	// the list for validation non empty fields
	List<MultiAutoCompleteTextView> mValidateNonEmptyToCCBcc = null;
	
	/**
     * View model - to view
     * this object is responsible to update any change in 
     * to view field. (i.e. autocomplete option was selected from the drop down)  
     */
	final TextChangeWatcher mToTextWatcher = new TextChangeWatcher();
	/**
	 * After a suggestion is picked, pushes the whole to-field text to the view model, but only
	 * when it differs from the model's value, so a model-driven update does not bounce straight
	 * back.
	 */
	AdapterView.OnItemSelectedListener mToItemSelectedListener = new AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String toSenders =  mViewModel.get().getModel().getToSenders();
			if (isFieldChange(toSenders,mToView)) {
				mViewModel.get().changeToSenders(mToView.getText().toString());
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing
		}
	};
	
	/**
     * View model - to view
     * this object is responsible to update any change in 
     * to view field. (i.e. some character was entered)  
     */
	OnTextChangeListner mToViewChangeText = new OnTextChangeListner(){
		@Override
		public void afterTextChanged(Editable s) {
			
			// Runs on every edit while the watcher is registered; the model is updated only when
			// its value differs from the field text.
			String toSenders =  mViewModel.get().getModel().getToSenders();

			if (isFieldChange(toSenders,mToView)) {
				mViewModel.get().changeToSenders(s.toString());
			}	
		}
	 };
	 
	 /**
	     * View model - cc view
	     * this object is responsible to update any change in 
	     * cc view field. (i.e. autocomplete option was selected from the drop down)  
	     */

	 AdapterView.OnItemSelectedListener mCcItemSelectedListener = new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String ccSenders =  mViewModel.get().getModel().getCcSenders();
				if (isFieldChange(ccSenders,mCcView)){
					mViewModel.get().changeCcSenders(mCcView.getText().toString());
				}	
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
		};
		
		 /**
	     * View model - bcc view
	     * this object is responsible to update any change in 
	     * bcc view field. (i.e. autocomplete option was selected from the drop down)  
	     */
		
		AdapterView.OnItemSelectedListener mBccItemSelectedListener = new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String bccSenders =  mViewModel.get().getModel().getBccSenders();
				if (isFieldChange(bccSenders,mBccView)) {
					mViewModel.get().changeBccSenders(mBccView.getText().toString());
				}	
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
		};
	 
	/**
	 * Same rule as the to field: cc is written to the model only when the field text differs from
	 * it.
	 */
	OnTextChangeListner mCcViewChangeText = new OnTextChangeListner(){
		@Override
		public void afterTextChanged(Editable s) {
			String ccSenders =  mViewModel.get().getModel().getCcSenders();
			if (isFieldChange(ccSenders,mCcView)) {
				mViewModel.get().changeCcSenders(s.toString());
			}
		}
	};
	final TextChangeWatcher mCcTextWatcher = new TextChangeWatcher();
	
	OnTextChangeListner mBccViewChangeText = new OnTextChangeListner(){
		@Override
		public void afterTextChanged(Editable s) {
			String bccSenders =  mViewModel.get().getModel().getBccSenders();
			if (isFieldChange(bccSenders,mBccView)) {
				mViewModel.get().changeBccSenders(s.toString());
			}	
		}
	};
	private TextChangeWatcher mBccTextWatcher = new TextChangeWatcher();
	
	
	
	/**
	 * class constructor
	 * 
	 * @param view the view
	 * @param viewModel the view model
	 */
	public MessageComposeRecipientsHeaderView(View view, IComposeViewModel viewModel){
		super();
		// The view model must be set before initViews, which reads it to decide whether the cc/bcc
		// container starts visible. It is held weakly, so every callback here assumes the view
		// model outlives this view.
		mViewModel = new WeakReference<IComposeViewModel>(viewModel);
		initViews(view);
	}
	
	/**
	 * Cc and bcc are looked up only inside the to_content check; every setup step below assumes
	 * all three fields were found.
	 */
	private void initViews(View view) {
		ViewGroup toContent = (ViewGroup) UiUtilities.getViewOrNull(view, R.id.to_content);
        if(toContent != null) {
            mToView = (MultiAutoCompleteTextView) toContent.findViewById(R.id.to);
            mToView.setOnItemSelectedListener(mToItemSelectedListener);
            ViewGroup ccContent = (ViewGroup) view.findViewById(R.id.cc_content);
            mCcView = (MultiAutoCompleteTextView) ccContent.findViewById(R.id.cc);
            mCcView.setOnItemSelectedListener(mCcItemSelectedListener);
            ViewGroup bccContent = (ViewGroup) view.findViewById(R.id.bcc_content);
            mBccView = (MultiAutoCompleteTextView) bccContent.findViewById(R.id.bcc);
            mBccView.setOnItemSelectedListener(mBccItemSelectedListener);
        }
		// container for cc and bcc
		mCcBccContainer = UiUtilities.getView(view, R.id.cc_bcc_wrapper);
		
		// The container is only ever made visible here, never hidden; otherwise its layout default
		// decides the initial state.
		if (mViewModel.get().getModel().isNeedToShowCcBccFields()){
			mCcBccContainer.setVisibility(View.VISIBLE);
		}
		// The auto bcc checkbox 
		mAutoBcc = UiUtilities.getView(view, R.id.auto_bcc_checkbox);
		
		// now setup the view fileds
		// setup filters
		setupFilters();
		// setup address adaper
		setupAddressAdapters(view);
		// setup validators
		setupValidators();
		
	}
	
	/**
	 * This method is use to setup the auto bcc checbox
	 * 
	 * @param selectedAccountKey selected account id
	 * @param selectedAccountAddress selected account email address.
	 */
	private void setupAutoBccCheckbox(long selectedAccountKey,String selectedAccountAddress) {
        // The checkbox is shown only when bcc-self is enabled for this account; its label carries
        // the address that preferences give for the account key and account address.
        Preferences prefs = Preferences.getPreferences(mAutoBcc.getContext());
        boolean bccSelfEnabled = prefs.isBccSelfEnabled(selectedAccountKey);
        String bccAddress = prefs.getBccSelfEmailAddress(selectedAccountKey, selectedAccountAddress);
        if (bccSelfEnabled) {
        	mAutoBcc.setVisibility(View.VISIBLE);
        	mAutoBcc.setText(mAutoBcc.getContext().getString(R.string.message_compose_auto_bcc, bccAddress));
        } else {
            mAutoBcc.setVisibility(View.GONE);
        } 

	}
	
	/**
	 * this method register the text change watcher.
	 * by attaching the to, cc ,bcc views.
	 */
	private void registerTextChanges(){
		// Each TextChangeWatcher gets its listener before being attached to its field. Keep this
		// paired with unregisterTextChanges; onDataBound calls the unregister side first, even on
		// the first bind.
		mToTextWatcher.register(mToViewChangeText);
		mCcTextWatcher.register(mCcViewChangeText);
		mBccTextWatcher.register(mBccViewChangeText);
		mToView.addTextChangedListener(mToTextWatcher);
		mCcView.addTextChangedListener(mCcTextWatcher);
		mBccView.addTextChangedListener(mBccTextWatcher);
	}
	
	/**
	 * This method unregister the text change watcher
	 * by removing the views.
	 */
	private void unregisterTextChanges(){
		// On the first bind this runs on watchers that were never attached.
		mToTextWatcher.unregister(mToViewChangeText);
		mCcTextWatcher.unregister(mCcViewChangeText);
		mBccTextWatcher.unregister(mBccViewChangeText);
		mToView.removeTextChangedListener(mToTextWatcher);
		mCcView.removeTextChangedListener(mCcTextWatcher);
		mBccView.removeTextChangedListener(mBccTextWatcher);
	}
	
	/**
	 * Filters for field validation
	 */
	private void setupFilters() {
        // One filter array is shared by all three fields.
        InputFilter[] recipientFilters = new InputFilter[] { new RecipientFilter() };

        // Set filter to each RecipientEditTextView
        mToView.setFilters(recipientFilters);
        mCcView.setFilters(recipientFilters);
        mBccView.setFilters(recipientFilters);

    }
	
	/**
	 * Setup the field validation
	 */
	private void setupValidators() {
        // Setup the Addresses Specifier  
        EmailAddressValidator emailValidator = new EmailAddressValidator();
        
        // Each field gets its own Rfc822Tokenizer, while one EmailAddressValidator is shared by
        // all three.
        mToView.setTokenizer(new Rfc822Tokenizer());
        mToView.setValidator(emailValidator);

        mCcView.setTokenizer(new Rfc822Tokenizer());
        mCcView.setValidator(emailValidator);

        mBccView.setTokenizer(new Rfc822Tokenizer());
        mBccView.setValidator(emailValidator);
        
        // add the view validation rules for text validation
        mValidateNonEmptyToCCBcc = Arrays.asList(mToView, mCcView, mBccView);
        // non empty filed valdiation
        addValidationRule(mValidateNonEmptyToCCBcc, NON_EMPTY_ALL_FIELDS_RULE);
        // one or more email addess validation
        addValidationRule(mValidateNonEmptyToCCBcc, ONE_OR_MORE_EMAIL_RULE);
        
        // to filed Email validation
        List<MultiAutoCompleteTextView> mValidateEmailTo = Arrays.asList(mToView);
        // Each per-field list is a separate instance holding one view, so onNonValidView marks
        // errors on that field alone. EMAIL_VALID_RULE is static and shared by all three lists and
        // all instances.
        addValidationRule(mValidateEmailTo, EMAIL_VALID_RULE);
        
        // cc filed Email validation
        List<MultiAutoCompleteTextView> mValidateEmailCc = Arrays.asList(mCcView);
        addValidationRule(mValidateEmailCc, EMAIL_VALID_RULE);
        
        // bcc filed Email validation
        List<MultiAutoCompleteTextView> mValidateEmailBcc = Arrays.asList(mBccView); 
        addValidationRule(mValidateEmailBcc, EMAIL_VALID_RULE);
    }
	
	 /**
     * This method set a set of addresses in to the filed view
     * 
     * @param view the filed view
     * @param addresses the string represetns a set of addresses
     */
	private static void  setAddresses(MultiAutoCompleteTextView view, String addresses){
		// Clearing first means a null address string leaves the field empty. Each address is
		// appended followed by ", ", so two addresses give "a, b, " with a trailing separator. The
		// field text therefore need not match the model string character for character. While the
		// text watchers are attached, the clear and every append each reach the model as a
		// separate change.
		view.setText("");
		if (addresses == null) {
            return;
        }
		for (Address address : Address.unpack(addresses)) {
	    	MessageComposeRecipientsHeaderView.addAddress(view, address.toString());
	    }

	}
	
	/**
     * This method add a single address to the recpient filed
     * 
     * @param view the field view
     * @param address the address string to add
     */
	private static void addAddress(MultiAutoCompleteTextView view, String address) {
        view.append(address + ", ");
    }
	
	/**
	 * Setup the addresses textview
	 * 
	 * @param view the parent view
	 */
	private void setupAddressAdapters(View view) {
		// The casts require the layout fields to be RecipientEditTextView instances and
		// RecipientAdapter to be an AccountSpecifier.
		mAddressAdapterTo = new RecipientAdapter(view.getContext(),(RecipientEditTextView)mToView);
	    mToView.setAdapter((RecipientAdapter)mAddressAdapterTo);


	    mAddressAdapterCc = new RecipientAdapter(view.getContext(),(RecipientEditTextView)mCcView);
	    mCcView.setAdapter((RecipientAdapter)mAddressAdapterCc);


	    mAddressAdapterBcc = new RecipientAdapter(view.getContext(),(RecipientEditTextView)mBccView);
	    mBccView.setAdapter((RecipientAdapter)mAddressAdapterBcc);
	}

	
	private void showCcBccFields() {
	    // Focus moves to cc only when the container is first revealed; calling again while it is
	    // visible does nothing.
	    if (mCcBccContainer.getVisibility() != View.VISIBLE) {
	    	mCcBccContainer.setVisibility(View.VISIBLE);
	        mCcView.requestFocus();
	    }
    }

	/**
	 * this method is called to perform any neccesary actions when the view 
	 * is not valid.
	 */
	@Override
	public void onNonValidView(List<MultiAutoCompleteTextView> views,String alertTxt) {
		// Reference comparison: only the list shared by the all-empty and one-or-more-address
		// rules gets the dialog. The per-field lists, though they hold the same views, have their
		// fields marked with setError.
		if (views == mValidateNonEmptyToCCBcc) {
			showValidationErrorAllFiledsEmpty(alertTxt);
		}
		else {
			// in cases of validation error mark the errors on the views
			for (MultiAutoCompleteTextView view : views ){
				view.setError(alertTxt);
			}
		}
	}
	
	/**
	 * The method show alert dialog for to,cc,bcc in all filed
	 * empty for validation.
	 */
	private void showValidationErrorAllFiledsEmpty(String alertTxt){
		AlertDialog.Builder builder = new AlertDialog.Builder(mToView.getContext());
		builder.setMessage(alertTxt);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
		return;
	}
	
	/**
	 * View update - on account change
	 */
	@Override
	public void onAccountChanged(Account PrevAccount, Account newAccount) {
		// The account parameters are not used; the checkbox is rebuilt from the account now
		// selected in the model.
		LogMF.trace(LOG, "onAccountChanged() - account changed", null); 
		// update the auto bcc checkbox.
		setupAutoBccCheckbox(mViewModel.get().getModel().getSelectedAccountKey(),mViewModel.get().getModel().getSelectedAccountAddress());
		
	}
	
	/**
	 * View update - on show cc, bcc
	 */
	@Override
	public void onShowCcBcc() {
		LogMF.info(LOG, "onShowCcBcc() - show the CC,BCC fields", null); 
		showCcBccFields();
	}
	
	/**
	 * View update - update the to filed
	 */
	@Override
	public void onChangeToSenders() {
	 	String toSenders = mViewModel.get().getModel().getToSenders();
		String toView = mToView.getText().toString();
		if (StringUtils.equals(toSenders, toView)) {
			// if the view model is exactly the same as the view, exit 
			return;
		}	
		
		rewriteAddresses(mToView,toSenders);

	}
	
	/**
	 * View update - update the cc field
	 */
	@Override
	public void onChangeCcSenders() {
		String ccSenders = mViewModel.get().getModel().getCcSenders();
		if (isFieldChange(ccSenders,mCcView)) {
			rewriteAddresses(mCcView,ccSenders);
		}
	}
	
	/**
	 * Validate if to,cc,bcc field has been changed
	 * 
	 * @param sendersInModel the view model senders
	 * @param senderView the view sender
	 * @return true if there has been a change
	 */
	private boolean isFieldChange(String sendersInModel,MultiAutoCompleteTextView senderView) {
		// StringUtils.equals is null-safe, but a null model value against an empty field still
		// counts as a change, since null never equals "".
		String viewText = senderView.getText().toString();
		return !StringUtils.equals(viewText, sendersInModel);
	}

	/**
	 * View update - update the bcc filed
	 */
	@Override
	public void onChangeBccSenders() {
		String bccSenders = mViewModel.get().getModel().getBccSenders();
		String bccView = mBccView.getText().toString();
		if (StringUtils.equals(bccSenders, bccView)) {
			// if the view model is exactly the same as the view, exit 
			return;
		}	
		
		rewriteAddresses(mBccView,bccSenders);
	}

	/**
	 * The text watchers are detached while the field is rewritten, so the clear and each appended
	 * address are not pushed back to the model.
	 */
	private void rewriteAddresses(MultiAutoCompleteTextView senderView, String senders) {
		unregisterTextChanges();
		setAddresses(senderView, senders);
		registerTextChanges();
	}
	
	/**
	 * View update - when subject is updated
	 */
	@Override
	public void onSubjectChanged() {
		LogMF.trace(LOG, "onSubjectChanged() - subject changed", null); 
	}
	
	/**
	 * View update - when view is bound, should befirst 
	 */
	@Override
	public void onDataBound(IComposeMessageModel dataModel) {
		// Watchers are detached while the three fields are filled, so the clears and per-address
		// appends do not reach the model as partial values. They are reattached before the cc/bcc
		// container is shown.
		unregisterTextChanges();
		String bccSenders = dataModel.getBccSenders();
		setAddresses(mBccView,bccSenders);
		String ccSenders = dataModel.getCcSenders();
		setAddresses(mCcView,ccSenders);
		String toSenders = dataModel.getToSenders();
		setAddresses(mToView,toSenders);;
		
		// now re add the text change watcher
		registerTextChanges();
		// Need to show the CC/BCC field if they contain anything
        if (ccSenders != null || bccSenders != null) {
        	// Any non-null cc or bcc string reveals the fields, even an empty one.
        	showCcBccFields();
        }
        setupAutoBccCheckbox(dataModel.getSelectedAccountKey(), dataModel.getSelectedAccountAddress());
	}

	@Override
	public void onChangState() {
		// Re-syncs each field only where it differs from the model, with watchers detached while a
		// field is rewritten.
		// The container can be shown here but never hidden.
		onChangeToSenders();
		onChangeCcSenders();
		onChangeBccSenders();
		if (mViewModel.get().getModel().isNeedToShowCcBccFields()){
			mCcBccContainer.setVisibility(View.VISIBLE);
		}
	}
}
