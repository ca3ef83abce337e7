package com.valvoza.emailcommon.utility;

import android.app.ProgressDialog;
import android.content.Context;

import org.apache.log4j.Logger;

/**
 * An EmailAsyncTask that shows a progress dialog while it runs. The dialog goes away when the
 * task ends; a successful end then calls onSuccessTask.
 */
public abstract class ProgressTask<Params, Progress, Result> extends EmailAsyncTask<Params, Progress, Result> {

	private static final Logger LOG = Logger.getLogger(ProgressTask.class);

	protected ProgressDialog m_progressDialog;

	public ProgressTask(Context context, Tracker tracker) {
		super(tracker);
		m_progressDialog = new ProgressDialog(context);
		m_progressDialog.setIndeterminate(true);
		m_progressDialog.setCancelable(false);
	}

	public abstract void onSuccessTask(Result result);

	@Override
	protected void onPreExecute() {
		m_progressDialog.show();
	}

	@Override
	protected void onSuccess(Result result) {
		dismissDialog();
		onSuccessTask(result);
	}

	@Override
	protected void onCancelled(Result result) {
		dismissDialog();
	}

	private void dismissDialog() {
		try {
			if (m_progressDialog.isShowing()) {
				m_progressDialog.dismiss();
			}
		} catch (Exception e) {
			// The window of the dialog may be gone with its activity.
			LOG.warn("dismissDialog() - failed", e);
		}
	}
}
