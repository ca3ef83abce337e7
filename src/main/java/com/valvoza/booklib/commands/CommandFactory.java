package com.valvoza.booklib.commands;

import com.valvoza.booklib.infra.IServiceFactory;
import com.valvoza.booklib.managers.IService;
import com.valvoza.booklib.pubsub.ICommandFactory;
import com.valvoza.booklib.pubsub.SystemMsg;

/**
 * Factory of {@link Command}s.
 * This class delegates part of this work to a helper required to implement the specific type 
 * of command.
 *
 * @param <Receiver> {@link IService} to which the command will be applied.
 * @param <Data> encapsulation of the message data.
 */
public class CommandFactory<Receiver extends IService, Data extends SystemMsg> implements ICommandFactory {
	/** Part of the behavior of the class which is specific to the message (and not to the 'work flow') */
	private final ICommandFactoryHelper<Receiver, Data> _helper;
	/** Factory for building the {@link IService} service to be run in this message */
	private final IServiceFactory<Receiver> _commandReceiverFactory;

	/**
	 * The helper decides the command id and what running does; the receiver factory supplies the
	 * target for each command.
	 */
	public CommandFactory(ICommandFactoryHelper<Receiver, Data> helper, IServiceFactory<Receiver> commandReceiverFactory){
		_helper = helper;
		_commandReceiverFactory = commandReceiverFactory;
	}
	
	@Override
	public String getCommandId(){
		return _helper.getCommandId();
	}

    /** @return A runnable that is the command derived from the message data. */
    @Override
	public Runnable buildCommand(SystemMsg msg){
	Receiver commandReceiver = _commandReceiverFactory.build();
	@SuppressWarnings("unchecked")
	Data data = (Data) msg;
		return new Command<Receiver, Data>(data, commandReceiver, _helper.getCommandRunner());
	}

}
