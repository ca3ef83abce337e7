package com.valvoza.commons.utils.statistics;

import java.util.Map;

public interface IStatisticsUtil {

    /**
     * Resets the statistics
     */
    void reset();

    /**
     * Stops counting
     */
    long stop();

    /**
     * Called on every lookup of an existing util through StatisticsCollector, so it must tolerate
     * repeated calls.
     */
    void start();

    Map<String, StatisticsCounter> getTotalResult();

    /**
     * @return a line or more to print describing this statistics util's current values (called by summary printing)
     */
    String getSummaryString(String name);

    /**
     * When false, StatisticsCollector leaves this util out of the summary print.
     */
    boolean shouldPrintInSummary();

    /**
     * @return if implemented, this may return a Long that is used to order the statistics when printing the summary.
     */
    Long getOrderIndicator();

}
