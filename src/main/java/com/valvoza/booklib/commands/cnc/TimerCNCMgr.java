/*
 * Command helper for timer messages sent to the CNC manager. The runner passes a Msg's timestamp
 * to ICNCMgr.timer. The id is the Msg class name, which is distinct from TimerAnalysisMgr's, so
 * the two timer messages are routed separately although they share the same shape.
 */
package com.valvoza.booklib.commands.cnc;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.ICNCMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

public class TimerCNCMgr implements ICommandFactoryHelper<ICNCMgr, TimerCNCMgr.Msg> {

	/**
	 * Resolves to "com.valvoza.booklib.commands.cnc.TimerCNCMgr$Msg", distinct from
	 * TimerAnalysisMgr's id despite the same shape.
	 */
	private static final String COMMAND_ID = Msg.class.getName();

	/**
	 * The runner keeps no state, so one instance is shared by every Command built from this
	 * helper.
	 */
	private final IRunnableTwoParams<ICNCMgr, Msg> _commandRunner = new IRunnableTwoParams<ICNCMgr, Msg>() {
		@Override
		public void run(ICNCMgr commandReceiver, Msg commandData) {
			commandReceiver.timer(commandData.timestampMillis);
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

	public static class Msg extends SystemMsg {

		/**
		 * Milliseconds as passed to CNCMgrProxy.timer, stored unchanged.
		 */
		public final long timestampMillis;

		public Msg(long timestampMillis) {
			this.timestampMillis = timestampMillis;
		}

		@Override
		public String toString() {
			return super.toString() + ";timestampMillis=" + timestampMillis;
		}

	}

}
