package com.valvoza.booklib.pubsub;

import java.io.Serializable;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The message format for the PubSub module
 * A message is created, when sent down the PubSub it will be serialized. The receiver will de-serialize 
 * and translate.
 */
abstract public class SystemMsg implements Serializable{

	protected static final long serialVersionUID = 1L;
	
	private static Logger _log = Logger.getLogger(SystemMsg.class.getName());
	
	/**
	 * Per-process count that only numbers trace lines; being static it is never serialized, and it
	 * advances even when trace is off.
	 */
	private static int _countOfMsgsCreatedSinceStartup = 1;
	
	/**
	 * A unique universal ID of this message
	 */
	private final UUID _uuid = UUID.randomUUID();
	
	/**
	 * The message type, which later help in translating the message to the 
	 * appropriate command.
	 */
	public final String messageTypeId;
	
	
	public SystemMsg(){
		// Takes the concrete subclass name, so com.a.FooMsg gets id com.a.FooMsg, the key the
		// translator looks up.
		messageTypeId = this.getClass().getName();
		logMsgCreation();
	}
	
	private void logMsgCreation(){
		_log.trace("Message [" + _countOfMsgsCreatedSinceStartup++ + "] created: " + shortName() + ";" + _uuid);
	}
	//-----------------------------------------------------------
	@Override 
	public String toString(){
		return shortName() + ";" + _uuid;
	}
	
	private String shortName(){
		// With no dot, lastIndexOf returns -1 and the whole name is kept.
		int locOfLastDot = messageTypeId.lastIndexOf('.');
		return messageTypeId.substring(locOfLastDot+1, messageTypeId.length());
	}
	
	public String getUid(){
		return _uuid.toString();
	}
}
