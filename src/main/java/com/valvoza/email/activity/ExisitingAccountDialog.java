/*
 * Shows the given account names as a single-choice list. When an entry is tapped, it routes to
 * either the Google setup flow or the generic setup flow, then closes. The names and the account
 * type arrive in the arguments set by newInstance and are read in onCreate, so onCreateDialog can
 * build the adapter from them. onClick then reads the tapped entry back from that same adapter.
 */
package com.valvoza.email.activity;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.valvoza.email.R;
import com.valvoza.email.activity.setup.AccountSetupBasics;
import com.valvoza.email.activity.setup.GoogleAccountSetupActivity;
import com.valvoza.emailcommon.utility.Utility;

/**
 * Displays list of all device accounts with the option to create new account or select existing account for setup.
 * Upon selection, forwards to the matching account setup flow.
 */
public class ExisitingAccountDialog extends DialogFragment implements DialogInterface.OnClickListener{

    public static final String ACCOUNT_NAMES = "ACCOUNT_NAMES";
    public static final String ACCOUNT_SERVICE_NAME = "ACCOUNT_SERVICE_NAME";
    private String[] mAccountNames;
    private String mAccountType;
    private ArrayAdapter<String> mAdapter;

    public static ExisitingAccountDialog newInstance(String[] accountsNames, String accountType) {
        ExisitingAccountDialog dialog = new ExisitingAccountDialog();
        Bundle args = new Bundle();
        args.putStringArray(ACCOUNT_NAMES, accountsNames);
        args.putString(ACCOUNT_SERVICE_NAME, accountType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountNames = getArguments().getStringArray(ACCOUNT_NAMES);
        mAccountType = getArguments().getString(ACCOUNT_SERVICE_NAME);
        // Uses a full Holo Light theme for the dialog window.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.existing_acoounts_title));

        mAdapter = new ArrayAdapter<String>(builder.getContext(), android.R.layout.simple_list_item_1, mAccountNames);
        // Passing -1 means no item starts checked. This fragment is the listener, so a tap calls
        // onClick with the tapped position.
        builder.setSingleChoiceItems(mAdapter, -1, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int itemPosition) {
        String itemName = mAdapter.getItem(itemPosition);

        String createNewAccountString = getResources().getString(R.string.create_action);

        // An entry equal to the localized create text is the new-account choice. It is replaced by
        // null, and null is what both setup flows receive as the name.
        if (itemName.equals(createNewAccountString)) {
            itemName = null;
        }

        Account account = Utility.getGoogleAccountByName(getActivity(), itemName);

        boolean isGmailEmailAddress = Utility.isGmailEmailAddress(itemName);

        // The Google flow runs if a Google account with this name exists or if the name is a Gmail
        // address. Every other case, including null, goes to the generic setup with the stored
        // account type.
        if (account != null || isGmailEmailAddress) {
            GoogleAccountSetupActivity.actionNewSpecifiedGoogleAccount(getActivity(), itemName);
        } else {
            AccountSetupBasics.actionNewSpecifiedAccount(getActivity(), itemName, mAccountType);
        }

        dismiss();
    }
}
