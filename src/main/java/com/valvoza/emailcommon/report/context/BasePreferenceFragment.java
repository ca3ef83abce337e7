/*
 * Ties analytics reporting to the lifecycle of a PreferenceFragment. onCreate builds an
 * AnalyticsManager from the host activity and the report id the subclass returns from
 * getBaseReportId. onStart opens the base report and onStop closes it. Each IAnalyticsElement
 * logging method passes its arguments unchanged to that manager.
 */
package com.valvoza.emailcommon.report.context;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.valvoza.emailcommon.report.AnalyticsManager;
import com.valvoza.emailcommon.report.IAnalyticsElement;
import com.valvoza.emailcommon.report.IAnalyticsManager;

import java.util.Map;

public abstract class BasePreferenceFragment extends PreferenceFragment implements
		IAnalyticsElement {

	/**
	 * Null until onCreate runs, so onStart, onStop and every logging method must be called only
	 * after onCreate.
	 */
	private IAnalyticsManager mAnalyticsManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new manager replaces any earlier one each time onCreate runs, and it uses the
		// subclass's current report id.
		mAnalyticsManager = new AnalyticsManager(getActivity(), getBaseReportId());
	}

	@Override
	public void onStart() {
		super.onStart();
		mAnalyticsManager.startBaseReport();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with startBaseReport in onStart, so the base report covers the span from start to
		// stop.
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
