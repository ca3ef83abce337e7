/*
 * Immutable, serializable value that carries one message body together with the account, mailbox
 * and message id it belongs to.
 */
package com.valvoza.booklib.data;

import java.io.Serializable;

public class EmailBodyModel implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public final String body;
	public final long accountId;
	public final long mailboxId;
	public final String messageId;

	public EmailBodyModel(long accountId, long mailboxId, String messageId, String body) {
		super();
		this.accountId = accountId;
		this.mailboxId = mailboxId;
		this.messageId = messageId;
		this.body = body;
	}
	
}
