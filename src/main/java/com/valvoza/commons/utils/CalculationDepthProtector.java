/*
 * Guards nested or repeated calculations by counting, per section name, how deep the calculation
 * has entered, and throwing once a section goes past the limit or below zero. Callers pair
 * enterSection with exitSection, and finishSection resets a section to zero. Each protector
 * fetches a state counter under its own name and counts its creation, limit hits and negative
 * depths there.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class CalculationDepthProtector {
	
	private static final Logger logger = Logger.getLogger(CalculationDepthProtector.class);
	
	private final String protectorName;
	
	/**
	 * Highest depth still allowed; the check is inclusive.
	 */
	private final int depthLimit;
	private final StateCounterUtil stateCounter;
	private final Map<String,Integer> sectionDepths;
	
	public CalculationDepthProtector(String calculationDepthProtectorName, int calculationDepthLimit) {
		protectorName = calculationDepthProtectorName;
		depthLimit = calculationDepthLimit;
		stateCounter = StatisticsCollector.getStateCounterUtilByName(protectorName);
		stateCounter.addToValue("Protection calculation of " + protectorName, 1L);
		sectionDepths = new HashMap<String, Integer>();
	}
	
	private void checkSectionDepth(String sectionName) {
		Integer calculationDepth = sectionDepths.get(sectionName);
		// Depth 0 through depthLimit passes: with a limit of 3, the fourth nested enterSection
		// makes the depth 4 and throws.
		if (0 <= calculationDepth && calculationDepth <= depthLimit)
			return;
		if (calculationDepth < 0) {
			stateCounter.addToValue("section reached negative value" + sectionName, 1L);
			LogMF.warn(logger, "Cycle count error for section [{0}] in calculation of [{1}]. Value is {2}", sectionName, protectorName, calculationDepth);
		}
		else {
			stateCounter.addToValue("Section reached limit" + sectionName, 1L);
		}
		// Thrown after the counter is updated; the section keeps its out-of-range depth until
		// finishSection resets it.
		throw new RuntimeException("Calculation depth limit reached in section [" + sectionName + "] - failed calculating " + protectorName);
	}
	
	public void enterSection(String sectionName) {
		// A section seen for the first time starts at depth 1.
		Integer valueToSet = 1;
		if (sectionDepths.containsKey(sectionName)) {
			valueToSet = sectionDepths.get(sectionName) + 1;
		}
		sectionDepths.put(sectionName, valueToSet);
		checkSectionDepth(sectionName);
	}
	
	public void exitSection(String sectionName) {
		// The section must already be in the map; a missing entry makes the unboxing throw
		// NullPointerException.
		Integer valueToSet = sectionDepths.get(sectionName) - 1;
		sectionDepths.put(sectionName, valueToSet);
		checkSectionDepth(sectionName);
	}

	/**
	 * Resets to zero without running the depth check; unknown sections stay absent.
	 */
	public void finishSection(String sectionName) {
		if (!sectionDepths.containsKey(sectionName))
			return;
		sectionDepths.put(sectionName, 0);
	}
}
