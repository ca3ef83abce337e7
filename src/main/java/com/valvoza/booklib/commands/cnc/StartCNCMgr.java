/*
 * Command helper for starting the configuration update and stats send. Its id is the Msg class
 * name, and its runner hands the WorkflowContextData carried in a Msg to
 * ICNCMgr.startUpdateConfigurationAndSendStats. CNCMgrProxy creates these messages, and a
 * CommandFactory turns each one into a Command bound to a receiver.
 */
package com.valvoza.booklib.commands.cnc;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.ICNCMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

public class StartCNCMgr implements ICommandFactoryHelper<ICNCMgr,StartCNCMgr.Msg> {

	/**
	 * Resolves to "com.valvoza.booklib.commands.cnc.StartCNCMgr$Msg", unique among the helpers.
	 */
	private static final String COMMAND_ID = Msg.class.getName();
	
	/**
	 * The runner keeps no state, so one instance serves every Command built from this helper.
	 */
	private final IRunnableTwoParams<ICNCMgr, Msg> _commandRunner = new IRunnableTwoParams<ICNCMgr, Msg>() {
		@Override
		public void run(ICNCMgr commandReceiver, Msg commandData) {
			commandReceiver.startUpdateConfigurationAndSendStats(commandData.mWorkFlowContextData);
		}
	};

	@Override
	public String getCommandId() {
		return COMMAND_ID;
	}

	@Override
	public IRunnableTwoParams<ICNCMgr, Msg> getCommandRunner() {
		return _commandRunner;
	}

	public static class Msg extends SystemMsg{
		public final WorkflowContextData mWorkFlowContextData;

		public Msg(WorkflowContextData workFlowContextData){
			this.mWorkFlowContextData = workFlowContextData; 
		}

		@Override
		public String toString() {
			// The context data must be non-null, since its toString is called directly; only the
			// shouldRunSync flag shows in the output.
			return super.toString() + ";workFlowContextData=" + mWorkFlowContextData.toString(); 
		}
		
	}
	
}
