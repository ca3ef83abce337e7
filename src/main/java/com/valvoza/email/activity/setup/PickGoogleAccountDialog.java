/*
 * Dialog that lists the Google accounts on the device not already added as this app's IMAP or
 * Exchange accounts, followed by an add-account entry, and reports the user's choice through a
 * Callback. The owner sets the callback with setCallback; until then an EmptyCallback ignores
 * events. Choosing a listed address passes that address, choosing the last entry passes null, and
 * canceling by back or by the negative button calls onCanceled. The fragment is retained across
 * configuration changes, so its callback keeps pointing at the object that set it.
 */
package com.valvoza.email.activity.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.valvoza.email.R;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class PickGoogleAccountDialog extends BaseDialogFragment
        implements DialogInterface.OnClickListener {

    public static final String ACCOUNT_NAMES = "ACCOUNT_NAMES";
    /**
     * Google account names minus the app's own, with the add-account label always last; built once
     * in onCreate.
     */
    private String[] mAccountNames;
    private ArrayAdapter<String> mAdapter;
    /**
     * Last choice; null stands for the add-account entry.
     */
    private String mSelectedEmail = null;

    /**
     * A no-op default, so events that arrive before setCallback do nothing instead of failing on
     * null.
     */
    private Callback mCallback = new EmptyCallback();

    public PickGoogleAccountDialog() {

    }

    public static PickGoogleAccountDialog newInstance() {
        PickGoogleAccountDialog frag = new PickGoogleAccountDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the fragment is retained, onCreate does not run again on rotation and the list
        // is not rebuilt.
        mAccountNames = getAccountNames();
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light);
        setRetainInstance(true);
        // A length of one means only the add-account label is present, so that choice is reported
        // at once as null and no list is shown.
        if (mAccountNames.length == 1 ) {
            mCallback.onAccountSelected(null);
            dismiss();
            return;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mCallback.onCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(activity.getResources().getString(R.string.existing_acoounts_title));
        // builder.getContext() supplies the dialog's themed context, so the rows match the dialog.
        mAdapter = new ArrayAdapter<String>(builder.getContext(),
                android.R.layout.simple_list_item_1, mAccountNames);

        // -1 leaves no row checked, and a tap reports immediately through onClick instead of
        // waiting for a confirm button.
        builder.setSingleChoiceItems(mAdapter, -1, this);
        builder.setNegativeButton(activity.getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCallback.onCanceled();
            }
        });
        Dialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The last row is always the label appended by getAccountNames. With three rows, index 2
        // yields null, while indexes 0 and 1 yield their addresses.
        if ( which == mAdapter.getCount() - 1 ) {
            //Add Account was pressed
            mSelectedEmail = null;
        } else {
            mSelectedEmail = mAdapter.getItem(which);
        }
        mCallback.onAccountSelected(mSelectedEmail);
        dismiss();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * For example, Google accounts A and B, with A also registered under an app account type,
     * leave B followed by the add-account label.
     */
    private String[] getAccountNames() {
        List<String> result = new ArrayList<String>();
        List<String> mailWiseEmails = new ArrayList<String>();

        AccountManager am = AccountManager.get(getActivity());
        Account[] accounts = am.getAccountsByType("com.google");
        Account[] mailWiseImap = am.getAccountsByType("com.valvoza.email");
        Account[] mailWiseExchange = am.getAccountsByType("com.valvoza.exchange");

        //first add google accounts we already have
        for (Account account : accounts) {
            String email = account.name;
            result.add(email);
        }

        //then add our own accounts
        for (Account account : mailWiseImap) {
            String email = account.name;
            mailWiseEmails.add(email);
        }
        for (Account account : mailWiseExchange) {
            String email = account.name;
            mailWiseEmails.add(email);
        }
        // removeAll drops every occurrence that matches by equals.
        result.removeAll(mailWiseEmails);

        //Last, let the user add a new account
        result.add(getActivity().getString(R.string.add_account_action));
        String[] arr = new String[result.size()];
        result.toArray(arr);
        return arr;
    }

    private class EmptyCallback implements Callback {

        @Override
        public void onCanceled() {
        }

        @Override
        public void onAccountSelected(String email) {
        }
    }

    /**
     * Implemented by the dialog's owner; onAccountSelected receives null for the add-account
     * entry.
     */
    public interface Callback {
        public void onCanceled();

        public void onAccountSelected(String email);
    }

    @Override
    public String getBaseReportId() {
    	return "pick_google_account_dialog_SCR";
    }
}
