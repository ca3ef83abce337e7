package com.valvoza.commons.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A wrapper class that turns two lists mapping string to integers
 * to a map with strings as keys and integers as values. 
 * 
 * The lists hold the input as strings, and the map has Integers.
 */
public class MapStringToIntegerWrapper {
    private static final Logger logger = Logger.getLogger(MapStringToIntegerWrapper.class);
    
    List<String> strings;
    List<String> integers;

    /**
     * Pairs entries by position. Both lists must be set, and integers must be at least as long as
     * strings, with each entry a decimal int or parseInt throws. A repeated key keeps its last
     * value.
     */
    public Map<String, Integer> getMap() {
        Map<String, Integer> newMap = new HashMap<String, Integer>(strings.size());
        for (int i = 0; i < strings.size(); i++) {
            newMap.put(strings.get(i), Integer.parseInt(integers.get(i)));
        }
        return newMap;
    }

    public void setStringsList(List<String> stringsList) {
        this.strings = stringsList;
    }

    public void setIntegersList(List<String> integersList) {
        this.integers = integersList;
    }
}
