/*
 * Runs one reporting round and decides what comes next. sendDataToServer picks a SyncType from the
 * scan and report times, has ReportsEngine send, and logs an analytics event. It then does one of
 * three things: schedules a retry in 15 minutes, schedules a follow-up in 20 seconds when more
 * remains, or tells the workflow manager that reporting finished. The last report attempt time is
 * recorded only when no retry is needed, and getReportMode reads that time on the next round.
 */
package com.valvoza.booklib.managers;

import android.content.Context;

import com.valvoza.booklib.clients.TimerClient;
import com.valvoza.booklib.data.SyncType;
import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.engines.reports.ReportsEngine;
import com.valvoza.booklib.engines.reports.SendReportResult;
import com.valvoza.booklib.infra.init.Proxy;
import com.valvoza.booklib.pubsub.BookAlarmType;
import com.valvoza.booklib.utils.TimeUtil;
import com.valvoza.emailcommon.report.GoogleAnalyticsBackgroundManager;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class ReportsMgr implements IReportsMgr {
  private static Logger LOG = Logger.getLogger(ReportsMgr.class.getName());
  private IWorkflowMgr mWorkflowMgr;
  private ReportsEngine mReportEngine;
  private TimerClient mTimerClient;
  private TimeUtil mTimeUtil;
  private Context mContext;
  private GoogleAnalyticsBackgroundManager mGoogleAnalyticsBackgroundManager;
  private ISyncCatalogAccess mSyncCatalogAccess;
  /** Interval for failed reporting retries*/
  private long REPORTING_FALIURE_RETRY_INTERVAL =  1000 * 60 * 15; //15 minutes
  /** Has more is means that we have more books so we will retry to sync after small window */
  private static final long REPORTING_MORE_INTERVAL = 20000;
 
  @Inject
  public ReportsMgr(ReportsEngine reportEngine, TimerClient timerClient,
      Context context, @Proxy IWorkflowMgr workflowMgr ,
      TimeUtil timeUtil,ISyncCatalogAccess syncCatalogAccess) {
    mWorkflowMgr = workflowMgr;
    mReportEngine = reportEngine;
    mTimerClient = timerClient;
    mSyncCatalogAccess = syncCatalogAccess;
    mContext = context;
    mGoogleAnalyticsBackgroundManager =  new GoogleAnalyticsBackgroundManager(mContext);
    mTimeUtil = timeUtil;
  }
  
  
  @Override
  public void sendDataToServer() {
    SyncType syncType = getReportMode();
    LOG.info("sendDataToServer started - " + syncType.name());
    SendReportResult sendReportResult  = mReportEngine.sendReportToServer(syncType);
    sendAnalytics(syncType,sendReportResult);
    // A retry leaves the last report attempt time unchanged, so the next round picks its mode from
    // the same stored times.
    if(sendReportResult.shouldRetry()){
      LOG.warn("Failed reporting, rescedule report in 15 minuts");
      mTimerClient.subscribeToAlarm(REPORTING_FALIURE_RETRY_INTERVAL , BookAlarmType.ReportManager);
    }else{
      // Mark that we have finished reporting current state of the DB
      mSyncCatalogAccess.setLastReportAttemptTime(mTimeUtil.getCurrentTimeInMillis());
      if(sendReportResult.hasMore()){
        LOG.info("Has more to report reschdualing to to report more");
        mTimerClient.subscribeToAlarm(REPORTING_MORE_INTERVAL , BookAlarmType.ReportManager);
      }
      else{
        LOG.info("Finished reporting");
        // Reached only when the engine asks for no retry and reports nothing more to send.
        mWorkflowMgr.handleFinishedSendingReportSuccessfully();
      }
    }
  }


  private void sendAnalytics(SyncType syncType,
      SendReportResult sendReportResult) {
    mGoogleAnalyticsBackgroundManager.logEvent("book", "reportSend_ACT", syncType.name());
  }


  /**
   * Picks the after-local-sync mode when a local scan exists and is not older than the last
   * recorded attempt. For example, scan 5000 with attempt 4000 gives SendReportAfterLocalSync.
   * Scan 3000 with attempt 4000, or a scan of 0, gives SendReport. Equal times count as after the
   * sync.
   */
  private SyncType getReportMode() {
    long latestLocalScanTime = mSyncCatalogAccess.getLatestLocalScanTimeFromAllAccounts();
    long lastSuccfulReportTime = mSyncCatalogAccess.getLastReportAttemptTime();
    if((latestLocalScanTime > 0) && (latestLocalScanTime >= lastSuccfulReportTime )  ){
      return SyncType.SendReportAfterLocalSync;
    }
    return SyncType.SendReport;
  }
  
  

  /**
   * Timer callback. The timestamp is only logged and has no effect on the round that follows.
   */
  @Override
  public void timer(long timestampMillis) {
    LOG.debug("timer started. " + timestampMillis);
    sendDataToServer();
    
  }

}
