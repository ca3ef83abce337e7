/*
 * Supplies the message-specific parts of a CommandFactory: the command id it reports and the
 * runner that every Command it builds invokes.
 */
package com.valvoza.booklib.commands;

import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IService;
import com.valvoza.booklib.pubsub.SystemMsg;

public interface ICommandFactoryHelper<Receiver extends IService, Data extends SystemMsg> {
	String getCommandId();

	IRunnableTwoParams<Receiver, Data> getCommandRunner();

}
