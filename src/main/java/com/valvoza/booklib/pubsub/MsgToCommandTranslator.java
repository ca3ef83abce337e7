package com.valvoza.booklib.pubsub;

import java.util.HashMap;
import java.util.Map;

public class MsgToCommandTranslator {

	private final Map<String, ICommandFactory> _msgsToCommands;
	
	public MsgToCommandTranslator(){
		super();
		_msgsToCommands = new HashMap<String, ICommandFactory>();
	}

	/**
	 * The configuration: register message type to the command that will handle it.
	 */
	public void register(ICommandFactory commandFactory){
		// Replaces any factory already registered under the same id.
		_msgsToCommands.put(commandFactory.getCommandId(), commandFactory);
	}
	
	/**
	 * Translate a msg to a command object
	 */
	public Runnable getCommand(SystemMsg msg) {
		// messageTypeId is the message's class name, so factories must register under that fully
		// qualified name.
		String commandId = msg.messageTypeId;
		ICommandFactory commandFactory = _msgsToCommands.get(commandId);
		return commandFactory.buildCommand(msg);
	}
}
