package com.valvoza.email;

/**
 * Represents an immutable snapshot of the refresh state of a mailbox.<br>
 *
 */
public class MailboxRefreshStatusImmutable {
	/**
	 * The mailbox id
	 */
	public final long mailboxId;
	/**
	 * The account id
	 */
	public final long accountId;
	/**
	 * is refresh in progress
	 */
	public final boolean isRefreshing;

	/**
	 * Holds the values given at construction. Later status changes for the mailbox do not show
	 * here.
	 */
	public MailboxRefreshStatusImmutable(long accountId, long mailboxId, boolean isRefreshing) {
		this.accountId = accountId;
		this.mailboxId = mailboxId;
		this.isRefreshing = isRefreshing;
	}

}
