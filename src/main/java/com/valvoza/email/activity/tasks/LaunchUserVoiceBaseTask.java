/*
 * Builds a UserVoice Config in the background, and on success initializes UserVoice with that
 * config and launches its screen with the stored context.
 */
package com.valvoza.email.activity.tasks;

import android.content.Context;

import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class LaunchUserVoiceBaseTask extends EmailAsyncTask<Void, Void, Config>{
	
	/**
	 * Protected so subclasses can use the same context.
	 */
	protected Context mContext;
	   private static Logger LOG = Logger.getLogger(LaunchUserVoiceBaseTask.class);

	  
	  public LaunchUserVoiceBaseTask(Context aContext, EmailAsyncTask.Tracker tracker)
	  {
	    super(tracker);
	    mContext = aContext;
	  }

	  @Override
	  protected Config doInBackground(Void... params)
	  {
	    // The argument after the message is null, so no values are passed in.
	    LogMF.info(LOG, "start collecting device id for start user voice.", null);
	    
	    // The returned Config becomes the argument onSuccess receives.
	    return UserVoice.createConf(mContext);
	  }

	  @Override
	  protected void onSuccess(Config result)
	  {	    
		  super.onSuccess(result);
		  // init runs before launchUserVoice so that the launch uses the config just built.
		  UserVoice.init(result, mContext );

		  UserVoice.launchUserVoice( mContext );
	  }

}
