package com.valvoza.commons.interfaces.statistics;

/**
 * Statistics by name, each with its own counters map; valid names come from getStatisticsList.
 */
public interface IEngineStatisticsEx {
	/**
	 * 
	 * @return Array of statistics names in this map 
	 */
	String[] getStatisticsList();
	
	/**
	 * 
	 * @param statisticName Name of statistic to retrieve
	 * @return Map of counters for the requested statistic
	 */
	IEngineCountersMapEx getCountersOfAStatistic(String statisticName);

}
