package com.valvoza.commons.utils.statistics;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Meant as a quick and dirty counter which takes and counts different things we want to measure.
 *
 * Should only be used for logging - doesn't do any thread safe handling of the counters.
 */
public class StateCounterUtil implements IStatisticsUtil {

    private static final Logger log = Logger.getLogger(StateCounterUtil.class);
    private static final Logger performanceLog = Logger.getLogger("performance." + log.getName());

    /**
     * Keys are created on first use and printed in HashMap order.
     */
    private final Map<String, StatisticsCounter> counters = new HashMap<String, StatisticsCounter>();

    /** Do not allow instantiation, this should be used via the {@link StatisticsCollector} */
    StateCounterUtil() {
        reset();
    }

    /**
     * Reset does nothing, so values accumulate for the util's whole life.
     */
    @Override
    public void reset() {
    }

    @Override
    public long stop() {
        return 0;
    }

    @Override
    public boolean shouldPrintInSummary() {
        return false;
    }

    @Override
    public String getSummaryString(String name) {
        final StringBuilder sb = new StringBuilder();
        // Entries are appended with no separator between them.
        for (String key : counters.keySet()) {
            sb.append(key);
            sb.append(": ");
            sb.append(counters.get(key).getTotalValue());
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Negative values are allowed and used to undo earlier counts. Adding zero still creates the
     * key, so the key appears in the results.
     */
    public void addToValue(String key, long value) {
        if (!counters.containsKey(key)) {
            counters.put(key, new StatisticsCounter());
        }
        counters.get(key).add(value);
    }

    @Override
    public void start() {
    }

    @Override
    public Map<String, StatisticsCounter> getTotalResult() {
        return counters;
    }

    @Override
    public Long getOrderIndicator() {
        return null;
    }
}
