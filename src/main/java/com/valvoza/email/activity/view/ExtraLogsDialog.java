package com.valvoza.email.activity.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valvoza.email.R;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;

/**
 * Turns on the extra logging a bug report needs: debug logging, Exchange file logging and log4j
 * to logcat. Each choice is stored at once; Email.onCreate reads the stored values, so they take
 * effect from the next start.
 */
public class ExtraLogsDialog extends BaseDialogFragment {

    public static ExtraLogsDialog newInstance() {
        return new ExtraLogsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Preferences prefs = Preferences.getPreferences(getActivity());
        boolean[] checked = new boolean[] {
                prefs.getEnableDebugLogging(), prefs.getEnableExchangeFileLogging(), prefs.getLog4jToLogcat() };
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.extra_logs_for_bug_reports)
                .setMultiChoiceItems(R.array.extra_logs_options, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                switch (which) {
                                    case 0:
                                        prefs.setEnableDebugLogging(isChecked);
                                        break;
                                    case 1:
                                        prefs.setEnableExchangeFileLogging(isChecked);
                                        break;
                                    case 2:
                                        prefs.setLog4jToLogcat(isChecked);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public String getBaseReportId() {
        return "extra_logs_SCR";
    }
}
