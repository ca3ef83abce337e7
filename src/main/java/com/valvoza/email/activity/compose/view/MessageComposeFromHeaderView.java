/*
 * Binds the sender account spinner to the compose view model. The adapter is built once, from the
 * model's list of account addresses. Each selection goes to the view model as an account change,
 * and data binding selects the account position that the model reports. The view model is held
 * through a weak reference and read with get() in each callback, while the context is taken once
 * from the parent view.
 */
package com.valvoza.email.activity.compose.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.viewmodel.IComposeFromHeaderViewModelEvent;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModel;
import com.valvoza.emailcommon.provider.Account;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class MessageComposeFromHeaderView implements IComposeFromHeaderViewModelEvent {
	
	private static final Logger LOG = Logger.getLogger(MessageComposeFromHeaderView.class);
	
	//view component
	private Spinner mFromView;
		
	//model 
	private WeakReference<IComposeViewModel> mViewModel;
	
	/**
	 * Taken from the parent view at construction and passed to changeAccount on every spinner
	 * selection.
	 */
	private Context mContext;

	public MessageComposeFromHeaderView(View parentView,IComposeViewModel viewModel){
		mViewModel = new WeakReference<IComposeViewModel>(viewModel);
		mContext = parentView.getContext();
		
		initViews(parentView);
	}

	private void initViews(View parentView) {
		
		mFromView = (Spinner) UiUtilities.getView(parentView, R.id.from);
		setFromAccountsAdapter(parentView);
		mFromView.setOnItemSelectedListener(spinnerListener);
	}
	////////////////////// business logic////////////////////// 	
	
	
	private void setFromAccountsAdapter(View parentView) {

		// When the view model has no model yet, no adapter is set and the spinner has no account
		// entries.
		if(mViewModel.get().getModel()!=null){
			ArrayList<String> accountAddress = mViewModel.get().getModel().getAccountAddress();        				        		    		        	        		        

			// The array keeps the list order, so a spinner position is an index into the model's
			// account address list, the same index used by changeAccount and
			// getSelectedAccountPosition.
			String[] emailAddresses = accountAddress.toArray(new String[accountAddress.size()]);
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(parentView.getContext(),
					R.layout.compose_from_spinner, emailAddresses);
			adapter.setDropDownViewResource(R.layout.compose_from_spinner_item);

			mFromView.setAdapter(adapter);
		}
	}

	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int selectedPosition, long id) {
			LogMF.info(LOG, "OnItemSelectedListener() - item {0} has clicked", selectedPosition);

			// The raw position is forwarded, and the view model resolves which account it means,
			// so position 2 selects the third address in the list.
			mViewModel.get().changeAccount( selectedPosition, mContext );
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};

	@Override
	public void onAccountChanged(Account PrevAccount, Account newAccount) {
		// Only reads and logs the model's position; the spinner selection itself is changed in
		// onDataBound.
		int selectedAccountPosition = mViewModel.get().getModel().getSelectedAccountPosition();
		LogMF.info(LOG, "onAccountChanged - account in {0} position selected clicked", selectedAccountPosition);
		
	}	
	
	
	@Override
	public void onChangState() {
		
	}

	@Override
	public void onDataBound(IComposeMessageModel dataModel) {
		int selectedAccountPosition = dataModel.getSelectedAccountPosition();
		// A model position of 1, for example, shows the second account address.
		mFromView.setSelection(selectedAccountPosition);
	}

	

}
