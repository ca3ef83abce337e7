/*
 * Routes each Long callback result to onNewAccount; onResult never dispatches to onDeleteAccount.
 */
package com.valvoza.engine.common;

public abstract class NewAccountCallback implements Callback<Long> {

	@Override
	public final void onResult(Long accountId) {
		// Unboxing means a null accountId throws NullPointerException here.
		onNewAccount(accountId);
				
	}


	public abstract void onNewAccount(long accountId);
	
	public abstract void onDeleteAccount(long accountId);

}
