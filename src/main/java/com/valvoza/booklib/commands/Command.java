package com.valvoza.booklib.commands;

import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IService;
import com.valvoza.booklib.pubsub.SystemMsg;

/**
 * A command that, when run, hands the message data to its runner together with the receiver
 * the command is applied to.
 *
 * @param <Receiver> {@link IService} to which the command will be applied.
 * @param <Data> encapsulation of the message data.
 */
public class Command<Receiver extends IService, Data extends SystemMsg> implements Runnable {
	
	/**
	 * Fixed at construction, so running the command again repeats the same call on the same
	 * receiver with the same data.
	 */
	private final Data _commandData;
	private final Receiver _commandReceiver;
	private final IRunnableTwoParams<Receiver, Data> _commandRunner;

	public Command(final Data commandData, final Receiver commandReceiver, final IRunnableTwoParams<Receiver, Data>  commandRunner){
		_commandData = commandData;
		_commandReceiver = commandReceiver;
		_commandRunner = commandRunner;
	}
	
	@Override
    public void run() {
        _commandRunner.run(_commandReceiver, _commandData);
    }

	@Override
	public String toString(){
		// Only the message data is printed; the receiver and runner are left out.
		return "Command{" + _commandData + "}";
	}
	
}
