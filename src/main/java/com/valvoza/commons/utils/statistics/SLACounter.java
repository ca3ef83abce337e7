package com.valvoza.commons.utils.statistics;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A counter for measuring performance by letting the user define limits for "Good", "Poor" and "Unacceptable" values.
 * The counter maintains a counter for the amount of elements added in each of these ranges:
 * Excellent - below "Good"
 * Good - above or equal "Good" and below "Poor"
 * Poor - above or equal "Poor" and below "Unacceptable"
 * Unacceptable - above or equal "Unacceptable"
 * 
 * This counter should mostly be used when measuring performance (like jobs times, for example).
 */
public class SLACounter implements IStatisticsUtil {

    private static final Logger log = Logger.getLogger(StateCounterUtil.class);
    private static final Logger performanceLog = Logger.getLogger("performance." + log.getName());

    /**
     * The five buckets are created in the constructor, and addValueByLimits relies on all of them
     * existing.
     */
    Map<String, StatisticsCounter> counters = new HashMap<String, StatisticsCounter>();

    SLACounter() {
        counters.put("Total", new StatisticsCounter());
        counters.put("Excellent", new StatisticsCounter());
        counters.put("Good", new StatisticsCounter());
        counters.put("Poor", new StatisticsCounter());
        counters.put("Unacceptable", new StatisticsCounter());

        reset();
    }

    /**
     * Reset, start and stop have no effect, so the buckets accumulate for the counter's whole
     * life.
     */
    @Override
    public void reset() {
        // Do nothing
    }

    @Override
    public long stop() {
        // Do nothing
        return 0;
    }

    @Override
    public boolean shouldPrintInSummary() {
        return false;
    }

    @Override
    public String getSummaryString(String name) {
        String totalLine = "Total: " + counters.get("Total") + "\n";
        String excellentLine = "Excellent: " + counters.get("Excellent") + "\n";
        String goodLine = "Good: " + counters.get("Good") + "\n";
        String poorLine = "Poor: " + counters.get("Poor") + "\n";
        String unacceptableLine = "Unacceptable: " + counters.get("Unacceptable") + "\n";

        return totalLine + excellentLine + goodLine + poorLine + unacceptableLine + "\n";
    }

    /**
     * Limits are expected in ascending order. Each call adds 1 to "Total" and 1 to one bucket, so
     * bucket totals are counts, not sums of values. With 300, 1000, 3000: 299 is Excellent, 300 is
     * Good, 1000 is Poor, 3000 is Unacceptable.
     */
    public void addValueByLimits(long value, long slaGoodLimit, long slaPoorLimit, long slaUnacceptableLimit) {
        counters.get("Total").add(1);
        if (value < slaGoodLimit) {
            counters.get("Excellent").add(1);
        } else if (value < slaPoorLimit) {
            counters.get("Good").add(1);
        } else if (value < slaUnacceptableLimit) {
            counters.get("Poor").add(1);
        } else {
            counters.get("Unacceptable").add(1);
        }
    }

    @Override
    public void start() {
        // Do nothing
    }

    @Override
    public Map<String, StatisticsCounter> getTotalResult() {
        return counters;
    }

    @Override
    public Long getOrderIndicator() {
        // A null indicator is acceptable only because this util never enters the summary's sorted
        // map.
        return null;
    }

}
