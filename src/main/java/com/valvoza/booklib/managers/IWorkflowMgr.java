package com.valvoza.booklib.managers;

import com.valvoza.booklib.commands.cnc.WorkflowContextData;
import com.valvoza.booklib.data.SyncCommand;

public interface IWorkflowMgr extends IService{

	/**
	 * Notifies the workflow manager that it can start a new sync cycle.
	 */
	public void startSync();
	
	/**
	 * Notifies the workflow manager that syncing the emails finished successfully.
	 */
	public void handleFinishedSyncingEmails(SyncCommand syncTypeAndAccountData);
	
	/**
	 * EmailSyncMgr calls this on retryable failures of any sync step, right after it subscribes a
	 * 15-minute WorkFlowManager alarm.
	 */
	public void handleFailedSyncingEmails(SyncCommand syncCommand);

	/**
	 * Handle the update of the configuration and stats file finished.
	 */
	public void finishedUpdateConfigurationAndSendStats(WorkflowContextData workflowContextData);

	public void handleFinishedSendingReportSuccessfully();
}
