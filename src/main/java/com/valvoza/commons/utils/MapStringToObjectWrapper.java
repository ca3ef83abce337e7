package com.valvoza.commons.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A wrapper class that turns two lists mapping string to objects
 * to a map with strings as keys and objects as values. 
 * 
 * If the lists are missing or of different sizes, an empty map is returned.
 */
public class MapStringToObjectWrapper {
    private static final Logger logger = Logger.getLogger(MapStringToObjectWrapper.class);
    /**
     * Returned for every invalid input and shared by all instances, so callers must not modify it.
     */
    private static final Map<String, Object> emptyMap = new HashMap<String, Object>();
    List<String> strings;
    List<Object> objects;

    public MapStringToObjectWrapper() {
    }

    public MapStringToObjectWrapper(List<String> stringsList, List<Object> objectssList) {
        this.strings = stringsList;
        this.objects = objectssList;
    }

    /**
     * Builds a new map on each valid call, pairing entries by position. A repeated key keeps its
     * last value.
     */
    public Map<String, Object> getMap() {
        if (strings == null) {
            logger.error("null stringsList, check member initialization");
            return emptyMap;
        }
        if (objects == null) {
            logger.error("null objectsList, check member initialization");
            return emptyMap;
        }
        // Sizes must match exactly; any mismatch returns the shared empty map.
        if (objects.size() != strings.size()) {
            logger.error("null stringsList and objectsList are of differant sizes, check member initialization");
            return emptyMap;
        }
        Map<String, Object> newMap = new HashMap<String, Object>(strings.size());
        for (int i = 0; i < strings.size(); i++) {
            newMap.put(strings.get(i), objects.get(i));
        }
        return newMap;
    }

    public void setStringsList(List<String> stringsList) {
        this.strings = stringsList;
    }

    public void setObjectsList(List<Object> objectssList) {
        this.objects = objectssList;
    }
}
