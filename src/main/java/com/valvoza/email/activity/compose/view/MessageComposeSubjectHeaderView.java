/*
 * Keeps the subject field and the compose view model in step in both directions. Each edit to the
 * EditText, typed or set in code, is passed to the view model as the whole subject through the
 * watcher registered at construction. onDataBound and onChangState write the model's subject back
 * into the field, and each callback dereferences the weakly held view model when it runs.
 */
package com.valvoza.email.activity.compose.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.viewmodel.IComposeSubjectHeaderViewModelEvent;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModel;

import java.lang.ref.WeakReference;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The subject view header
 * 
 *
 */
public class MessageComposeSubjectHeaderView implements IComposeSubjectHeaderViewModelEvent{
	
	private static final Logger LOG = Logger.getLogger(MessageComposeSubjectHeaderView.class);

	
	// the subject EditText view
	private EditText mSubjectView; 
	// the view model
	private WeakReference<IComposeViewModel> mViewModel;
	
	final private TextWatcher mWatcher = new TextWatcher() {
	 
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	// Sends the full current text, not just the changed range, so the model receives the
	    	// field's whole subject.
	    	mViewModel.get().changeSubject(s.toString());
	    }
	 
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    	// do nothing
	    }
	 
	    @Override
	    public void afterTextChanged(Editable s) {
	    	// do nothing
	    }
	};
	
	/**
	 * 
	 * @param view the view container
	 * @param viewModel the view model
	 */
	public MessageComposeSubjectHeaderView(View view,IComposeViewModel viewModel){
		super();
		mViewModel = new WeakReference<IComposeViewModel>(viewModel);
		initViews(view);
	}
	
	private void initViews(View view){
		mSubjectView = UiUtilities.getView(view, R.id.subject);
		mSubjectView.addTextChangedListener(mWatcher);
	}
	
	/**
	 * Update the subject view
	 * 
	 * @param subject the subject text to show
	 */
	private void setSubject(String subject){
		// setText fires mWatcher, so the text written here is also sent back through
		// changeSubject.
		mSubjectView.setText(subject);
	}

	@Override
	public void onSubjectChanged() {
		LogMF.trace(LOG, "onAccountChanged() - account changed", null); 
	}

	@Override
	public void onDataBound(IComposeMessageModel dataModel) {
		setSubject(dataModel.getSubject());
		
	}

	@Override
	public void onChangState() {
		// Reads the view model's current model rather than a passed-in one, unlike onDataBound.
		setSubject(mViewModel.get().getModel().getSubject());
		
	}

}
