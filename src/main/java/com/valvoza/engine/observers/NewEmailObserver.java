package com.valvoza.engine.observers;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.valvoza.engine.service.SearchNewEmailsForFeedEngineService;

import org.apache.log4j.Logger;

public class NewEmailObserver extends ContentObserver {


    private static final int MINUTE = 1000 * 60;
    // The context that we were created from
    private final Context mContext;
    private static Logger LOG = Logger.getLogger(NewEmailObserver.class);
    /**
     * Static, so all instances share one last-change time, and creating a new observer resets it.
     */
    private static long m_lastChangeTime = 0;

    /**
     * Creates a content observer.
     *
     * @param p_handler The handler to run {@link #onChange} on, or null if none.
     */
    public NewEmailObserver(Handler p_handler, Context p_context) {
        super(p_handler);
        mContext = p_context;
        // Creation counts as a change, so hasChangesInLastMinute is true for the first minute.
        m_lastChangeTime = System.currentTimeMillis();
    }


    /**
     * This method is called when a content change occurs. Subclasses should override this method to
     * handle content changes.
     *
     * @param p_selfChange True if this is a self-change notification.
     */
    @Override
    public synchronized void onChange(boolean p_selfChange) {
        m_lastChangeTime = System.currentTimeMillis();
        
        if (LOG.isTraceEnabled()) {
            LOG.trace("onChange() change in messages table time=" + m_lastChangeTime);
        }
       
            SearchNewEmailsForFeedEngineService.triggerBackgroudDigestionIfNeeded(mContext);
    }

    public boolean hasChangesInLastMinute() {
        long curTime = System.currentTimeMillis();
        // The window is exclusive: a change at t=0 ms reads true through 59,999 ms and false from
        // 60,000 ms.
        return curTime < m_lastChangeTime + MINUTE;
    }
}
