/*
 * Forwards progress callbacks to an optional ProgressBar as a percentage, remembering the last
 * values so a bar linked later shows the current state. Reaching 100 percent or having the error
 * flag set triggers markFinished or markError, which post to the main looper to set the bar's
 * progress and background color.
 */
package com.valvoza.emailcommon;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.dropbox.client2.ProgressListener;

public class ProgressListenerLinkeableToProgressBar extends ProgressListener {
	/** Used for posting on UI thread */
	static Handler sUiHandler = new Handler(Looper.getMainLooper());
	
	long lastProgressReport;
	long lastSize;
	private boolean mError = false;
	private ProgressBar mProgressBar = null;
	
	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	@Override
	public void onProgress(long progress, long total) {
		// Only a forward move clears the error flag; a repeated or smaller progress keeps an
		// earlier error.
		if (progress > lastProgressReport ) {
			mError = false;
		}
		lastSize = total;
		lastProgressReport = progress;
		updateProgress(progress, total);
	}

	private void updateProgress(long progress, long total) {
		// Percent is progress*100/total, with a total of 0 replaced by 100; e.g. 250 of 1000 gives
		// 25.
		final int progressInPrecent = (int) (((progress*100) / (total == 0 ? 100 : total)));

		if (null != mProgressBar) {
			mProgressBar.setProgress(progressInPrecent);
		}
		updateProgressBarColor(progressInPrecent);

	}

	private void updateProgressBarColor(final int progressInPrecent) {

		if (progressInPrecent == 100) {
			markFinished();
		}
		if (mError) {
			markError();
		}
	}

	public void markFinished() {
		sUiHandler.post(new Runnable() {

			@Override
			public void run() {
				// Update the state directly; going through onProgress would post markFinished again
				if (100 > lastProgressReport) {
					mError = false;
				}
				lastSize = 100;
				lastProgressReport = 100;
				if (null != mProgressBar) {
					mProgressBar.setProgress(100);
					mProgressBar.setBackgroundColor(Color.parseColor("#1EB300"));
				}
			}
		});
	}
	
	public void markError() {
		sUiHandler.post(new Runnable() {

			@Override
			public void run() {
				// The error flag is set only here, on the main thread, so hasEncounteredError
				// turns true only after this runnable runs.
				mError = true;
				if (null != mProgressBar) {
					mProgressBar.setProgress(0);
					mProgressBar.setBackgroundColor(Color.parseColor("#ff471a"));
				}
			}
		});
	}

	public void linkToProgressBar(ProgressBar progressBar) {
		if (null != progressBar) {
			mProgressBar  = progressBar;
			updateProgress(lastProgressReport, lastSize);
		}
		
	}
	public boolean hasEncounteredError() {
		return mError;
	}

}
