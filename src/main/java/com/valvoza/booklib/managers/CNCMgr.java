package com.valvoza.booklib.managers;

import com.google.common.base.Strings;
import com.valvoza.booklib.clients.TimerClient;
import com.valvoza.booklib.commands.cnc.WorkflowContextData;
import com.valvoza.booklib.dataaccess.IBookStatisticsLastRunAccess;
import com.valvoza.booklib.dataaccess.IFilterSettingsAccess;
import com.valvoza.booklib.engines.reports.ReportAgent;
import com.valvoza.booklib.infra.init.Proxy;
import com.valvoza.booklib.pubsub.BookAlarmType;
import com.valvoza.booklib.utils.IAccountDataUtil;
import com.valvoza.booklib.utils.TimeUtil;
import com.valvoza.emailcommon.Preferences;

import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class CNCMgr implements ICNCMgr {

    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms (12 hours) between filter and sites refreshes.
     */
    private static final long TIME_LIMIT_BETWEEN_CONFIGURATION_REPORTS = 12 * 60 * 60 * 1000;
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms (4 hours) between statistics reports.
     */
    private static final long TIME_LIMIT_BETWEEN_STAT_REPORTS = 4 * 60 * 60 * 1000;
    private static final Logger LOG = Logger.getLogger(CNCMgr.class);
    private IWorkflowMgr mWorkflowMgr;
    private ReportAgent mReportAgent;
    private IAccountDataUtil mAccountUtil;
    private IFilterSettingsAccess mFilterSettingsAccess;
    private IBookStatisticsLastRunAccess mBookStatisticsLastRunAccess;
    private TimerClient mTimerClient;
    private ParseBookStatReport mParseBookStatReport;
    /**
     * 15 * 60 * 1000 = 900,000 ms before retrying a failed filter or sites update.
     */
    private static final long UPDATE_FALIURE_RETRY_INTERVAL = 15 * 60 * 1000;
    private TimeUtil mTimeUtil;
    private Preferences mPreferences;
    
    @Inject
    public CNCMgr(ReportAgent reportAgent, IAccountDataUtil accountUtil,
	    IFilterSettingsAccess filterSettingsAccess, IBookStatisticsLastRunAccess bookStatisticsLastRunAccess, TimerClient timerClient,
	    ParseBookStatReport parseBookStatReport, TimeUtil timeUtil,@Proxy IWorkflowMgr workflowMgr,Preferences prefs){
    	
	mWorkflowMgr = workflowMgr;
	mReportAgent = reportAgent;
	mAccountUtil = accountUtil;
	mFilterSettingsAccess = filterSettingsAccess;
	mBookStatisticsLastRunAccess = bookStatisticsLastRunAccess;
	mTimerClient = timerClient;
	mParseBookStatReport = parseBookStatReport;
	mTimeUtil = timeUtil;
	mPreferences = prefs;


    }


    @Override
    public void timer(long timestampMillis) {
	   // Timer runs never force the stats report.
	   LogMF.debug(LOG, "timer {0}", timestampMillis);
	   runCNC(false);
	
    }
    private void runCNC(boolean shouldForceStatReport) {
    	LOG.info("Running BOOK CNC manger");
    	// Both checks read the clock before any work, so sending stats cannot change the filter
    	// decision.
    	boolean shouldUpdateFilter = shouldUpdateFilter();
    	boolean shouldUpdateStatistics = shouldUpdateStatistics();
    	
    	// Stats may be forced by the caller; the filter and sites updates follow only their own
    	// 12-hour check.
    	if(shouldForceStatReport || shouldUpdateStatistics){
    	    LOG.info("Reporting Stats");
		    sendBookStatsToParse();
		    // The last-run time is recorded even if reporting failed, since sendBookStatsToParse
		    // returns no result.
		    setStatisticsLastRun();
    	}
    	if(shouldUpdateFilter){
		    boolean succesfulUpdate = updateFilterFromRemote();
		    if(!succesfulUpdate){
	    		LOG.warn("Failed updating filter, rescedule in 15 minuts");
	    		// The filter and sites failures each schedule a retry, so subscribeToAlarm is
	    		// called twice when both fail.
	    		mTimerClient.subscribeToAlarm(UPDATE_FALIURE_RETRY_INTERVAL, BookAlarmType.CNCManager);
		    	
		    }
		    // The sites update runs even when the filter update failed.
		    if(!updateInterestingSitesConfiguration()){
		    	LOG.warn("Failed updating sites, rescedule in 15 minuts");
	    		mTimerClient.subscribeToAlarm(UPDATE_FALIURE_RETRY_INTERVAL, BookAlarmType.CNCManager);
		    	
		    }
    	}		
    }
    private void setStatisticsLastRun() {
	mBookStatisticsLastRunAccess.setLastBookStatTime(mTimeUtil.getCurrentTimeInMillis());
    }
    private boolean shouldUpdateStatistics() {
    	// When this preference is set, every run reports regardless of the interval.
    	if(mPreferences.isRunBookCapabilityInProximity()){
    		return true;
    	}
	long timeSinceLastStatsReport = mTimeUtil.getCurrentTimeInMillis() - mBookStatisticsLastRunAccess.getLastBookStatsTime();
    	// A negative difference means the stored time is ahead of the clock. It is treated as due
    	// so reports do not stall. Example: last run 1,000, now 500 gives -500, which triggers a
    	// report.
    	return timeSinceLastStatsReport > TIME_LIMIT_BETWEEN_STAT_REPORTS || timeSinceLastStatsReport < 0 /*Handle clock offsets badly */;
    }


    private boolean shouldUpdateFilter() {
	 long timeSinceLastUpdate = mTimeUtil.getCurrentTimeInMillis() - mFilterSettingsAccess.getLatestUpdateTimestamp();
    	// A negative difference, where the stored time is ahead of the clock, also counts as due.
    	return timeSinceLastUpdate > TIME_LIMIT_BETWEEN_CONFIGURATION_REPORTS || timeSinceLastUpdate < 0 /*Handle clock offsets badly */;

	
    }

    
    private void sendBookStatsToParse(){
    	mParseBookStatReport.updateAndSendToParse(mAccountUtil.getMailWiseId());


    }
	private boolean updateFilterFromRemote() {

		LogMF.info(LOG, "About to update the filter", null);
		String updatedFilter = mReportAgent.getFilterConfigString(mAccountUtil.getMailWiseId());
		// Null and empty both count as failure, and the stored filter is left unchanged.
		if (Strings.isNullOrEmpty(updatedFilter)) {
			// It is possible we got an error during the download or the
			// filter really is empty.
			LogMF.warn(LOG, "Failed to update the filter. Received no result", null);
			return false;
		}
		LogMF.info(LOG, "Filter is updated", null);
		mFilterSettingsAccess.setFilteringConfiguration(updatedFilter);
		return true;
	}
	
	private boolean updateInterestingSitesConfiguration() {

		LogMF.info(LOG, "About to update the interesting sites", null);
		Set<String> sites = mReportAgent.getInterestingSenders();
		// Only null is a failure; an empty set is accepted and stored.
		if (sites == null) {
			// No sites were received, e.g. because of an error during the download.
			LogMF.warn(LOG, "Failed to update the Sites. Received no result", null);
			return false;
		}
		mFilterSettingsAccess.setInterestingSenders(sites);
		LogMF.info(LOG, "Sites are updated", null);
		return true;
	}


	@Override
	public void startUpdateConfigurationAndSendStats(WorkflowContextData workFlowContextData) {
		// Runs synchronously, then notifies the workflow manager even if an update failed.
		runCNC(workFlowContextData.isForceStatReport());
		mWorkflowMgr.finishedUpdateConfigurationAndSendStats(workFlowContextData);
	}
}
