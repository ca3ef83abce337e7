/*
 * Shows the second page of AddMoreAccountsDialog, with body text and two buttons. newInstance puts
 * the text and font size in the arguments, onCreate reads them back, and onViewCreated shows them
 * and routes both button clicks to onClick. Each button logs an event and finishes the host
 * activity; "add account" first opens the account selection screen.
 */
package com.valvoza.email.activity.view;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.setup.AccountSetupBasics;
import com.valvoza.emailcommon.report.context.BaseV4Fragment;

/** Second page inside the {@link AddMoreAccountsDialog} - contains text and buttons */
public class AddMoreAccountsSecondFragment extends BaseV4Fragment implements View.OnClickListener {

	private static final String TEXT_KEY = "add_more_accounts_text";
	private static final String FONT_KEY = "add_more_accounts_font";
	
	private String mText;
	private int mFontSize;
	
	private Button mNotNowButton;
	
	private Button mAddAccount;
	private TextView mBodyView;
	
	/**
	 * The values go through the arguments bundle rather than fields, so they are restored when the
	 * fragment is recreated.
	 */
	public static AddMoreAccountsSecondFragment  newInstance(String text, int fontSize){
		AddMoreAccountsSecondFragment f = new AddMoreAccountsSecondFragment();

		Bundle args = new Bundle();
		args.putString(TEXT_KEY, text);
		args.putInt(FONT_KEY, fontSize);
	    f.setArguments(args);
	    return f;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    Bundle args = getArguments();
	     if (args != null) {
	    	 mText = args.getString(TEXT_KEY);
	    	 // A missing key gives 0, which skips the font override below.
	    	 mFontSize = args.getInt(FONT_KEY);
	     }

	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.add_more_account_second, container, false);

	    return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);

	    mNotNowButton = (Button)UiUtilities.getView(view, R.id.not_now);
	    mNotNowButton.setOnClickListener(this);

	    mAddAccount = (Button)UiUtilities.getView(view, R.id.add_account);
		mAddAccount.setOnClickListener(this);
	    
		mBodyView = (TextView)UiUtilities.getView(view, R.id.body);
	    mBodyView.setText(mText);
	    if (mFontSize > 0) {
	    	// The unit is given explicitly as SP, so a value of 14 means 14 scaled pixels.
	    	mBodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
	    }
	    
	}
	
	@Override
	public String getBaseReportId() {
		return "add_more_accounts_dialog_page2_SCR";
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener, so the view id decides which action runs.
		int id = v.getId();
        switch(id) {
          case R.id.add_account:
        	  // The selection screen is started before the host activity finishes, so it is what
        	  // stays on screen.
        	  AccountSetupBasics.displayAccountSelectionScreen(getActivity());
      		logEvent("add_more_accounts_dialog", "button_clicked_ACT", "add_account");
      		getActivity().finish();
      		break;
          case R.id.not_now:
        		logEvent("add_more_accounts_dialog", "button_clicked_ACT", "not_now");
        		getActivity().finish();
        		break;
          // Clicks from any other view are ignored.
          default:
        		break;
        }
		
	}
	
}
