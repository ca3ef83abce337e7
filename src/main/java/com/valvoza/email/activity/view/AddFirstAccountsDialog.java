/*
 * Shows the welcome dialog for adding the first account. onCreate reads the title, body text and
 * font size from the arguments into fields, and onViewCreated applies them to the inflated layout,
 * so the arguments must be set through newInstance before the dialog is shown.
 */
package com.valvoza.email.activity.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;

public class AddFirstAccountsDialog extends MailwiseDialogV4{
    public static final String ADD_FIRST_ACCOUNT_TITLE_KEY = "add_fiest_account_title";
	public static final String ADD_FIRST_ACCOUNT_TEXT_KEY = "add_fiest_account_text";
	public static final String ADD_FIRST_ACCOUNT_FONT_KEY = "add_fiest_account_font";
	private TextView mBody;
	private String mTitle;
	private TextView mTitleView;
	private int mFontSize;
	private String mText;
	
	 public static AddFirstAccountsDialog newInstance(Bundle args) {
		 AddFirstAccountsDialog f = new AddFirstAccountsDialog();
	    f.setArguments(args);
	    return f;
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	    Bundle args = getArguments();
	    if (args != null) {
	    	mTitle = args.getString(ADD_FIRST_ACCOUNT_TITLE_KEY);
	    	// A missing title key falls back to a fixed greeting. If there is no arguments bundle
	    	// at all, mTitle stays null and the title view is given null.
	    	if (null == mTitle) {
				mTitle = "Welcome to MailWise!";
	    	}
	
	    	mText = args.getString(ADD_FIRST_ACCOUNT_TEXT_KEY);
	    	// getInt returns 0 for a missing key, and the check in onViewCreated treats 0 as "keep
	    	// the layout's font size".
	    	mFontSize = args.getInt(ADD_FIRST_ACCOUNT_FONT_KEY);
	    }
	    
	}
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.add_first_account, container, false);
	      
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    
	    mTitleView = (TextView)UiUtilities.getView(view, R.id.mailwise_dialog_title);
	    mTitleView.setText(mTitle);
	    
	    mBody = (TextView)UiUtilities.getView(view, R.id.body);
	    // Null or empty text keeps whatever body text the layout defines.
	    if (!Strings.isNullOrEmpty(mText)) {
	    	mBody.setText(mText);
	    }
	    if (mFontSize > 0) {
	    	// The one-argument setTextSize reads the value as scaled pixels (sp), so 16 means
	    	// 16sp.
	    	mBody.setTextSize(mFontSize);
	    }
	}

	@Override
	public String getBaseReportId() {
		return "add_first_account_SCR";
	}

}
