package com.valvoza.emailcommon.exception;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.valvoza.emailcommon.report.ErrorAnalyticsAgent;
import com.valvoza.emailcommon.report.ReportDialog;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import org.apache.log4j.Logger;

/**
 * Handle un caught exception
 * 1. write to log4j
 * 2. report the error to analytics
 * 3. optionally show the crash report dialog to the user
 * 4. kill the process
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "Email.UnCaughtException";

	/***
	 * is the main application (not exchange/gmail service) should use as global
	 * status (good for debug)
	 */
	public static boolean isMainApp = false;

    private static Logger LOG = Logger.getLogger(UnCaughtException.class);

    private ErrorAnalyticsAgent mErrorAnalyticsError ;
	private Context m_context;
    private boolean m_notifyCrashToUser;

	/**
	 * Holds the application context, so no Activity is kept in a static field.
	 */
	private static Context s_context;

	public UnCaughtException(Context context, boolean notifyCrashToUser) {

		m_context = context;
		s_context = m_context.getApplicationContext();
		m_notifyCrashToUser = notifyCrashToUser;

		mErrorAnalyticsError = new ErrorAnalyticsAgent(context);


	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// The whole handler is wrapped so a failure while reporting cannot throw out of it. If the
		// failure comes before the async task starts, no kill is scheduled here.
		try {
			LOG.fatal("uncaughtException() - fatal error", ex);


			final String stackTrace = Log.getStackTraceString(ex);
			// The report to analytics comes before the dialog and the kill, so it is attempted
			// even when the user is not notified.
			mErrorAnalyticsError.reportError("ERR_unhandled", stackTrace, thread.getName(), true);

            if(m_notifyCrashToUser) {
                // show the crash report dialog
                sendErrorMail(stackTrace);
            } else{
                LOG.warn("uncaughtException() - Omit user crash report for this service");
            }


            // Give a sleep for the report Activity call to be finished, then kill the process
            EmailAsyncTask.runAsyncParallel(new Runnable() {
                    @Override
                    public void run()  {
                        // wait for the report to be finished
                        try {
                            Log.i(LOG_TAG, "uncaughtException() - before sleep");
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.e(LOG_TAG, "uncaughtException() -Error while sleep", e);
                        }
                        Process.killProcess(Process.myPid());
                    }
                    });

		} catch (Throwable e) {
            Log.e(LOG_TAG, "uncaughtException() -Error while sending error e-mail", e);
		}
	}

    public void sendErrorMail(String stackData) {

        Intent trIntent = new Intent(m_context, ReportDialog.class);
        trIntent.putExtra("StackStringData", stackData);
        // NEW_TASK is required because m_context need not be an Activity.
        trIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_context.startActivity(trIntent);

    }
}
