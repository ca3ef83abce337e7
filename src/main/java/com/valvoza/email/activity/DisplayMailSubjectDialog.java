package com.valvoza.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.valvoza.emailcommon.report.context.BaseDialogFragment;

/**
 * Shows the whole subject of a conversation, which its header may cut short.
 */
public class DisplayMailSubjectDialog extends BaseDialogFragment {
    private static final String ARG_SUBJECT = "subject";

    public static DisplayMailSubjectDialog newInstance(String subject) {
        DisplayMailSubjectDialog dialog = new DisplayMailSubjectDialog();
        Bundle args = new Bundle();
        args.putString(ARG_SUBJECT, subject);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARG_SUBJECT))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public String getBaseReportId() {
        return "display_mail_subject_SCR";
    }
}
