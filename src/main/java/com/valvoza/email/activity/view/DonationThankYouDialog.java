package com.valvoza.email.activity.view;

import android.content.DialogInterface;
import android.os.Bundle;

import com.valvoza.email.R;

/**
 * Shown after a donation. However the dialog is closed, the host activity finishes.
 */
public class DonationThankYouDialog extends MailwiseDialogV4 {

    public static DonationThankYouDialog newInstance() {
        DonationThankYouDialog frag = new DonationThankYouDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE_RES_ID, R.string.donation_thank_you_title);
        args.putInt(BODY_RES_ID, R.string.donation_thank_you_body);
        args.putInt(BUTTON_RES_ID, R.string.ok);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public void onButtonClicked() {
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if ((getActivity() != null) && (!getActivity().isFinishing())) {
            getActivity().finish();
        }
    }

    @Override
    public String getBaseReportId() {
        return "donation_thank_you_popup_SCR";
    }
}
