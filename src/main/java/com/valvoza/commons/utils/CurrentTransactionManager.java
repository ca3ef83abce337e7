/*
 * Lets long-running work ask an InternalCurrentTransactionManager whether it is marked for
 * stopping and, if so, end the current thread. setImplementor must be called before shouldStop or
 * stopIfNeeded, since both read the implementor directly.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.exceptions.DigestionGracefulStopThrowable;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import org.apache.log4j.Logger;

public class CurrentTransactionManager {
	
	private static final Logger logger = Logger.getLogger(CurrentTransactionManager.class);
	
	InternalCurrentTransactionManager implementor;

	// Records stop statistics and stops the current thread if it is marked for stopping
	public void stopIfNeeded() {
		if (shouldStop()) {
			logger.info("stopIfNeeded() is called when we're marked for stopping. Will stop immediately.");
			PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Stop time counter");
			StatisticsCollector.getStateCounterUtilByName("Stop statistics").addToValue("Normal stop", 1L);
			// Files the current iteration time under limits of 100, 1000 and 10000 before the
			// timer is stopped.
			StatisticsCollector.getSLACounterUtilByName("Stop time SLA statistics").addValueByLimits(perfUtil.getCurrentIterationTime(),100L,1000L,10000L);
			perfUtil.stop();
			// ThreadDeath is an Error, so catch blocks for Exception let it pass; the cause marks
			// it as a graceful stop for whoever catches it higher up.
			ThreadDeath throwable = new ThreadDeath();
			throwable.initCause(new DigestionGracefulStopThrowable());
			throw throwable;
		}
	}

	public void setImplementor(InternalCurrentTransactionManager implementor) {
		this.implementor = implementor;
	}

	public boolean shouldStop() {
		return implementor.isStopping();
	}
	

}
