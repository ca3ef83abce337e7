package com.valvoza.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import com.valvoza.email.AttachmentInfo;
import com.valvoza.email.R;

/**
 * Tells the user why an attachment cannot be opened.
 */
public class AttachmentInfoDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_BODY = "body";

    public static AttachmentInfoDialog newInstance(Context context, int denyFlags) {
        String body = context.getString(R.string.attachment_info_unknown);
        if ((denyFlags & AttachmentInfo.DENY_NOINTENT) != 0) {
            body = context.getString(R.string.attachment_info_no_intent);
        }
        AttachmentInfoDialog dialog = new AttachmentInfoDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, context.getString(R.string.attachment_info_dialog_default_title));
        args.putString(ARG_BODY, body);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_BODY))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
