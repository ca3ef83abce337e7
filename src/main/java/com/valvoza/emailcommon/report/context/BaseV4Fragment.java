/*
 * Ties analytics reporting to the lifecycle of a support-library Fragment. onCreate builds an
 * AnalyticsManager from the host activity and the id from getBaseReportId. onStart and onStop
 * start and stop the base report. Every logging method forwards its arguments unchanged to that
 * manager, which gives this fragment the same reporting as the preference fragment base.
 */
package com.valvoza.emailcommon.report.context;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valvoza.emailcommon.report.AnalyticsManager;
import com.valvoza.emailcommon.report.IAnalyticsElement;
import com.valvoza.emailcommon.report.IAnalyticsManager;

import java.util.Map;

public abstract class BaseV4Fragment extends Fragment implements IAnalyticsElement {

	/**
	 * Assigned in onCreate and null before it, so any logging call made earlier would fail.
	 */
	private IAnalyticsManager mAnalyticsManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called again on each onCreate, this builds a fresh manager for the current activity and
		// report id.
		mAnalyticsManager = new AnalyticsManager(getActivity(), getBaseReportId());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Balanced by stopBaseReport in onStop.
		mAnalyticsManager.startBaseReport();
	}

	@Override
	public void onStop() {
		super.onStop();
		mAnalyticsManager.stopBaseReport();
	}
	
	@Override
	public void logTimedEvent(String id, boolean isStart) {
		mAnalyticsManager.logTimedEvent(id, isStart);
	}
	
	@Override
	public void logEvent(String event) {
		mAnalyticsManager.logEvent(event);
	}
	
	@Override
	public void logEvent(String event, String parameter) {
		mAnalyticsManager.logEvent(event, parameter);
	}
	
	@Override
	public void logEvent(String event, String param, String value) {
		mAnalyticsManager.logEvent(event, param, value);
	}
	
	@Override
	public void logEvent(String event, Map<String, String> parameters) {
		mAnalyticsManager.logEvent(event, parameters);
	}
	
	@Override
	public void logEvent(String id, Map<String, Long> params, boolean changeReport) {
		mAnalyticsManager.logEvent(id, params, changeReport);
	}

	@Override
	public void logError(String error, String exception, String stacktrace) {
		mAnalyticsManager.logError(error, exception, stacktrace);
	}

	@Override
	public void logEvent(String event, String key, Long value) {
		mAnalyticsManager.logEvent(event, key, value);
	}

	@Override
	public void logEvent(String event, String key1, String key2, Long value) {
		mAnalyticsManager.logEvent(event, key1, key2, value);
	}
}
