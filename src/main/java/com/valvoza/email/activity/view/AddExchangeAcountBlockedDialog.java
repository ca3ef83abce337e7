/*
 * Shows the dialog that appears when someone tries to add an Exchange account while Exchange is
 * blocked. The upgrade button opens the upgrade-details screen, and the "why purchase" text opens
 * the landing page. The dialog's strings can be overridden by extra JSON content from
 * RemoteBlockingHelper. Each time the dialog resumes it checks the block again and, once the block
 * is lifted, opens the inbox in a fresh task. Cancelling the dialog finishes the host activity,
 * and activity results go to the shared BillingManager.
 */
package com.valvoza.email.activity.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.RemoteBlockingHelper;
import com.valvoza.email.activity.ContainerFragmentActivity;
import com.valvoza.email.activity.Welcome;
import com.valvoza.emailcommon.billingmanager.BillingManager;

import org.apache.log4j.Logger;
import org.json.JSONObject;

// @formatter:off
/**
 * adds dialog on new account screen - presented when email blocking is enabled and EAS account is being added 
 * 
 *
 */
public class AddExchangeAcountBlockedDialog extends MailwiseDialog { 
	private static final boolean CANCELABLE = true;

	private static Logger LOG = Logger.getLogger(AddExchangeAcountBlockedDialog.class);
    BillingManager billingManager; 
	/**
	 * Retains the instance so the dialog survives configuration changes, and stores R.string.ok
	 * under "buttonResId" in its arguments.
	 */
	public static AddExchangeAcountBlockedDialog newInstance() {
		AddExchangeAcountBlockedDialog frag = new AddExchangeAcountBlockedDialog();
	    frag.setRetainInstance(true);
	    Bundle args = new Bundle();
	    args.putInt("buttonResId", R.string.ok);
	    frag.setArguments(args);
	    return frag;
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		// The BillingManager must be set here because onActivityResult hands every result to it.
		billingManager = BillingManager.getInstance(getActivity());
	    super.onCreate(bundle);
		setCancelable(CANCELABLE);

	}
	
	@Override
	public void onResume() { 
		super.onResume();
		// once Exchange is no longer blocked, open the account inbox instead
		Activity activity = getActivity();
		// The check runs on every resume, not only the first, so coming back from the upgrade
		// screen after the block is lifted leads straight to the inbox.
		if (!RemoteBlockingHelper.isExchangeBlocked(activity)) {
			Intent intent = Welcome.createOpenAccountInboxIntent(activity,-1L);
			// NEW_TASK together with CLEAR_TASK clears the current task, so Back cannot return to
			// this dialog or its host screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.add_exchange_account_blocked_dialog, container, false); 
	
		// The inherited mOkButton field is reused here for the upgrade button.
		mOkButton = (Button)content.findViewById(R.id.exchange_account_blocked_upgrade_button);
		mOkButton.setVisibility(View.VISIBLE);

		mOkButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
				final Activity activity = getActivity();

				ContainerFragmentActivity.startContainerFragmentActivity(activity, ContainerFragmentActivity.EXCHANGE_UPGRADE_DETAILS);
			}

		});
		
		Button switchToImapButton = (Button)content.findViewById(R.id.add_exchange_blocked_switch_to_imap_button);
		switchToImapButton.setOnClickListener(switchToImapClickListener);
		
		TextView whyPurchaseView = (TextView)content.findViewById(R.id.why_purchase_textview);
		whyPurchaseView.setOnClickListener(openLandingPageClickListener);
		
		// This runs after all listeners are wired, so replacing texts from the remote JSON leaves
		// the click handling in place.
		JSONObject jsonObjectContent = RemoteBlockingHelper.getAddAccountBlockedDialogExtraContentJson(getActivity());
		RemoteBlockingHelper.populateAddExchangeAccountViewCustomStringsIfNeeded(content, jsonObjectContent);
		
		return content;
	}
	
	@Override
	public String getBaseReportId() {
		return "purchase_SCR";
	}
	
	@Override
	public void onButtonClicked() {
	}
	
	 @Override
	 public void onDismiss(DialogInterface dialog) {
		 super.onDismiss(dialog);
	 }

	 @Override
	 public void onCancel (DialogInterface dialog){
		 // getActivity() is null once the fragment is detached, and the isFinishing() check stops
		 // finish() from being called twice.
		 if (getActivity() != null && !getActivity().isFinishing()) {
			 getActivity().finish();
		 }
	 }
	private final View.OnClickListener openLandingPageClickListener = new View.OnClickListener() {
		 
		@Override
		public void onClick(View v) {
			onLernMoreClicked(v);
			
		}
	};
	
	
	private final View.OnClickListener switchToImapClickListener  = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onSwitchToImapClicked(v);
		}

		private void onSwitchToImapClicked(View v) {
			
			
		}
		
	};


	public void onLernMoreClicked(View view) {
		RemoteBlockingHelper.openExchangeWhyUpgradeLandingPage(view.getContext());
	}
	

	 @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	     super.onActivityResult(requestCode, resultCode, data);
	     // super runs first, then the result goes to the billing manager that was obtained in
	     // onCreate.
	     billingManager.handleActivityResult(requestCode, resultCode, data);
  }
	
	
	
}
