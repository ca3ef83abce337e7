/*
 * Command helper for timer messages sent to the analysis manager. The runner passes a Msg's
 * timestamp to IAnalysisMgr.timer, and the id is the Msg class name. That keeps it apart from
 * TimerCNCMgr even though both messages carry only a timestamp, so each message reaches the right
 * receiver type.
 */
package com.valvoza.booklib.commands.analysis;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IAnalysisMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

public class TimerAnalysisMgr implements ICommandFactoryHelper<IAnalysisMgr,TimerAnalysisMgr.Msg> {

	/**
	 * Resolves to "com.valvoza.booklib.commands.analysis.TimerAnalysisMgr$Msg", distinct from the
	 * AnalyzeNewEmails id.
	 */
	private static final String COMMAND_ID = Msg.class.getName();
	
	/**
	 * The runner keeps no state, so one instance is shared by every Command built from this
	 * helper.
	 */
	private final IRunnableTwoParams<IAnalysisMgr, Msg> _commandRunner = new IRunnableTwoParams<IAnalysisMgr, Msg>() {
		@Override
		public void run(IAnalysisMgr commandReceiver, Msg commandData) {
			commandReceiver.timer(commandData.timestampMillis);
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
		 * Milliseconds as given to AnalysisMgrProxy.timer, stored without any range check.
		 */
		public final long timestampMillis;

		public Msg(long timestampMillis){
			this.timestampMillis = timestampMillis;
		}

		@Override
		public String toString() {
			// A timestamp of 1000 appends ";timestampMillis=1000" to SystemMsg's text.
			return super.toString() + ";timestampMillis=" + timestampMillis;
		}
		
	}
	
	
}
