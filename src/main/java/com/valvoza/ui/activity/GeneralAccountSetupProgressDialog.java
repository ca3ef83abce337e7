package com.valvoza.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valvoza.ui.R;

import org.apache.log4j.Logger;

/**
 * Progress dialog that is shown during the account setup process.
 */
public class GeneralAccountSetupProgressDialog extends DialogFragment {
	public static final String TAG = "GeneralProgressDialog";
	
	// Extra names for saving/restoring (during orientation change). 
	private final String EXTRA_PROGRESS_STRING_RES_ID = "CheckProgressDialog.Progress.StringResId";
	
	/** Callbacks to the host controller */
	private ICancelAccountSetupDialog mCallback;
	/** The progress string to be shown */
	private int				   	   	  mProgressStringId;

	//Logger
    private static Logger LOG = Logger.getLogger( GeneralAccountSetupProgressDialog.class );

	/**
	 * Factory method to create fragment
	 *
	 * @param ProgressString - string to be shown
	 * @param target - the object that implements the dialog callbacks. (ICancelAccountSetupDialog)
	 * @return The newly created dialog instance
	 */
	public static GeneralAccountSetupProgressDialog newInstance(int ProgressString,
	        ICancelAccountSetupDialog target) {
		GeneralAccountSetupProgressDialog f  = new GeneralAccountSetupProgressDialog();
		f.setProgressString(ProgressString);
		f.setCallBack(target);
		return f;
	}

	/**
	 * Public API: Set the progress string.
	 */
	public void setProgressString(int ProgressString) {
		mProgressStringId = ProgressString;
	}

	/**
	 * Set the callbacks.
	 */
	private void setCallBack(ICancelAccountSetupDialog target) {
		mCallback = target;
	}

	/**
	 * Public API: Update the progress message while it's being shown.
	 */
	public void updateProgress( int progressStringId ) {
		mProgressStringId = progressStringId;
		String progressString = getProgressString(progressStringId);
		// ProgressDialog extends AlertDialog, so the cast holds for the dialog built in
		// onCreateDialog. Before that dialog exists, only the id is stored.
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null && progressString != null) {
			dialog.setMessage(progressString);
		}
	}
	/**
	 * DialogFragment API: Called by framework to allow us to set up our dialog instance
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    
	    if( LOG.isInfoEnabled() )
		LOG.info("onCreateDialog() - start..");
		
		final Context context = getActivity();

		if (savedInstanceState != null) {
			// A restored id replaces the one set through newInstance.
			mProgressStringId = savedInstanceState.getInt(EXTRA_PROGRESS_STRING_RES_ID);
			// The callback can't be saved: the recreated dialog's is the host activity again.
			if (context instanceof ICancelAccountSetupDialog) {
				mCallback = (ICancelAccountSetupDialog) context;
			}
		}
		
		if( LOG.isDebugEnabled() )
		    LOG.debug("onCreateDialog() - mProgressString id is " + mProgressStringId);

		// Progress dialogs are informational and cancellable.
		ProgressDialog dialog = new ProgressDialog(context);
		// No percentage is shown; the dialog only signals ongoing work.
		dialog.setIndeterminate(true);

		// Progress message
		String progressString = getProgressString(mProgressStringId);
		if (progressString != null) {
			dialog.setMessage(progressString);
		}

		// Cancel button, for aborting
		if (mCallback != null) {
			// negative/cancel button
			dialog.setButton(Dialog.BUTTON_NEGATIVE,
			        context.getString(R.string.valvoza_cancel_button_text),
					new DialogInterface.OnClickListener() {
				       @Override
					public void onClick(DialogInterface dialog, int which) {
				           
				                if( LOG.isInfoEnabled() )
				                    LOG.info("User canceled the progress dialog.");
					    
						// The dialog is dismissed before the host is told, so the host can show
						// another dialog right away.
						dismiss();
						
                        mCallback.onCancelSetupAccountProgressDialog();
					}
				});
		}
		// Only outside touches are blocked. The back key still cancels the dialog, and mCallback
		// is not called in that case.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * DialogFragment API: Called by the framework to allow the fragment to save instance data
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_PROGRESS_STRING_RES_ID, mProgressStringId);
	}

	private String getProgressString(int progressStringId) {
		// Needs an attached activity; while detached, getActivity() is null.
		Context context = getActivity();
		if (context == null) {
			return null;
		}
		return context.getString(mProgressStringId);
	}

	/**
	 * This interface defines the operations that the user can perform on our dialog.
	 */
	public interface ICancelAccountSetupDialog
	{
		void onCancelSetupAccountProgressDialog();
	}
}
