package com.valvoza.booklib.pubsub;

import com.valvoza.booklib.infra.IRunnableOneParams;

import javax.inject.Inject;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class MsgExecutor implements IRunnableOneParams<SystemMsg>{ 

	protected static final Logger LOG = Logger.getLogger(MsgExecutor.class.getName());
	private final MsgToCommandTranslator _msgToCommandTranslator; 
	
	@Inject public MsgExecutor(MsgToCommandTranslator msgToCommandTranslator) {
		_msgToCommandTranslator = msgToCommandTranslator;
	}

	/**
	 * execute a single message (implementing the IRunnableOneParams API)
	 */
	public void run(SystemMsg msg) throws Throwable {
		// Logs the stack trace, then rethrows so the caller still sees the failure. Errors pass
		// through unlogged.
		try{
			runImpl(msg);
		} catch (Exception e){
			LogMF.error(LOG, e, "Command execution failed", null);
			throw e;
		}
	}
	
	protected void runImpl(SystemMsg msg){
		Runnable command = _msgToCommandTranslator.getCommand(msg);
		LOG.trace("About to execute: " + command); 
		// Runs synchronously on the calling thread.
		command.run();
	}
}
