package com.valvoza.engine.service.strategies;

import org.apache.log4j.Logger;

/**
 * A class which lets us count a slow or fast, everlasting or quickly expiring process,
 * based on whichever limit (count or time) is reached first.
 *
 */
public class TimeOrNumberCountdown {
	
	private static Logger LOG = Logger.getLogger(TimeOrNumberCountdown.class);
	
	/**
	 * -1 means "deadline not set yet"; the first hasExpired() call fixes it, not the constructor.
	 */
	private long m_timeoutAbsoluteTimeMillis = -1L;
	
	private final int m_maxCount;
	private final long m_timeoutIntervalMillis;
	
	/**
	 * The index (how many times hasExpired() was called)
	 */
	private int m_count;

    public TimeOrNumberCountdown(int maxCount, long timeoutIntervalMillis) {
    	m_maxCount = maxCount;
    	m_timeoutIntervalMillis = timeoutIntervalMillis;
    	m_count = 0;
    }
    
    /**
     * This does a lazy init for the first time we call this.
     */
	public boolean hasExpired(){
		initIfNeeded();
		// The count is incremented before the check, so with maxCount 20 the 20th call is the
		// first to return true, and every later call also returns true. A maxCount of 0 or 1
		// expires on the first call.
		m_count++;
				
		if (m_count >= m_maxCount){
			if (LOG.isTraceEnabled()){
				LOG.trace(String.format("Counter expired because max-count (%d) was reached", m_maxCount));
			}
			return true;
		}
		
		// An interval of -1 turns off the time limit, leaving only the count.
		if (m_timeoutIntervalMillis == -1)
			return false;
		
		long currentTimestamp = System.currentTimeMillis();
		// With a 5000 ms interval and a first call at time t, calls after t+5000 report expired.
		if (currentTimestamp > m_timeoutAbsoluteTimeMillis){
			if (LOG.isTraceEnabled()){
				LOG.trace(String.format("Counter expired because of timeout (of %d millis) was reached", m_timeoutIntervalMillis));
			}
			return true;
		}
		return false;
	}

	private void initIfNeeded() {
		if (m_timeoutAbsoluteTimeMillis != -1)
			return;
		long currentTimestamp = System.currentTimeMillis();
		m_timeoutAbsoluteTimeMillis = m_timeoutIntervalMillis + currentTimestamp;
	}
	
}
