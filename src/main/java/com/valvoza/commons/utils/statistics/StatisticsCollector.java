/*
 * Holds one static map from name to statistics util and creates the util on the first lookup of a
 * name. Callers fetch performance, state or SLA utils by name from anywhere, so repeated code
 * paths share one tally. resetAll, stopAll and clearAll act on every registered util. The print
 * methods format a summary since the last reset and the lifetime totals into the performance debug
 * log. The map is built lazily and is null until the first lookup or after clearAll.
 */
package com.valvoza.commons.utils.statistics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * A public util class for getting, resetting and printing performance and state counting "summaries".
 * 
 * This is really useful for when you have performance utils and state counters in different levels of the program and the levels are
 * invoked multiple times.
 * 
 * You may want to reset all counters periodically without affecting total times, and then retrieve each counter's values across the
 * entire program's life.
 * 
 * Notice this is not thread safe
 */
public class StatisticsCollector {
	private static Map<String, IStatisticsUtil> statisticsUtils = null;

	private static final Logger log = Logger.getLogger(StatisticsCollector.class);
	private static final Logger performanceLog = Logger.getLogger("performance." + log.getName());

	private StatisticsCollector() {
		statisticsUtils = null;
	}

	/**
	 * Drops every util, so the next lookup of any name builds a fresh one with zero totals.
	 */
	public static void clearAll() {
		statisticsUtils = null;
	}

	/**
	 * Creates the map here because this is the only path that adds to it.
	 */
	private static IStatisticsUtil createUtil(StatisticsUtilEnum type, String name) {
		if (statisticsUtils == null) {
			statisticsUtils = new HashMap<String, IStatisticsUtil>();
		}

		switch (type) {
		case PERFORMANCE:
			return createPerformanceUtil(name);
		case STATE_COUNTER:
			return createStateCounterUtil(name);
		case SLA_COUNTER:
			return createSLACounter(name);
		default:
			return null;
		}
	}

	private static IStatisticsUtil createSLACounter(String name) {
		final SLACounter slaCounter = new SLACounter();
		statisticsUtils.put(name, slaCounter);
		slaCounter.reset();
		slaCounter.start();

		return slaCounter;
	}

	private static IStatisticsUtil createStateCounterUtil(String name) {
		final StateCounterUtil stateCounterUtil = new StateCounterUtil();
		statisticsUtils.put(name, stateCounterUtil);
		stateCounterUtil.reset();
		stateCounterUtil.start();

		return stateCounterUtil;
	}

	/**
	 * The util is registered before it starts, so later lookups find it. A new PerformanceUtil's
	 * stopTime starts at 0, not -1, so this first start does not mark it invalid.
	 */
	private static IStatisticsUtil createPerformanceUtil(String name) {
		final PerformanceUtil perfUtil = new PerformanceUtil();
		statisticsUtils.put(name, perfUtil);
		perfUtil.reset();
		perfUtil.start();

		return perfUtil;
	}

	/**
	 * The type is used only when creating a util. An existing name is returned as stored, so each
	 * name should be used with one kind only. Every lookup calls start on the util, so a
	 * PerformanceUtil must be stopped before it is fetched again, or it is marked as not stopped
	 * properly.
	 */
	private static IStatisticsUtil getUtil(StatisticsUtilEnum type, String name) {
		if ((statisticsUtils == null) || (!statisticsUtils.containsKey(name))) {
			return createUtil(type, name);
		}

		final IStatisticsUtil statisticsUtil = statisticsUtils.get(name);
		statisticsUtil.start();
		return statisticsUtil;
	}

	public static PerformanceUtil getPerformanceUtilByName(String name) {
		return (PerformanceUtil) getUtil(StatisticsUtilEnum.PERFORMANCE, name);
	}

	public static StateCounterUtil getStateCounterUtilByName(String name) {
		return (StateCounterUtil) getUtil(StatisticsUtilEnum.STATE_COUNTER, name);
	}

	public static SLACounter getSLACounterUtilByName(String name) {
		return (SLACounter) getUtil(StatisticsUtilEnum.SLA_COUNTER, name);
	}

	public static void resetAll() {
		if (statisticsUtils == null) {
			return;
		}

		for (IStatisticsUtil util : statisticsUtils.values()) {
			util.reset();
		}
	}

	public static void printSummaryFromLastReset() {
		if (!performanceLog.isDebugEnabled()) {
			return;  // Only printed when performance debug logging is enabled
		}

		// Sorted by descending order indicator, so the performance utils with the most time since
		// reset come first. Utils that are skipped below may return null here.
		SortedMap<Long, String> stringsToPrint = new TreeMap<Long, String>(Collections.reverseOrder());

		if (statisticsUtils != null) {
			for (String name : statisticsUtils.keySet()) {
				IStatisticsUtil statisticsUtil = statisticsUtils.get(name);

				if (!statisticsUtil.shouldPrintInSummary()) {
					continue;
				}

				Long orderIndicator = statisticsUtil.getOrderIndicator();
				// Among the shown utils only PerformanceUtil opts into the summary. State and SLA
				// counters appear only in the total results.
				stringsToPrint.put(orderIndicator, statisticsUtil.getSummaryString(name));
			}
		}

		final StringBuilder sb = new StringBuilder();
		sb.append("Printing performance summary:\n");
		for (String line : stringsToPrint.values()) {
			sb.append(line);
		}

		performanceLog.debug(sb.toString());
	}

	private static Map<String, Map<String, StatisticsCounter>> collectTotalResultsMap() {
		final Map<String, Map<String, StatisticsCounter>> resultsMap = new HashMap<String, Map<String, StatisticsCounter>>();
		if (statisticsUtils == null) {
			return resultsMap;
		}
		for (String name : statisticsUtils.keySet()) {
			IStatisticsUtil statisticsUtil = statisticsUtils.get(name);
			resultsMap.put(name, statisticsUtil.getTotalResult());
		}

		return resultsMap;
	}

	/**
	 * Flattens each util's counters into longs keyed by counter name plus a suffix. Utils with no
	 * counters are left out.
	 */
	public static Map<String, Map<String, Long>> getTotalResults() {
		final Map<String, Map<String, Long>> resultsMap = new HashMap<String, Map<String, Long>>();
		if (statisticsUtils == null) {
			return resultsMap;
		}
		for (String name : statisticsUtils.keySet()) {
			IStatisticsUtil statisticsUtil = statisticsUtils.get(name);
			Map<String, StatisticsCounter> totalResult = statisticsUtil.getTotalResult();
			if ((totalResult != null) && (!totalResult.isEmpty())) {

				Map<String, Long> resultsAsLong = new HashMap<String, Long>();
				for (String key : totalResult.keySet()) {
					StatisticsCounter counter = totalResult.get(key);
					// A counter whose largest sample is 1, such as an SLA range tally, reports
					// only its count. Other counters also report invalids, total, scaled variance
					// and maximum.
					if (counter.getMaxValue() == 1) {
						resultsAsLong.put(key + " count", counter.getCount());
					} else {
						resultsAsLong.put(key + " count", counter.getCount());
						resultsAsLong.put(key + " invalids count", counter.getInvalidCount());
						resultsAsLong.put(key + " total value", counter.getTotalValue());
						resultsAsLong.put(key + " variance (times 1000)", counter.getVariance());
						resultsAsLong.put(key + " max value", counter.getMaxValue());
					}
				}
				resultsMap.put(name, resultsAsLong);
			}
		}

		return resultsMap;
	}

	public static void printTotalResults() {
		if (!performanceLog.isDebugEnabled()) {
			return;  // Only printed when performance debug logging is enabled
		}

		Map<String, Map<String, StatisticsCounter>> totalResults = collectTotalResultsMap();

		final StringBuilder sb = new StringBuilder();
		sb.append("Printing total statistics results:\n");
		for (String collectorName : totalResults.keySet()) {
			sb.append(collectorName);
			sb.append(" :\n");
			Map<String, StatisticsCounter> resultsOfCollector = totalResults.get(collectorName);
			if ((resultsOfCollector == null) || (resultsOfCollector.isEmpty())) {
				sb.append("\tEmpty collector\n");
			} else {
				for (String specificResult : resultsOfCollector.keySet()) {
					sb.append("\t");
					sb.append(specificResult);
					sb.append(" : ");
					sb.append(resultsOfCollector.get(specificResult).toString());
					sb.append("\n");
				}
			}
		}

		// Unlike the summary, this reports the counters' lifetime values, which reset does not
		// clear.
		performanceLog.debug(sb.toString());
	}

	/**
	 * Stops any currently running performance tracking util. This is meant so that the longest performance utils will already be stopped
	 * before printing the total time.
	 */
	public static void stopAll() {
		if (statisticsUtils == null) {
			return;
		}
		for (String name : statisticsUtils.keySet()) {
			IStatisticsUtil statisticsUtil = statisticsUtils.get(name);
			// A second stop on a PerformanceUtil only returns the last time. State and SLA
			// counters ignore stop.
			statisticsUtil.stop();
		}
	}
}
