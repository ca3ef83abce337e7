package com.valvoza.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import com.valvoza.email.R;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.QuickResponse;

import java.util.ArrayList;

/**
 * Lists the quick responses of an account; the one picked goes to the target fragment's
 * Callback.
 */
public class InsertQuickResponseDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String ACCOUNT_ID_KEY = "account_id";
    private static final String[] QUICK_RESPONSE_PROJECTION = { "quickResponse" };

    private String[] mQuickResponses;

    /**
     * Told of the quick response the user picked.
     */
    public interface Callback {
        void onQuickResponseSelected(CharSequence quickResponse);
    }

    /**
     * @param callbackFragment the fragment told of the choice; it must implement Callback
     */
    public static InsertQuickResponseDialog newInstance(Fragment callbackFragment, Account account) {
        InsertQuickResponseDialog dialog = new InsertQuickResponseDialog();
        dialog.setTargetFragment(callbackFragment, 0);
        Bundle args = new Bundle();
        args.putLong(ACCOUNT_ID_KEY, account.mId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        long accountId = getArguments().getLong(ACCOUNT_ID_KEY);
        ArrayList<String> responses = new ArrayList<String>();
        Cursor c = getActivity().getContentResolver().query(QuickResponse.CONTENT_URI,
                QUICK_RESPONSE_PROJECTION, "accountKey=?", new String[] { Long.toString(accountId) }, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    responses.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        mQuickResponses = responses.toArray(new String[responses.size()]);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_compose_insert_quick_response_list_title)
                .setItems(mQuickResponses, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((Callback) getTargetFragment()).onQuickResponseSelected(mQuickResponses[which]);
    }
}
