/*
 * Shows a dialog that asks for a new account password and stores it in the background. newInstance
 * puts the account id into the fragment arguments, and onCreateDialog reads it back before it
 * builds the view. Save runs a ProgressTask only when the password field is not empty. That task
 * writes the same password to both the incoming and outgoing server credentials and then asks for
 * the mailbox list to be refreshed. Each text edit triggers a space check on the password field.
 */
package com.valvoza.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valvoza.email.Controller;
import com.valvoza.email.R;
import com.valvoza.email.activity.Listners.OnShowPasswordCheckBoxListener;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;
import com.valvoza.emailcommon.utility.ProgressTask;
import com.valvoza.emailcommon.utility.Utility;

public class AccountChangePasswordDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener, TextWatcher{
  
  /**
   * Bundle key for the account id; newInstance and onCreateDialog must use the same key.
   */
  public static String ACCOUNT_ID = "accountChange.accountId";
  
  private EditText mPasswordView;
  private CheckBox mShowPasswordCharacters;
  
  /**
   * Filled from the arguments in onCreateDialog and read later by the background task.
   */
  private long m_accountId;
  
  /**
   * Passing the id through setArguments, not a constructor, lets the fragment read it again when
   * the system recreates it.
   */
  public static AccountChangePasswordDialogFragment newInstance( long accountId ) {
    AccountChangePasswordDialogFragment f = new AccountChangePasswordDialogFragment();

    Bundle args = new Bundle();
    args.putLong( ACCOUNT_ID, accountId);
    f.setArguments(args);
    return f;
  }
 
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
      m_accountId = getArguments().getLong( ACCOUNT_ID );

	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	        getActivity());
	alertDialogBuilder.setTitle(R.string.account_change_password_dialog_title);
	alertDialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.save_action), this);
	alertDialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.cancel_action), this);
	View v = getActivity().getLayoutInflater().inflate(
	        R.layout.account_change_password, null);
	// The shared layout also holds a terms checkbox and an email label; both are hidden, which
	// leaves the password field and the show-password box.
	CheckBox agreeTermsService = (CheckBox) v.findViewById(R.id.agree_terms_of_service);
	agreeTermsService.setVisibility(View.GONE);
	
	View accountEmailLabel = UiUtilities.getView(v, R.id.account_email);
	accountEmailLabel.setVisibility(View.GONE);
	
	this.mPasswordView = (EditText) UiUtilities.getView(v, R.id.account_password);
	this.mPasswordView.addTextChangedListener(this);
	
	this.mShowPasswordCharacters = (CheckBox) UiUtilities.getView(v, R.id.show_password);
	UiUtilities.setVisibilitySafe(this.mShowPasswordCharacters, View.VISIBLE);
	
	   // The callback only logs whether the password characters are now shown or hidden.
	   OnShowPasswordCheckBoxListener.OnShowPasswordCallBack  callback = new OnShowPasswordCheckBoxListener.OnShowPasswordCallBack() {
		
		@Override
		public void onCheckedPasswordCallBack(boolean isChecked) {

			logEvent("account_change_pass_SCR_PAR", "show_password_BTN", isChecked ? "checked" : "un_checked");
		}
	};
	
	this.mShowPasswordCharacters.setOnCheckedChangeListener(new OnShowPasswordCheckBoxListener(mPasswordView,this.mShowPasswordCharacters, callback));
	
	
	alertDialogBuilder.setView(v);
	AlertDialog alertDialog = alertDialogBuilder.create();
	return alertDialog;
  }

	@Override
	public void onClick(DialogInterface dialog, int position) {
		switch (position) {
		case DialogInterface.BUTTON_NEGATIVE:
			dismiss();
			break;
		case DialogInterface.BUTTON_POSITIVE:
			// With an empty field no update runs, so no credentials are written.
			if (isValidPassword()) {
				updateNewPasswordToAccount();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Reads the password and the account inside the task, then updates the receive auth and the
	 * send auth in that order. If the account lookup returns null, the first call inside the try
	 * throws, and the task returns false without writing anything.
	 */
	private void updateNewPasswordToAccount() {
		ProgressTask<Void, Void, Boolean> pt = new ProgressTask<Void, Void, Boolean>(getActivity(),null) {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				
				String newPassword = mPasswordView.getText().toString();
			        Account a = Account.restoreAccountWithId(AccountChangePasswordDialogFragment.this.getActivity(), m_accountId);					
					try {
						HostAuth hostAuthRecv = a.getOrCreateHostAuthRecv(AccountChangePasswordDialogFragment.this.getActivity());
						// Keeps the existing login and replaces only the password.
						hostAuthRecv.setLogin(hostAuthRecv.mLogin, newPassword);
						hostAuthRecv.update(AccountChangePasswordDialogFragment.this.getActivity(), hostAuthRecv.toContentValues());
						
						HostAuth hostAuthSplit = a.getOrCreateHostAuthSend(AccountChangePasswordDialogFragment.this.getActivity());
						hostAuthSplit.setLogin(hostAuthSplit.mLogin, newPassword);
						hostAuthSplit.update(AccountChangePasswordDialogFragment.this.getActivity(), hostAuthSplit.toContentValues());
						
						Controller.getInstance(AccountChangePasswordDialogFragment.this.getActivity()).updateMailboxList(m_accountId);
						// Holds the task two more seconds after the mailbox refresh request, which
						// delays the success callback.
						Thread.sleep(2000);
					} catch (Exception e) {
						return false;
					}
					return true;
				
			}

			// Dismisses the dialog without checking the Boolean, so a false result also closes it.
			@Override
			public void onSuccessTask(Boolean result) {
				
				AccountChangePasswordDialogFragment.this.dismiss();
			}
		};
			pt.executeParallel();
		
	}
	
	@Override
	public String getBaseReportId() {
		return "account_change_pass_SCR";
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit, including deletions, so the space check follows the current text.
		validateFields();
		
	}

	/**
	 * Needed by TextWatcher but not used; all checking happens in afterTextChanged.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	private void validateFields(){
		AccountSettingsUtils.checkPasswordSpaces(this.getActivity(), mPasswordView);
	}

	private boolean isValidPassword() {
		return Utility.isTextViewNotEmpty(mPasswordView);
	}	

}
