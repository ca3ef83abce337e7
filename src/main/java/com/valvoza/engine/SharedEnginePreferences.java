package com.valvoza.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide singleton over one private preferences file; the Context from the first getInstance
 * call is the one used.
 */
public class SharedEnginePreferences {

	private SharedEnginePreferences (Context context)
	{
		// The static field is assigned in the constructor, so it is only set once getInstance has
		// run.
		sPreferences = context
				.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}
	
	private static SharedEnginePreferences sSharedPreferences = null;
	private static SharedPreferences sPreferences = null;

	private static final String PREFERENCES_FILE 		= "EnginePref.Main";
	private static final String GROUP_STATISTCS_UPGRADE_VERSION 				= "groupStatisticsUpgradeVrssion";
	private static final String GROUP_STATISTCS_UPGRADE_SERVICE_RUNNING 		= "groupStatisticsUpgradeServiceRunning";
	private static final String GROUP_STATISTCS_UPGRADE_RETRIES 				= "groupStatisticsUpgradeRetries";

	/**
	 * A stored version below this value means the upgrade must run; raising it makes every install
	 * run the upgrade again.
	 */
	private static int STATISTICS_CURRENT_VERSION = 8;// 8 is latest - else we will never run the service
	private static int MAX_TIMES_TRYING_UPDATES = 3;

	public static synchronized SharedEnginePreferences getInstance(Context context){
		if ( sSharedPreferences == null)
			sSharedPreferences = new SharedEnginePreferences(context);

		return sSharedPreferences;
	}

	public void setGroupStatisticsUpgradeServiceAsDone(){
		// Two separate commits; a crash between them leaves the version marked done with the retry
		// count not yet reset.
		sPreferences.edit().putInt(GROUP_STATISTCS_UPGRADE_VERSION, STATISTICS_CURRENT_VERSION).commit();
		sPreferences.edit().putInt(GROUP_STATISTCS_UPGRADE_RETRIES, 0).commit();
	}

	/**
	 * Should we start the service to update the statistics.
	 * @return
	 */
	public boolean isNeedStartGroupStatisticsUpgradeService() {
		return sPreferences.getInt(GROUP_STATISTCS_UPGRADE_VERSION, 0)< STATISTICS_CURRENT_VERSION;
	}
	
	/**
	 * The user may be on the preferences screen that runs cleanup groups and rebuild groups. If
	 * we happen to enter this screen while it is running, we indicate to the screen that it needs
	 * to wait until the process finishes.
	 */
	public boolean isGroupStatisticsUpgradeServiceRunning(){
		return sPreferences.getBoolean(GROUP_STATISTCS_UPGRADE_SERVICE_RUNNING, false);
	}
	
	public void setGroupStatisticsUpgradeServiceRunningState(boolean isRunning){
		sPreferences.edit().putBoolean(GROUP_STATISTCS_UPGRADE_SERVICE_RUNNING, isRunning).commit();
	}
	
	public boolean isNeedToCleanExistingGroups(){
		int retry = sPreferences.getInt(GROUP_STATISTCS_UPGRADE_RETRIES, 0);
		// Existing groups are cleaned only on the first attempt, while no retry has been counted.
		return isNeedStartGroupStatisticsUpgradeService() && retry==0;
	}

	/**
	 * keep track on he number of times the group upgrade has been trying to
	 * run (inward it self or by services) if there was an isucce the counter
	 * will be set to ZERO
	 */
	public void increaseGroupStatisticsUpgradeServicRetry() {
		int retry = sPreferences.getInt(GROUP_STATISTCS_UPGRADE_RETRIES, 0);
		sPreferences.edit().putInt(GROUP_STATISTCS_UPGRADE_RETRIES, ++retry).commit();
	}

	public boolean isGroupStatisticsUpgradeServicRetryTimesPassLimit() {
		// Strictly greater: with a limit of 3, the limit is passed only after the fourth
		// increment.
		return sPreferences.getInt(GROUP_STATISTCS_UPGRADE_RETRIES, 0)>MAX_TIMES_TRYING_UPDATES;
	}
	

}
