package com.valvoza.engine.observers;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.valvoza.emailcommon.provider.HighPriorityEmail;
import com.valvoza.engine.EngineDigestTaskAdder;
import com.valvoza.engine.common.ActionPriority;
import com.valvoza.engine.common.DigestEmailCallback;

import org.apache.log4j.Logger;

/**
 * On a change to the high-priority email record, queues a digest task for that email.
 */
public class NewHighPriorityEmailObserver extends ContentObserver {
    // The context that we were created from
    private final Context mContext;

    private static Logger LOG = Logger.getLogger(NewHighPriorityEmailObserver.class);

    /**
     * Creates a content observer.
     * 
     * @param p_handler
     *            The handler to run {@link #onChange} on, or null if none.
     */
    public NewHighPriorityEmailObserver(Handler p_handler, Context p_context) {
        super(p_handler);
        mContext = p_context;
        if (LOG.isDebugEnabled()) {
            LOG.debug("new high priority email observer created !!");
        }
    }

    /**
     * This method is called when a content change occurs. Subclasses should override this method to
     * handle content changes.
     * 
     * @param p_selfChange
     *            True if this is a self-change notification.
     */
    @Override
    public void onChange(boolean p_selfChange) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("onChange() check if there are changes  in accounts .");
        }

        final HighPriorityEmail highPriorityEmail = HighPriorityEmail.restoreHighPriorityEmail(mContext);

        if (highPriorityEmail == null) {
            LOG.warn("onChange(); NULL response for highPriorityEmail ");
            return;
        }

        // The task is queued only for a valid record.
        if (highPriorityEmail.isValid()) {
            LOG.info("onChange();highPriorityEmail is valid for email id:"
                            + highPriorityEmail.mEmailId);
        } else {
            return;
        }

        // Taken just before queuing and handed to the callback, marking when the task was added.
        long timeToAddAsyncTask = System.currentTimeMillis();

        // The task and callback receive the application context rather than the observer's own
        // context.
        Context appContext = mContext.getApplicationContext();
        long accountId = Long.valueOf(highPriorityEmail.mAccountKey);
        long emailId =  Long.valueOf(highPriorityEmail.mEmailId);
            EngineDigestTaskAdder.getInstance().syncAddDigestTask(
                    appContext,
                            emailId,
                            ActionPriority.PRIORITY_HIGHEST,
                    highPriorityEmail.mTimeStamp, new DigestEmailCallback(timeToAddAsyncTask,
                            appContext, accountId, emailId));
        
    }
}
