package com.valvoza.emailcommon.service;

/**
 * The parameters of a remote mailbox search: which mailbox, the text searched for, and which page
 * of the results.
 */
public class SearchParams {
	public long mMailboxId;
	public String mFilter;
	public int mOffset;
	public int mLimit;
}
