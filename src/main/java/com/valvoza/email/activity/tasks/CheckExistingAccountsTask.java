/*
 * Gathers device account names that look like email addresses and opens the matching UI.
 * doInBackground keeps AccountManager accounts whose name contains mAccountServiceName, or every
 * account for FIND_EXISTING_ACCOUNTS_STRING. It then removes names also registered under the
 * com.valvoza.exchange or com.valvoza.email types and may append a "create" entry. onSuccess shows
 * ExisitingAccountDialog with these names. When the result is empty, it instead falls back by
 * mNextSetupScreen to IMAP setup, Exchange setup or an informational dialog.
 */
package com.valvoza.email.activity.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Parcel;

import com.valvoza.email.EmailAddressValidator;
import com.valvoza.email.R;
import com.valvoza.email.activity.ExisitingAccountDialog;
import com.valvoza.email.activity.setup.AccountSetupBasics;
import com.valvoza.emailcommon.activity.GeneralMessageDialogFragment;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Check if user has existing accounts on his device.
 * 
 */
public class CheckExistingAccountsTask extends EmailAsyncTask<Void, Void, String[]>{
    
    private static Logger LOG = Logger.getLogger(CheckExistingAccountsTask.class);
    
    /**
     * Flow keys are compared case-insensitively with mNextSetupScreen. The ACCOUNT_SETUP and
     * EXCHANGE_SETUP strings equal the keys EmailProvidersAdapter uses.
     */
    private static final String EXCHANGE_SETUP = "Exchange_setup";
    private static final String ACCOUNT_SETUP = "Account_setup";
    private static final String ADD_EXISTING_ACCOUNT = "Add_existing_setup";
    /**
     * This sentinel service name means "match every valid address" instead of a substring.
     */
    private static final String FIND_EXISTING_ACCOUNTS_STRING = "find_exists_account";

    private Activity mActivity;
    /**
     * Chooses the fallback in onSuccess when no names are found.
     */
    private String mNextSetupScreen;
    private String mAccountServiceName;
    
    /**
     * Listener for the no-accounts dialog. Its buttons only log, and its Parcelable methods write
     * nothing.
     */
    private GeneralMessageDialogFragment.OnDialogButtonClicked listener = new GeneralMessageDialogFragment.OnDialogButtonClicked() {
        
        @Override
        public void onPressOkButton() {
            if (LOG.isInfoEnabled()){
                LOG.info(String.valueOf(this) + " onPressOkButton");
            }
        }
        
        @Override
        public void onPressCancelButton() {
            if (LOG.isInfoEnabled()){
                LOG.info(String.valueOf(this) + " onPressCancelButton");
            }
        }
        
        @Override
        public void onNeutralButton() {
            
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            
        }

        @Override
        public int describeContents() {
            return 0;
        }
    };    

    public CheckExistingAccountsTask(EmailAsyncTask.Tracker tracker, Activity activity, String nextScreen, String accountServiceName) {
        super(tracker);
        mActivity = activity;
        mNextSetupScreen = nextScreen;
        mAccountServiceName = accountServiceName;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        Account[] allAccountManagerAccounts =  AccountManager.get(mActivity).getAccounts();
        // get all accounts that are configured with the server
        // e.g. account @gmail or outlook
        EmailAddressValidator emailValidator = new EmailAddressValidator();
        HashSet<String> allUnExistingAccounts = new HashSet<String>();
        // accounts that have already been setup
        HashSet<String> installedMailWiseAccounts = new HashSet<String>();
        for (Account account : allAccountManagerAccounts) {
            String possibleAccount = account.name;
            // Only names that pass isRegExValid count, both for the candidate set and for the
            // installed set.
            if(emailValidator.isRegExValid(possibleAccount)){
                if(possibleAccount.contains(mAccountServiceName)){
                    allUnExistingAccounts.add(possibleAccount);
                } else if (mAccountServiceName.equals(FIND_EXISTING_ACCOUNTS_STRING)){
                    allUnExistingAccounts.add(possibleAccount);
                }
                if(account.type.equals("com.valvoza.exchange") || account.type.equals("com.valvoza.email")){
                    installedMailWiseAccounts.add(possibleAccount);
                }
             }
        }
        
        for (String mailwiseAccount : installedMailWiseAccounts) {
            allUnExistingAccounts.remove(mailwiseAccount);
        }

        // add "create new" option only when not searching all existing accounts and there are accounts to show
        boolean needToAddCreateNewItem = false;
        // The sentinel search gets a plain list. Other searches get a "create" entry only when
        // names were found, so an empty result still reaches onSuccess's fallbacks.
        if (!mAccountServiceName.equals(FIND_EXISTING_ACCOUNTS_STRING)) {
            if (allUnExistingAccounts.size() > 0)
                needToAddCreateNewItem = true;
        }

        // Worked example: with 2 names plus the create entry the array has length 3. The names
        // fill indexes 0 and 1 in HashSet iteration order, which is unspecified.
        int accountNamesSize = allUnExistingAccounts.size();
        if (needToAddCreateNewItem)
            accountNamesSize++;

        String[] accountsNames = new String[accountNamesSize];
        int counter = 0;
        for (String account : allUnExistingAccounts) {
            accountsNames[counter++] = account;
        }
        
        if (needToAddCreateNewItem) {
                // add option to add new account
                String addNewAccount = mActivity.getResources().getString(R.string.create_action);
                // Index size() is the free slot after the names, which filled 0 through size()-1.
                accountsNames[allUnExistingAccounts.size()] = addNewAccount;
        }
        
        return accountsNames;
    }


    @Override
    protected  void  onSuccess(String[] accountsNames){
        // doInBackground never returns null, so only an empty array reaches this branch.
        if(accountsNames == null || accountsNames.length < 1) {
            if(ACCOUNT_SETUP.equalsIgnoreCase(mNextSetupScreen)){
                openEmptyImapConfigurationAccount();
                return;
            }
            if(EXCHANGE_SETUP.equalsIgnoreCase(mNextSetupScreen)){
                openEmptyExchangeConfugurationAccount();
                return;
            }
            // Only ADD_EXISTING_ACCOUNT shows a dialog here. Any other key falls through and shows
            // ExisitingAccountDialog with the empty array.
            if (ADD_EXISTING_ACCOUNT.equalsIgnoreCase(mNextSetupScreen)) {
                // Add Exists Account
                if (LOG.isInfoEnabled()) {
                    LOG.info("onSuccess() - user does not have any existing account - display a General message dialog! ");
                }
                String noExistingAccountsMessage = mActivity.getResources().getString(R.string.not_existing_acoounts_title);
                GeneralMessageDialogFragment noExistingAccountsDialog = GeneralMessageDialogFragment.newInstance(
                        null, noExistingAccountsMessage, listener, true, R.string.okay_action, false,
                        R.string.cancel_action);
                noExistingAccountsDialog.show(mActivity.getFragmentManager(), "no existing accounts dialog");
                return;
            }
        } 
        ExisitingAccountDialog exisitingAccountsDialog = ExisitingAccountDialog.newInstance(accountsNames,mAccountServiceName);
        exisitingAccountsDialog.show(mActivity.getFragmentManager(), "Existing Accounts");
        
    }
    
    private void openEmptyExchangeConfugurationAccount(){
        mActivity.startActivity(AccountSetupBasics.actionSetupExchangeNormalModeIntent(mActivity));
    }
    
    private void openEmptyImapConfigurationAccount(){
        // No address is passed, only the service name as the provider key.
        AccountSetupBasics.actionNewSpecifiedAccount(mActivity, null, mAccountServiceName);
    }

}
