package com.valvoza.commons.interfaces;

import java.util.Map;

/**
 * Values are stored as Object, so each caller must cast to the type its parameter name implies.
 */
public interface IDigestionContextConfiguration {
    
    /**
     * Allow configuration of some of the digestion process giving values to given configurationParameter.
     * 
     * @param configurationParameterName - the name of the configuration parameter.
     * @return the configuration parameter value if set.
     */
    public Object getConfigurationParameter(String configurationParameterName);
    
    /**
     * Get all elements stored in the Configuration parameters Map.
     * 
     * @return configuration parameters Map - Map(parameter, value).
     */
    public Map<String, Object> getConfigurationParametersMap();
    
}
