/*
 * Raw report triple that the manager builds for the processors; the parameter name is null when
 * the two-string overload is used.
 */
package com.valvoza.emailcommon.report;

public class FlurryUnprocessedEventData {

	public final String reportId;
	public final String paramName;
	public final String paramValue;

	public FlurryUnprocessedEventData(String reportId, String paramName,
			String paramValue) {
		super();
		this.reportId = reportId;
		this.paramName = paramName;
		this.paramValue = paramValue;
	}
}
