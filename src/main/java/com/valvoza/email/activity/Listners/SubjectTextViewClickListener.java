/*
 * Opens a dialog showing the mail subject when the view is clicked; the activity given at
 * construction supplies the fragment manager that shows it.
 */
package com.valvoza.email.activity.Listners;

import android.app.Activity;
import android.view.View;

import com.valvoza.email.activity.DisplayMailSubjectDialog;

public class SubjectTextViewClickListener implements View.OnClickListener {

	private Activity mActivity;
	private String mSubject;
	
	public SubjectTextViewClickListener(Activity activity,String subject) {
		mActivity = activity;
		mSubject = subject;
	}
	@Override
	public void onClick(View v) {
		DisplayMailSubjectDialog dialog = DisplayMailSubjectDialog.newInstance(mSubject);
		dialog.show(mActivity.getFragmentManager(), "Subject Dialog");
	}

}
