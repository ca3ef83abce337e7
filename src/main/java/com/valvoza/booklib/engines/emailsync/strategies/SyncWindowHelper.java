/*
 * Computes the time range of the next mail sync from the last successful window, the oldest window
 * seen and the sync type. Both sync types end the window at the current time from TimeUtil. They
 * differ in where the window starts, and no window reaches back further than
 * MAXIUMUM_SYNC_WINDOW_SIZE_MILIS.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.data.SyncType;
import com.valvoza.booklib.utils.TimeUtil;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class SyncWindowHelper {
 public static final long MAXIUMUM_SYNC_WINDOW_SIZE_MILIS = 47520000000L;
 private static final Logger LOG = Logger.getLogger(SyncWindowHelper.class.getName());

 private TimeUtil mTimeUtil;

 @Inject
 public SyncWindowHelper( TimeUtil timeUtil ) {
	mTimeUtil = timeUtil;
 }

public SyncContext nextSyncWindow( SyncContext previousSuccefulSyncContext, long oldestSynWindow, SyncCommand syncCommand ) {

	// A missing previous window becomes an all-zero one for the command's account and mailbox,
	// which later selects the full-size window.
	if ( previousSuccefulSyncContext == null ) {
		previousSuccefulSyncContext = new SyncContext( syncCommand.accountId, syncCommand.mailboxId, 0L, 0L );
	}
		
	// Zero is replaced with the current time, which makes the first test in
	// getWindowStartTimeForDiscoverNewMail true and so yields the full window.
	if ( oldestSynWindow == 0L )   	
			oldestSynWindow = mTimeUtil.getCurrentTimeInMillis();

   
	long startTime;
	long endTime;
	
	SyncType syncType = syncCommand.getSyncType();
	
	if ( SyncType.ScanForNewEmails.equals( syncType ) ) {
		  endTime = mTimeUtil.getCurrentTimeInMillis();
		   startTime = getWindowStartTimeForDiscoverNewMail( previousSuccefulSyncContext, oldestSynWindow,  endTime);
		   // Caps the window length: when the previous end is far older than the limit, start
		   // becomes endTime minus the limit.
		   startTime = Math.max( startTime, endTime - MAXIUMUM_SYNC_WINDOW_SIZE_MILIS );
		   // Happens when the previous end lies in the future, since start is then that end plus
		   // one.
		   if ( startTime > endTime ) {
			   // 14 days back
			   startTime = endTime - 1209600000L;
			   LOG.error("startTime can't be more than endTime setting startTime 14 days backwrads");
		   }
	} else if ( SyncType.ScanLocalEmails.equals( syncType ) ) {
		 	endTime = mTimeUtil.getCurrentTimeInMillis();
		 	startTime = endTime - MAXIUMUM_SYNC_WINDOW_SIZE_MILIS;
	} else {
		throw new IllegalStateException("Unhandeled Sync type recived");
	}
		 
    SyncContext newSyncContext = new SyncContext( previousSuccefulSyncContext, startTime, endTime );
	LOG.debug( "Previous sync context:" + previousSuccefulSyncContext + "Next Sync context -" + newSyncContext);
	
	return newSyncContext;
}

private long getWindowStartTimeForDiscoverNewMail( SyncContext previousSuccefulSyncContext, long oldestSyncWindow, long endTime ) {
	long startTime;//in case that this is the first Sync Window, the oldsetWindow will be 0.
	// A recent oldest window forces the full window whatever the previous one was; this includes
	// the current time substituted for zero.
	if ( oldestSyncWindow > ( endTime - MAXIUMUM_SYNC_WINDOW_SIZE_MILIS  ) ) {
		startTime = endTime - MAXIUMUM_SYNC_WINDOW_SIZE_MILIS;
		return startTime;
	}
	if ( (previousSuccefulSyncContext.getStartTime() == 0)   ||
		 (previousSuccefulSyncContext.getEndTime() == 0)      
		) { 
		startTime = endTime - MAXIUMUM_SYNC_WINDOW_SIZE_MILIS;
    } else {
  	startTime = previousSuccefulSyncContext.getEndTime() + 1L; //The previous sync window is done until the last millisec included. In order not to refetch mails, lets add one millisecond.
    }
    return startTime;
}

}
