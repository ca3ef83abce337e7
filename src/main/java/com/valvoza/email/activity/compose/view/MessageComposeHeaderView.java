/*
 * Groups the sender, recipients and subject header views behind one event interface and one
 * validity check. The constructor creates the three sub-views with the same view model, and each
 * callback forwards to the sub-views it concerns. Data binding and state changes reach all three,
 * account changes reach the sender and recipients views, and recipient and subject events reach
 * only their own view. Validity is the combined result of the views in the registration list.
 */
package com.valvoza.email.activity.compose.view;

import android.view.View;

import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.validation.IValidCheck;
import com.valvoza.email.activity.compose.viewmodel.IComposeHeaderViewModelEvent;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModel;
import com.valvoza.emailcommon.provider.Account;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class MessageComposeHeaderView implements IComposeHeaderViewModelEvent, IValidCheck {
	
	private static final Logger LOG = Logger.getLogger(MessageComposeHeaderView.class);
	
	//rest of the views
	private MessageComposeFromHeaderView mFromHeaderView;
	private MessageComposeRecipientsHeaderView mRecipientsHeaderView;
	private MessageComposeSubjectHeaderView mSubjectHeaderView;	
	
	/**
	 * get() is called right after this reference is created, so each sub-view receives the
	 * caller's view model.
	 */
	private WeakReference<IComposeViewModel> mViewModel;
	
  	//insert here all views with ivalid check interface to find out which of them changed state
  	private ArrayList<IValidCheck> mViewsWithCheckValidation;
    
  
	
	public MessageComposeHeaderView(View parentView,IComposeViewModel viewModel){
		mViewsWithCheckValidation =  new ArrayList<>();
		
		mViewModel = new WeakReference<IComposeViewModel>(viewModel);
		mFromHeaderView = new MessageComposeFromHeaderView(parentView, mViewModel.get());
		mRecipientsHeaderView = new MessageComposeRecipientsHeaderView(parentView, mViewModel.get());
		mSubjectHeaderView = new MessageComposeSubjectHeaderView(parentView,mViewModel.get());	
		
		// Only the recipients view is registered, so isValid currently reflects that view alone.
		registerViewForValidation( mRecipientsHeaderView );
	}
		
	/**
	 * Add other views to list of views that implement IValidCheck interface
	 * @param viewValidCheck
	 */
	private void registerViewForValidation(IValidCheck viewValidCheck){
		mViewsWithCheckValidation.add(viewValidCheck);
	}
	@Override
	public void onShowCcBcc() {
		this.mRecipientsHeaderView.onShowCcBcc();
		
	}


	@Override
	public void onChangeToSenders() {
		this.mRecipientsHeaderView.onChangeToSenders();
		
	}


	@Override
	public void onChangeCcSenders() {
		this.mRecipientsHeaderView.onChangeCcSenders();
		
	}


	@Override
	public void onChangeBccSenders() {
		this.mRecipientsHeaderView.onChangeBccSenders();
				
	}

	@Override
	public void onAccountChanged(Account PrevAccount, Account newAccount) {
		// The sender view only logs the new position, and the recipients view receives the same
		// account pair.
		this.mFromHeaderView.onAccountChanged(PrevAccount, newAccount);
		this.mRecipientsHeaderView.onAccountChanged(PrevAccount, newAccount);
		
	}	
	
	@Override
	public void onSubjectChanged() {
		this.mSubjectHeaderView.onSubjectChanged();
		
	}

	@Override
	public void onDataBound(IComposeMessageModel dataModel) {
		// All three sub-views receive the same model, in sender, recipients, subject order.
		this.mFromHeaderView.onDataBound(dataModel);
		this.mRecipientsHeaderView.onDataBound(dataModel);
		this.mSubjectHeaderView.onDataBound(dataModel);
		
	}

	

	@Override
	public void onChangState() {
		//notify all sub views
		this.mFromHeaderView.onChangState();
		this.mRecipientsHeaderView.onChangState();
		this.mSubjectHeaderView.onChangState();
		
	}


		
		/*
		 * Check valid flag for all views that implement IValidCheck interface
		 */
		  @Override
		    public boolean isValid() {	

		    boolean valid = true;		    
		    // Stops at the first invalid view: with views A valid and B invalid the result is
		    // false after two checks, and an empty list returns true.
		    for (IValidCheck viewValidCheck : mViewsWithCheckValidation){
		    	
		    	valid = viewValidCheck.isValid();
		    	if(!valid)
		    		break;
		    }
		    
		    // A single warning is logged whichever view failed.
		    if( !valid )
		    	LogMF.warn( LOG, "isValid() - there is validation errors in some views", null);		    	
		    return valid;
		  }


}
