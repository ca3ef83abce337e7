package com.valvoza.emailcommon.report;

/**
 * Filters events before Flurry reporting. Callers must handle a null result, which means skip.
 */
public interface IFlurryEventDataProcessor {
	// returns data if we think we should report it to Flurry - otherwise returns null
	public FlurryEventData getProcessedDataIfRelevant(FlurryUnprocessedEventData processedDataIfRelevant);

}
