/*
 * Holds mailbox and account ids, their display names, and a mailbox filter.
 */
package com.valvoza.email.activity;

import com.valvoza.emailcommon.provider.Mailbox;

class MailBoxInfo {
	
	public Long mMailboxId;
	public String mMailboxDisplayName;
	public Long mAccountId;
	public String mAccountDisplayName;
	public Mailbox.Filter mMailboxFilter;
}
