package com.valvoza.booklib.engines.reports;

import com.valvoza.booklib.data.SyncCatalog.EmailReportingPhase;

import java.util.Map;
import java.util.Set;

/**
 * Client of the report server.
 */
public interface IReportsAgent {

	/**
	 * @return the subject filter regular expression, null or empty on failure
	 */
	String getFilterConfigString(String mailwiseId);

	/**
	 * @return MD5 hex of the lower-cased interesting sender domains, null on failure
	 */
	Set<String> getInterestingSenders();

	/**
	 * Sends the bodies (keyed by header id) and returns the phase the server gave each header id,
	 * or null on failure.
	 */
	Map<Long, EmailReportingPhase> sendReport(String mailwiseId, Map<Long, String> bodiesByHeaderId);
}
