/*
 * Picks how a raw report is turned into a Flurry event. It asks each custom processor in insertion
 * order and uses the first non-null result, falling back to the default processor when none claims
 * it.
 */
package com.valvoza.emailcommon.report;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class FlurryEventDataProcessorManager {

	private static final Logger LOG = Logger.getLogger(FlurryEventDataProcessorManager.class);
	
	private final IFlurryEventDataProcessor mDefaultProcessor = new FlurryDefaultEventDataProcessor();
	/**
	 * A LinkedList keeps insertion order, so the processor added first gets the first chance to
	 * claim a report id.
	 */
	private final Collection<IFlurryEventDataProcessor> mCustomProcessors = new LinkedList<IFlurryEventDataProcessor>();
	
	public FlurryEventDataProcessorManager() {
		mCustomProcessors.add(new FlurrySphereEventDataProcessor());
		mCustomProcessors.add(new FlurryAdCountersEventDataProcessor());
		mCustomProcessors.add(new FlurryVipDataProcessor());
	}
	
	public FlurryEventData getProcessedData(String reportId, String paramName, String paramValue) {
		FlurryUnprocessedEventData unprocessedEventData =
				new FlurryUnprocessedEventData(reportId, paramName, paramValue);
		// The first processor returning non-null wins, and later processors are not consulted for
		// that report.
		for (IFlurryEventDataProcessor customDataProcessor : mCustomProcessors) {
			FlurryEventData processingResult = customDataProcessor.getProcessedDataIfRelevant(unprocessedEventData);
			if (processingResult != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Found non-default handler for event with reportId = " + reportId + ". Handler: " +
							customDataProcessor);
				}
				return processingResult; 
			}
		}
		
		// The default processor accepts any report id except null, so this returns non-null for
		// any non-null report id; a null report id ends in a NullPointerException here.
		return mDefaultProcessor.getProcessedDataIfRelevant(unprocessedEventData);
	}
}
