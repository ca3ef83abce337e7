package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.interfaces.statistics.IEngineCountersMapEx;
import com.valvoza.commons.interfaces.statistics.IEngineStatisticsEx;

import java.util.Map;
import java.util.Set;

/**
 * Proxy/wrapper implementation of the external map of statistics to counters and their values.
 * Used in the statistics/performance mechanism. Using this interface, e.g., consumers
 * can extract the current values of the statistics counters from the engine.
 *
 */
public class EngineStatisticsEx implements IEngineStatisticsEx
{
    private final String[] emptyStatisticNames = new String[0];

    /**
     * Maps each statistic name to its counter map. The outer map is held directly, not copied.
     */
    Map<String, Map<String, Long>> statistics;

    public EngineStatisticsEx(Map<String, Map<String, Long>> statistics)
    {
        this.statistics = statistics;
    }

    @Override
    public String[] getStatisticsList()
    {
        Set<String> keySet = statistics.keySet();
        return (String[]) keySet.toArray(emptyStatisticNames);
    }

    @Override
    public IEngineCountersMapEx getCountersOfAStatistic(String statisticName)
    {
        // An unknown statistic name gives null rather than an empty counter map.
        if (!statistics.containsKey(statisticName))
        {
            return null;
        }

        // A new wrapper over the live inner map is built on each call, so the counter values it
        // reports are not a snapshot.
        return new EngineCountersMapEx(statistics.get(statisticName));
    }

}
