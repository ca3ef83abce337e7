package com.valvoza.commons.utils.statistics;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A utility class for measuring performance of the program during runtime.
 * 
 * Informs if stopped properly and that there wasn't an ignored invocation of start.
 * 
 * Reset restarts the count and total time reported since the reset, but does not clear the values kept by the underlying counter.
 */
public class PerformanceUtil implements IStatisticsUtil {

    /**
     * Two hours in milliseconds (2 * 60 * 60 * 1000 = 7,200,000). Longer measurements are counted
     * as invalid and are kept out of the totals.
     */
    private static final long MAX_VALID_TIME = 2 * 60 * 60 * 1000;

    private static final Logger log = Logger.getLogger(PerformanceUtil.class);
    private static final Logger performanceLog = Logger.getLogger("performance." + log.getName());

    private long startTime;
    private long stopTime;
    /**
     * The counter's total value at the reset time.
     */
    private long resetTime;
    /**
     * The last count (should be the same as counter.getCount() at the reset time).
     */
    private long countBase;
    private boolean valid;
    private final StatisticsCounter counter = new StatisticsCounter();

    /** Do not allow instantiation, this should be used via the {@link StatisticsCollector} */
    PerformanceUtil() {
        counter.setMaxValidValue(MAX_VALID_TIME);
        reset();
    }

    /**
     * Counts only the stops since the last reset. For example, a counter count of 10 with a base
     * of 7 gives 3.
     */
    private long getCount() {
        return counter.getCount() - countBase;
    }

    /**
     * Not stopped properly means it is still running (stopTime -1), or it was started twice
     * without a stop in between.
     */
    private boolean isStoppedProperly() {
        if (stopTime == -1) {
            return false;
        }

        return valid;
    }

    @Override
    public void reset() {
        valid = true;
        // Takes a snapshot instead of clearing the counter, so total results still cover the
        // util's whole life.
        resetTime = counter.getTotalValue();
        countBase = counter.getCount();
    }

    /**
     * Stops counting.
     * 
     * If stop is invoked twice without start in-between invoking stop does nothing (only returning the last measured time).
     * 
     * @return the time difference between the previous start and the stop.
     */
    @Override
    public long stop() {
        // A stopTime of -1 marks a running measurement. Any other value means it is already
        // stopped, so nothing is added twice.
        if (stopTime != -1) {
            return stopTime - startTime;
        }

        stopTime = currentTime();
        // An elapsed time over MAX_VALID_TIME only raises the counter's invalid count.
        counter.add(stopTime - startTime);

        return stopTime - startTime;
    }

    /**
     * While running, this returns the time elapsed so far without stopping.
     */
    public long getCurrentIterationTime() {
        if (stopTime == -1) {
            return currentTime() - startTime;
        }
        return stopTime - startTime;
    }

    public long getTotalTimeSinceReset() {
        return counter.getTotalValue() - resetTime;
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public boolean shouldPrintInSummary() {
        return true;
    }

    @Override
    public String getSummaryString(String name) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Total time: ");
        sb.append(getTotalTimeSinceReset());
        sb.append("\t Count: ");
        sb.append(getCount());
        sb.append("\t Performance util name :");
        sb.append(name);

        if (!isStoppedProperly()) {
            sb.append("\t ERROR: Wasn't stopped properly.");
        }

        sb.append('\n');
        return sb.toString();
    }

    /**
     * Starts counting.
     * 
     * If start is invoked twice without stop in-between, this util is marked as invalid.
     */
    @Override
    public void start() {
        // A new instance has stopTime 0, not -1, so the first start never marks it invalid.
        if (stopTime == -1) {
            valid = false;
        }

        startTime = currentTime();
        stopTime = -1;
    }

    @Override
    public Map<String, StatisticsCounter> getTotalResult() {
        final Map<String, StatisticsCounter> resultsMap = new HashMap<String, StatisticsCounter>();
        resultsMap.put("Time counter", counter);
        return resultsMap;
    }

    @Override
    public Long getOrderIndicator() {
        // The summary is sorted on this value, so the largest total time since reset is printed
        // first.
        return getTotalTimeSinceReset();
    }
}
