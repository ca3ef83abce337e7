/*
 * Shows a non-cancelable dialog whose title, body and button texts come from the caller. Tapping
 * the button logs an event, records in the preferences that this dialog is done, and closes the
 * dialog.
 */
package com.valvoza.email.activity.view;

import android.os.Bundle;

import com.valvoza.emailcommon.Preferences;

import org.apache.log4j.Logger;

/**
 * initial UI explanation/tutorial dialog Designed in the Mailwise style.
 */

public class MailwiseImroveUiDialog extends MailwiseDialog {
    private static Logger LOG = Logger.getLogger(MailwiseImroveUiDialog.class);

    public static MailwiseImroveUiDialog newInstance(int titleResId, int bodyResId, int buttonResId) {
        MailwiseImroveUiDialog imroveDialog = new MailwiseImroveUiDialog();

        // MailwiseDialog reads these three ids back in its onCreate.
        Bundle args = new Bundle(3);
        args.putInt(TITLE_RES_ID, titleResId);
        args.putInt(BODY_RES_ID, bodyResId);
        args.putInt(BUTTON_RES_ID, buttonResId);
        imroveDialog.setArguments(args);

        return imroveDialog;
    }
    @Override
    public String getBaseReportId() {
        return "improve_SCR";
    }
    @Override
    public void onButtonClicked() {
        LOG.info("onButtonClicked() - show the toturial !!");
        logEvent("improve_SCR_show_tutorial");
        Preferences preferences = Preferences.getPreferences(getActivity());
        preferences.setDisplayImproveExpirenceDialogAsDone();
        // Allowing state loss keeps the dismiss from throwing if the activity has already saved
        // its state.
        dismissAllowingStateLoss();
    }
}
