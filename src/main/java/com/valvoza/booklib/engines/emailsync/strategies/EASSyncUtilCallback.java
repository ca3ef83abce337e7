/*
 * Extends the GmailSyncUtilCallback handling of discovery: on success the discovered headers are
 * saved as the synced headers, which is what lets EASSyncStrategy.getHeaders serve them without a
 * download. When the result is HasMore, the current sync context's end time is pulled back to the
 * newest header found, so the rest of the window is covered in later passes. The parent logic then
 * runs for every result to store the ids and notify the strategy callback.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.dataaccess.ISyncState;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilReturnValues;

import java.util.Collection;

import org.apache.log4j.Logger;

public class EASSyncUtilCallback extends GmailSyncUtilCallback {

    private static final Logger log = Logger.getLogger(EASSyncUtilCallback.class.getName());

    public EASSyncUtilCallback(ISyncState syncState,ISyncStrategyCallback strategyCallback) {
        super(syncState,strategyCallback);
    }

    @Override
    public void onDiscoverEmailsComplete(Collection<EmailHeader> localHeaders,
                                         EmailSyncUtilReturnValues result,
                                         SyncCommand syncCommand) {
        if (result.isSuccess()) {
            this.mSyncState.setSyncedEmailHeaders(localHeaders);
            if (result == EmailSyncUtilReturnValues.HasMore){

                // Example: window 1000 to 5000 with the newest header at 3200 sets the end time to
                // 3200; an empty list gives 0 and is rejected, as is any time outside the window,
                // leaving the context unchanged.
                long actualSyncWindowEndTime = getNewestHeaderDateSynced(localHeaders);
                boolean isLegalResultForActualSyncWindowEndTime;
                if (actualSyncWindowEndTime ==  0L || actualSyncWindowEndTime < this.mSyncState.getCurrentSyncContext().getStartTime() || actualSyncWindowEndTime > this.mSyncState.getCurrentSyncContext().getEndTime()){
                    isLegalResultForActualSyncWindowEndTime = false;
                }else{
                    isLegalResultForActualSyncWindowEndTime = true;
                }
                if (isLegalResultForActualSyncWindowEndTime){
                    //For a case that we got some mails, but not to end of window
                    //reset the end time of the current sync context to be the newest mail we found
                    //so eventually we will complete the sync in small chucks of this size.
                    mSyncState.getCurrentSyncContext().setEndTime(actualSyncWindowEndTime);
                }
                else{
                    //if we got nothing or an out-of-window time, dont modify the sync
                    log.warn("We got Illegal return value for actual end time - actual value " + actualSyncWindowEndTime+",SyncContext:"+this.mSyncState.getCurrentSyncContext().toString());
                }
            }
            else{
                log.info("onDiscoverEmailsComplete - result indicate we recived all emails in window");
            }
        }
        // Runs after the window change, so the strategy callback is notified only once the context
        // is already narrowed.
        super.onDiscoverEmailsComplete(localHeaders, result, syncCommand);
    }

    private long getNewestHeaderDateSynced(Collection<EmailHeader> localHeaders){
        // Starts at 0, so an empty collection, or one with only non-positive timestamps, returns
        // 0, the value the caller treats as no result.
        long newest = 0L;
        int logCounter = 0;
        for (EmailHeader localHeader : localHeaders) {
            if (newest < localHeader.timestamp){
                newest = localHeader.timestamp;
            }
            logCounter++;

        }
        log.info("getNewestHeaderDateSynced - number of Emails checked:" + logCounter + ", newest timestamp found:" + newest);
        return newest;
    }



}
