/*
 * Started service that sends logs in the background. Each start builds a config off the main
 * thread, initialises UserVoice with it, then launches the background report with a success
 * callback and a failure callback. Success records in preferences that the logs were sent and
 * stops the service; failure or cancellation stops it without setting that flag. One tracker,
 * created in onCreate, is shared by these tasks and cancelled when the service is destroyed.
 */
package com.uservoice.uservoicesdk.task;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class SendBackgroundLogsService extends Service{
    private static final Logger LOG = Logger.getLogger(SendBackgroundLogsService.class);
    /**
     * Shared with launchBackgroudReport so that onDestroy can interrupt every task started with
     * it.
     */
    private EmailAsyncTask.Tracker mTracker;

    public static void startSendBackgroundLogsService(Context context) {
    	final Intent serviceIntent = new Intent(context, SendBackgroundLogsService.class);
        context.startService(serviceIntent);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	LogMF.info(LOG, "SendBackgroundLogsService onCreate", null);
    	mTracker = new EmailAsyncTask.Tracker();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	LogMF.info(LOG, "About to start sending backgroud logs", null);
        (new EmailAsyncTask<Void, Void, Config>(mTracker) {
        	
        	@Override
        	protected Config doInBackground(Void... params) {

        		return UserVoice.createConf(getApplicationContext());
        	}    
        	
            @Override
            protected void onSuccess(Config result) {
            	super.onSuccess(result);
            	// UserVoice is initialised with the freshly built config before the report is
            	// launched.
            	UserVoice.init(result, SendBackgroundLogsService.this);
            	UserVoice.launchBackgroudReport(getApplicationContext(), mTracker,
            			new Runnable() {
							
							@Override
							public void run() {
					        	LogMF.info(LOG, "onSuccess() - About to stop the service", null);
					        	// The sent flag is set only on this path; the failure path leaves
					        	// it unchanged.
					        	Preferences.getPreferences(getApplicationContext()).
					        	setBackgroudLogsSent(true);
					    		// stopSelf() without a start id stops the service even if later
					    		// start requests are pending.
					    		stopSelf();
							}
						}, new Runnable() {
							
							@Override
							public void run() {
								LogMF.warn(LOG, "onFailed() - About to stop the service", null);
								stopSelf();
							}
						});
            }
            
            @Override
            protected void onCancelled(Config result) {
            	super.onCancelled(result);
            	LogMF.warn(LOG, "onCancelled() - About to stop the service", null);
        		// Without this, a cancelled config task would leave the service running.
        		stopSelf();
            }
            }).cancelPreviousAndExecuteParallel();
        	
        // If the process is killed, the system does not recreate the service, so an interrupted
        // send waits for the next explicit start.
        return START_NOT_STICKY;
    }
    
    @Override 
    public void onDestroy() {
    	LogMF.info(LOG, "SendBackgroundLogsService destroy", null);
    	mTracker.cancellAllInterrupt();
    	super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Used only as a started service; returning null refuses binding.
        return null;
    }

}
