package com.valvoza.engine;

import com.valvoza.engine.common.ActionPriority;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * A class that handles time-outs for digestion according to the priority of the requests sent to the engine. For a given
 * priority, a timeout for the digestion of its mail.
 */
public class PriorityDigestionTimeouts {
	private static Logger LOG = Logger.getLogger(PriorityDigestionTimeouts.class);
	/**
	 * Used for any priority outside 1 to 4.
	 */
	public static long DEFAULT_DIGESTION_TIMEOUT = 60 * 1000; // 1 minute

	private static final PriorityDigestionTimeouts s_instance = new PriorityDigestionTimeouts();

	private HashMap<Integer, Long> m_priorities2Timeouts = new HashMap<Integer, Long>();

	private PriorityDigestionTimeouts()
	{
		// Here we define the timeouts for the different priorities

		m_priorities2Timeouts.put(ActionPriority.PRIORITY_BELOW_NORMAL, 5 * 1000l); // 5 seconds
		// Timeouts do not rise with priority: 2 gets the shortest, 5 seconds, and 4 gets the
		// longest, 60 seconds.
		m_priorities2Timeouts.put(ActionPriority.PRIORITY_ABOVE_NORMAL, 10 * 1000l); // 10 seconds
		m_priorities2Timeouts.put(ActionPriority.PRIORITY_LOWEST, 30 * 1000l); // 30 seconds
		m_priorities2Timeouts.put(ActionPriority.PRIORITY_HIGHEST, 60 * 1000l); // 1 minute
	}

	/**
	 * Return the single instance.
	 * @return the single instance
	 */
	public static PriorityDigestionTimeouts getInstance()
	{
		return s_instance;
	}

	/**
	 * Given a priority, returns the digestion timeout
	 * @param priority
	 * @return The timeout (in millis) to wait for digestion before engine stopping. Will return DEFAULT_DIGESTION_TIMEOUT
	 * for unknown priorities, and prints a warning to the log.
	 */
	public long getDigestionTimeout(int priority)
	{
		// Example: priority 0 or 5 returns 60000 and logs a warning on every call.
		if (!m_priorities2Timeouts.containsKey(priority)) {
			LOG.warn(String.format("Got request for digestion timeout for unknown priority %d. Will use the default timeout %d (millis)",
					priority, DEFAULT_DIGESTION_TIMEOUT));
			return DEFAULT_DIGESTION_TIMEOUT;
		}

		return m_priorities2Timeouts.get(priority);
	}
}
