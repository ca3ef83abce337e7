/*
 * Toggles whether one atomic message is shown open or collapsed. Each click flips the view model's
 * open flag and then notifies the data-model change callback, so the view can be rebuilt from the
 * new state.
 */
package com.valvoza.email.activity.Listners;

import android.view.View;

import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.DataModelChangeCallback;

import org.apache.log4j.Logger;

/**
 * A click listener for each AtomicMessage to toggle between collapse/open. 
 * 
 *
 */
public class AtomicMessageCollapseOrOpenListener implements View.OnClickListener {
	private static Logger LOG = Logger.getLogger(AtomicMessageCollapseOrOpenListener.class);	
	private AtomicMessageViewModel mAmViewModel;
	private DataModelChangeCallback mDataModelChangeCallback;
	
	public AtomicMessageCollapseOrOpenListener(AtomicMessageViewModel atomicMessageModel,DataModelChangeCallback dataModelCallback) {
		mAmViewModel = atomicMessageModel;
		mDataModelChangeCallback = dataModelCallback;
	}

	/**
	 * Replaces the callback that onClick notifies, without changing the view model this listener
	 * toggles.
	 */
	public void setmDataModelChangeCallback(DataModelChangeCallback dataModelCallback) {
		LOG.debug("setmDataModelChangeCallback() is called");
		mDataModelChangeCallback = dataModelCallback;
	}

	@Override
	public void onClick(View v) {
		//flip open/collapse for the click on the header
		boolean collapseOrOpenCurrentState = mAmViewModel.isAtomicMessageOpen();
		mAmViewModel.setAtomicMessageOpen(!collapseOrOpenCurrentState);
		LOG.debug("onClick(): set AM view model to " + !collapseOrOpenCurrentState + ". Calling DataModelChangeCallback.");
		// The flag is flipped before onChange, so anything redrawn inside the callback already
		// sees the new state.
		mDataModelChangeCallback.onChange();
		
	}

}
