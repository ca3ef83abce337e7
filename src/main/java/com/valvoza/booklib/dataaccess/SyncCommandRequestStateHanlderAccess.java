package com.valvoza.booklib.dataaccess;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;

/**
 * Holds the time ids of the sync command the workflow started and of the one the engine runs.
 * The managers are rebuilt for every message, so the ids are kept in SharedPreferences.
 * 0 means no active command.
 */
public class SyncCommandRequestStateHanlderAccess {

	private static final String PREFERENCES_FILE = "SyncCommandRequestState.Prefs";
	private static final String PREFERENCES_KEY_ACTIVE_ENGINE_COMMAND = "ActiveEngineSyncCommandTimeId";
	private static final String PREFERENCES_KEY_ACTIVE_WORKFLOW_COMMAND = "ActiveWorkflowSyncCommandTimeId";

	private SharedPreferences mSharedPreferences;

	@Inject
	public SyncCommandRequestStateHanlderAccess(Context context) {
		mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	public long getActiveEngineSyncCommandTimeId() {
		return mSharedPreferences.getLong(PREFERENCES_KEY_ACTIVE_ENGINE_COMMAND, 0);
	}

	public void setActiveEngineSyncCommandTimeId(long timeId) {
		mSharedPreferences.edit().putLong(PREFERENCES_KEY_ACTIVE_ENGINE_COMMAND, timeId).commit();
	}

	public long getActiveWorkflowSyncCommandTimeId() {
		return mSharedPreferences.getLong(PREFERENCES_KEY_ACTIVE_WORKFLOW_COMMAND, 0);
	}

	public void setActiveWorkflowSyncCommandTimeId(long timeId) {
		mSharedPreferences.edit().putLong(PREFERENCES_KEY_ACTIVE_WORKFLOW_COMMAND, timeId).commit();
	}

	/**
	 * @return true when the given command is the one the workflow started
	 */
	public boolean verifyActiveWorkflowSyncCommand(long timeId) {
		return getActiveWorkflowSyncCommandTimeId() == timeId;
	}
}
