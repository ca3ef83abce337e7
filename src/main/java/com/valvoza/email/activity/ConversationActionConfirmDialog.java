/*
 * Asks the user to confirm a conversation action on some number of items, formatting a message
 * from the action name and the count. newInstance stores the menu item id and count in the
 * fragment arguments, and onCreateDialog reads them back to build the message. setListener must be
 * called before the dialog is created for the yes button to run it.
 */
package com.valvoza.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.valvoza.email.R;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;

public class ConversationActionConfirmDialog extends BaseDialogFragment {
    
    private static final String ACTION_ITEM_ID_EXTRA = "ItemId";

    private static final String COUNT_EXTRA = "Count";

    private DialogInterface.OnClickListener mListener;

    public static ConversationActionConfirmDialog newInstance(final int actionButtonItemId,
                                                              final int count) {
        final ConversationActionConfirmDialog dialog = new ConversationActionConfirmDialog();
        final Bundle args = new Bundle();
        args.putInt(ACTION_ITEM_ID_EXTRA, actionButtonItemId);
        args.putInt(COUNT_EXTRA, count);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(final DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final int mActionButtonItemId = getArguments().getInt(ACTION_ITEM_ID_EXTRA);
        final int mCount = getArguments().getInt(COUNT_EXTRA);
        final Activity activity = getActivity();
        final Resources res = getResources();
        // Known action ids map to localized words; any other id gives an empty string, so the
        // message is still formatted but names no action.
        final String actionText = getActionString(mActionButtonItemId);
        final String message = String.format(
                res.getString(R.string.conversation_action_confirm_dialog_text), actionText, mCount);
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(activity).setMessage(message).setNegativeButton(
                        android.R.string.no, null).setPositiveButton(android.R.string.yes,
                        mListener);
        // The listener lives in a field rather than in the arguments, and retaining the instance
        // keeps that field across configuration changes.
        setRetainInstance(true);
        final Dialog dialog = builder.create();
        return dialog;
    }

    private String getActionString(final int itemId) {
        switch (itemId) {
            case R.id.delete:
                return getString(R.string.conversation_action_confirm_dialog_delete);
            case R.id.archive:
                return getString(R.string.conversation_action_confirm_dialog_archive);
            case R.id.move:
                return getString(R.string.conversation_action_confirm_dialog_move);
        }
        return "";
    }

    @Override
    public String getBaseReportId() {
        return "coversation_action_confirm_SCR";
    }
}
