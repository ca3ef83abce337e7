package com.valvoza.emailcommon.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valvoza.emailcommon.R;

/**
 * Shown after a crash (UnCaughtException): asks the user to send the crash report, whose stack trace
 * comes in the "StackStringData" extra, by e-mail.
 */
public class ReportDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String stackTrace = getIntent().getStringExtra("StackStringData");
		new AlertDialog.Builder(this)
				.setTitle(R.string.the_android_report)
				.setMessage(R.string.report_body)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ReportUtil.sendCrashReport(ReportDialog.this, stackTrace);
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false)
				.show();
	}
}
