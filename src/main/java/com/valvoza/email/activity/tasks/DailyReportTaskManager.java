/*
 * Singleton that refuses to start a new DailyReportTask while its flag shows one running. The flag
 * is set before the task starts, and the task's completion callback clears it on success or
 * cancellation.
 */
package com.valvoza.email.activity.tasks;

import com.valvoza.emailcommon.report.context.BaseActivity;

import org.apache.log4j.Logger;

public class DailyReportTaskManager {
    
    
    
    /**
     * Created once when the class loads; getInstance always returns this object.
     */
    private static final DailyReportTaskManager sInstance = new DailyReportTaskManager();
    /**
     * True from the moment a task is started until its completion callback runs.
     */
    private boolean mIsReportStarted;
    private static Logger LOG = Logger.getLogger(DailyReportTaskManager.class);
    
    
    public static DailyReportTaskManager getInstance() {
        return sInstance;
    }


    public void sendDailyReportIfNeeded(BaseActivity context) {
        if (mIsReportStarted) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("The DailyReport will not be started because there is already running task");
            }
            return;
        }
        
        mIsReportStarted = true;
        
        // Passes a null tracker; the callback below is the only completion signal.
        final DailyReportTask dr = new DailyReportTask(null, context, new DailyReportTask.IDailyReportTaskCallback() {
            
            @Override
            public void onCompleted() {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("DailyReport task was completed");
                }
                // Clearing the flag lets the next sendDailyReportIfNeeded call start a new report.
                mIsReportStarted = false;
                
            }
        });
        dr.executeParallel();
        
    }
}
