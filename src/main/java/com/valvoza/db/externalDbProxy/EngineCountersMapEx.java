package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.interfaces.statistics.IEngineCountersMapEx;

import java.util.Map;
import java.util.Set;

/**
 * Proxy/wrapper implementation of the external map of counters to their values.
 * Used in the statistics/performance mechanism. Using this interface, e.g., consumers
 * can extract the current values of the statistics counters from the engine.
 *
 */
public class EngineCountersMapEx implements IEngineCountersMapEx
{
    private final String[] emptyCounterNames = new String[0];

    /**
     * Holds the caller's map itself, not a copy, so later changes to that map show through this
     * view.
     */
    Map<String, Long> counterMap;

    public EngineCountersMapEx(Map<String, Long> counterMap)
    {
        this.counterMap = counterMap;
    }

    @Override
    public String[] getCountersList()
    {
        Set<String> keySet = counterMap.keySet();
        // Names come out in the key set's iteration order, which is set by the backing map.
        return (String[]) keySet.toArray(emptyCounterNames);
    }

    @Override
    public Long getCounterValue(String counterName)
    {
        // An unknown name gives null. A name mapped to null also gives null, so callers cannot
        // tell the two apart.
        if (!counterMap.containsKey(counterName))
        {
            return null;
        }

        return counterMap.get(counterName);
    }

}
