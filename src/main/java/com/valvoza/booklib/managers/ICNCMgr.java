/*
 * Service taking workflow context data for one operation, plus the inherited timer.
 */
package com.valvoza.booklib.managers;

import com.valvoza.booklib.commands.cnc.WorkflowContextData;

public interface ICNCMgr extends IService {

	void startUpdateConfigurationAndSendStats(WorkflowContextData contextData);

}
