/*
 * Immutable value object for one Exchange mail: owning account and mailbox ids, message id,
 * sender, subject, timestamp and MIME text. It is Serializable so that lists of it can go through
 * ExchangeCallbackHelper's storage.
 */
package com.valvoza.exchange.utility;

import java.io.Serializable;

/**
 * An exchange mail
 *
 */
public class EasMessage implements Serializable{
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public final long accountId;
	public final long mailboxId;
	
	public final String id; 
	
	public final String senderAddress;
	public final String subject;
	public final long timestamp;
	public final String mime;
	
	public EasMessage(long accountId, long mailboxId, final String id, final String senderAddress, final String subject, final long timestamp, String mime){
		super();
		this.accountId = accountId;
		this.mailboxId = mailboxId;
		this.id = id;
		this.senderAddress = senderAddress;
		this.subject = subject;
		this.timestamp = timestamp;
		this.mime = mime;
	}
}
