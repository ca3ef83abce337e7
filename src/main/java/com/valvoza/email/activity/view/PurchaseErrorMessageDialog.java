package com.valvoza.email.activity.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvoza.email.R;

/**
 * Tells the user why a purchase or donation could not go ahead (item already owned, no Play Store
 * billing). OK closes only this dialog; the screen under it stays.
 */
public class PurchaseErrorMessageDialog extends MailwiseDialogV4 {
    private static final String MESSAGE_KEY = "message";

    public static PurchaseErrorMessageDialog newInstance(String message) {
        PurchaseErrorMessageDialog dialog = new PurchaseErrorMessageDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE_RES_ID, R.string.purchase_error_dialog_title);
        args.putInt(BUTTON_RES_ID, R.string.ok);
        args.putString(MESSAGE_KEY, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView body = (TextView) view.findViewById(R.id.mailwise_dialog_body);
        body.setText(getArguments().getString(MESSAGE_KEY));
    }

    @Override
    public void onButtonClicked() {
        dismiss();
    }

    @Override
    public String getBaseReportId() {
        return "purchase_error_popup_SCR";
    }
}
