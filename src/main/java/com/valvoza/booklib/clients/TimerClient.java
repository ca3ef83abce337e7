package com.valvoza.booklib.clients;

import com.valvoza.booklib.infra.init.Proxy;
import com.valvoza.booklib.managers.ICNCMgr;
import com.valvoza.booklib.managers.IReportsMgr;
import com.valvoza.booklib.managers.IService;
import com.valvoza.booklib.managers.IWorkflowMgr;
import com.valvoza.booklib.pubsub.BookAlarmType;
import com.valvoza.booklib.pubsub.IBookAlarmManager;
import com.valvoza.booklib.utils.TimeUtil;

import javax.inject.Inject;

/**
 * Entry point on to the manager - via query or alarm
 */
public class TimerClient {
	
	private ICNCMgr mCncManager;
	private IBookAlarmManager mAlarmManager;
	private TimeUtil mTimeUtil;
	private IWorkflowMgr mWorkflowMgr;
	private IReportsMgr mReportMgr;
	
	@Inject 
	public TimerClient(IBookAlarmManager alarmManager,
			TimeUtil timeUtil,
			@Proxy IWorkflowMgr workflowMgr,
			@Proxy IReportsMgr reportsMgr,
			@Proxy ICNCMgr cncManager){
		mAlarmManager = alarmManager;
		mTimeUtil  = timeUtil;
		mWorkflowMgr = workflowMgr;
		mReportMgr = reportsMgr;
		mCncManager = cncManager;		
	}

	/**
	 * This delegates to setAlarm. intervalMillis is in ms, for example 5000 from the charger or
	 * Wi-Fi path.
	 */
	public void subscribeToAlarm(long intervalMillis, BookAlarmType alarmType){
		mAlarmManager.setAlarm(intervalMillis, alarmType);
	}

    /**
     * This delegates to setIntervalAlarm. BookManager passes 86,400,000 ms here.
     */
    public void subscribeToIntervalAlarm(long intervalMillis, BookAlarmType alarmType){
        mAlarmManager.setIntervalAlarm(intervalMillis, alarmType);
    }
    
    /**
     * The service gets the current time from TimeUtil, not the time the alarm was scheduled for.
     */
    public void timer(BookAlarmType alarmType){
    	IService service = getServiceByAlarmType(alarmType);
        service.timer(mTimeUtil.getCurrentTimeInMillis());
    }
    
    /**
     * Any alarm type without a case throws IllegalStateException. A null alarmType fails at the
     * switch with NullPointerException.
     */
    private IService getServiceByAlarmType(BookAlarmType alarmType){
    	switch(alarmType ){
    	case WorkFlowManager : return mWorkflowMgr; 
    	case ReportManager : return mReportMgr;
    	case CNCManager : return mCncManager;
    	}	
    	throw new IllegalStateException("getServiceByAlarmType() - unknwon alarm type " + alarmType);

    }

	
}
