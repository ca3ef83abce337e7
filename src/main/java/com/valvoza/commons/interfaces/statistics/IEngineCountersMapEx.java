package com.valvoza.commons.interfaces.statistics;

/**
 * Read-only view of named counters; valid names come from getCountersList.
 */
public interface IEngineCountersMapEx {
	
	/**
	 * 
	 * @return Array of counter names in this map 
	 */
	String[] getCountersList();
	
	/**
	 * 
	 * @param counterName Name of counter to retrieve
	 * @return Value of counter requested
	 */
	Long getCounterValue(String counterName);

}
