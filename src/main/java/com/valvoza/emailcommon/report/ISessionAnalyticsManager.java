package com.valvoza.emailcommon.report;

/**
 * Screen-level counterpart of IAnalyticsManager, which scopes sessions at app level.
 */
public interface ISessionAnalyticsManager extends IAnalyticsElement {

	/**
	 * This allows each window/screen to define at which level a submitted event will actually be displayed as a session.
	 */
	void onStartSession();
	void onStopSession();
	
	void onStartMainSession();
	
}
