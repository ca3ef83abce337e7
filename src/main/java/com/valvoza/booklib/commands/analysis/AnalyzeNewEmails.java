/*
 * Command helper for the analyze-new-emails message. Its id is the Msg class name, and its runner
 * passes the SyncCommand carried in a Msg to IAnalysisMgr.analyzeNewEmails. AnalysisMgrProxy
 * creates these messages, and a CommandFactory pairs this helper with a receiver factory to turn
 * each message into a Command.
 */
package com.valvoza.booklib.commands.analysis;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IAnalysisMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

public class AnalyzeNewEmails implements ICommandFactoryHelper<IAnalysisMgr,AnalyzeNewEmails.Msg> {

	/**
	 * The binary name of the nested class,
	 * "com.valvoza.booklib.commands.analysis.AnalyzeNewEmails$Msg", so it differs from the timer
	 * command's id.
	 */
	private static final String COMMAND_ID = Msg.class.getName();
	
	/**
	 * The runner keeps no state, so one instance serves every Command built from this helper.
	 */
	private final IRunnableTwoParams<IAnalysisMgr, Msg> _commandRunner = new IRunnableTwoParams<IAnalysisMgr, Msg>() {
		@Override
		public void run(IAnalysisMgr commandReceiver, Msg commandData) {
			commandReceiver.analyzeNewEmails(commandData.command);
		}
	};

	@Override
	public String getCommandId() {
		return COMMAND_ID;
	}

	@Override
	public IRunnableTwoParams<IAnalysisMgr, Msg> getCommandRunner() {
		return _commandRunner;
	}

	public static class Msg extends SystemMsg{
		private static final long serialVersionUID = 1L;

		/**
		 * Package-private so the runner above can read it; the value is passed on unchanged.
		 */
		SyncCommand command;

		public Msg(SyncCommand command){
			this.command = command;
		}
	}
}
