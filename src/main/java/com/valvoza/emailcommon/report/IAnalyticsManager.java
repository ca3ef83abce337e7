package com.valvoza.emailcommon.report;

public interface IAnalyticsManager extends IAnalyticsElement {

	/**
	 * This allows each app to define at which level a submitted event will actually be displayed as a session.
	 */
	void startBaseReport();
	
	/**
	 * Ends the scope opened by startBaseReport.
	 */
	void stopBaseReport();
	
}
