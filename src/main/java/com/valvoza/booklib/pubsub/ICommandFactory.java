package com.valvoza.booklib.pubsub;

/**
 * Command factory creates a runnable command for a message.
 * 
 */
public interface ICommandFactory{

	Runnable buildCommand(SystemMsg msg);
	
	/**
	 * Must equal the messageTypeId of the messages this factory handles.
	 */
	String getCommandId();
}
