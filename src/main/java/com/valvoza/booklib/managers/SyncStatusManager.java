package com.valvoza.booklib.managers;

import android.content.Context;

import com.valvoza.emailcommon.BookSyncStatusValues;
import com.valvoza.emailcommon.Preferences;

// All book sync related status managemnt for sync
public class SyncStatusManager {
  
  Preferences pref;
  
  /**
   * Package-private; the status lives in Preferences, so every instance sees the same value.
   */
  SyncStatusManager(Context context){
    pref = Preferences.getPreferences(context);
  }

  
   // Marks syncing as started when nothing started yet, or when a large gap appears after the initial sync
  
  public void emailsSyncRequestStarted(boolean hasLargeGap){
    // None moves to SyncingStarted. Any other state restarts only when the initial sync has
    // finished and a large gap is reported, so a sync already in progress stays as it is.
    BookSyncStatusValues emailSyncStatus =  pref.getBookSyncStatus();
    if(BookSyncStatusValues.None == emailSyncStatus){ //should not overide if started already
      pref.setBookSyncStatus(BookSyncStatusValues.SyncingStarted);
    }else{
        if((emailSyncStatus.hasInitialSyncFinished() && hasLargeGap)) {
          pref.setBookSyncStatus(BookSyncStatusValues.SyncingStarted);
        }
    }
   }

  /*
   * Sync has finished between all boxes, but still did not yet scan for books
   */
  public void emailsSyncReturnedNoMoreToSync() {
    BookSyncStatusValues emailSyncStatus =  pref.getBookSyncStatus();
    // Only a syncing state advances to InitialSyncingFinished; calls in any other state change
    // nothing.
    if(emailSyncStatus.isSyncing()){
      pref.setBookSyncStatus(BookSyncStatusValues.InitialSyncingFinished);
    }
    
  }


  /*
   * Pending emails were handled; marks the sync as fully complete once the initial sync has finished
   */
  public void reportMgrFinsidhedPendingEmails() {
    BookSyncStatusValues emailSyncStatus =  pref.getBookSyncStatus();
    // FullyComplete is set only after the initial sync has finished; earlier calls are ignored.
    if(emailSyncStatus.hasInitialSyncFinished()){
      pref.setBookSyncStatus(BookSyncStatusValues.FullyComplete);
    }
  }
 
}
