package com.valvoza.email.activity.compose.viewmodel;

import android.content.Context;

/**
 * Header edits the view passes to the model: recipients, CC/BCC visibility and the sending
 * account.
 */
public interface IComposeViewHeaderModel  {

	/**
	 * change to sender
	 * 
	 */
	public abstract void changeToSenders(String toSender);

	/**
	 * Show the CC and BCC input filed on view
	 */
	public abstract void showCcBcc();

	/**
	 * Set cc sender on the model 
	 * 
	 * @param toSender
	 */
	public abstract void changeCcSenders(String toSender);
	
	/**
	 * Set Bcc on the model 
	 * 
	 * @param toSender
	 */
	public abstract void changeBccSenders(String toSender);

	/**
	 * Set the account for this mail
	 * 
	 * @param position
	 */
	public abstract void changeAccount(int position, Context c);




}
