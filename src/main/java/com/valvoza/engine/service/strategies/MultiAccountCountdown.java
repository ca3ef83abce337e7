package com.valvoza.engine.service.strategies;

import java.util.HashMap;

/**
 * Keeps one TimeOrNumberCountdown per account id. Each one is created lazily on the account's
 * first query, all with the same limits.
 */
public class MultiAccountCountdown { 
		
		private HashMap<Long, TimeOrNumberCountdown> m_accountIds2countdown = new HashMap<Long, TimeOrNumberCountdown>();
		private final int m_maxCount;
		private final long m_timeoutIntervalMillis;

	    public MultiAccountCountdown(int maxCount, long timeoutIntervalMillis) {
	    	m_maxCount = maxCount;
	    	m_timeoutIntervalMillis = timeoutIntervalMillis;
	    }
	    
		/**
		 * Creates the account's countdown on its first query. Each call counts as one tick of that
		 * countdown.
		 */
		public boolean hasCountdownForAccountExpired(long accountId) {
			TimeOrNumberCountdown countdown = getCountdownForAccount(accountId);
			return countdown.hasExpired();
		}
		
		/**
		 * This does not create a countdown. It is true only if the account was queried since the
		 * last reset().
		 */
		public boolean accountEncountered(long accountId){
			return m_accountIds2countdown.containsKey(accountId);
		}
		
		/**
		 * Returns the TimeOrNumberCountDown object for that account, and initializes it, 
		 * if no such countdown object exists yet.
		 */
		private TimeOrNumberCountdown getCountdownForAccount(long accountId){
			if (m_accountIds2countdown.containsKey(accountId))
				return m_accountIds2countdown.get(accountId);
			TimeOrNumberCountdown countdown = new TimeOrNumberCountdown(m_maxCount, m_timeoutIntervalMillis);
			m_accountIds2countdown.put(accountId, countdown);
			return countdown;
		}
		
		/**
		 * Current accounts counters "forget" their countdown so far: if we hadn't used them - their countdown period will 
		 * restart.
		 */
		public void reset(){
			// Dropping every countdown means the next query for any account starts again from
			// count 0 with a new deadline.
			m_accountIds2countdown.clear();
		}
}
