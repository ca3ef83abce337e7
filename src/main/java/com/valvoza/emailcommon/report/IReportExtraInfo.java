/*
 * Supplies an optional named text entry for the statistics zip.
 */
package com.valvoza.emailcommon.report;

public interface IReportExtraInfo {

	boolean hasExtraInfo();
	
	String getExtraInfoLogFileName();
	
	String getExtraInfoLogsData();

}
