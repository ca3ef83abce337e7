package com.valvoza.engine.service;

import android.content.ContentValues;
import android.content.Context;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.BackgroundDigestionState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Per-account digestion state cache backed by the account table. Entries are added on first read
 * or write and never removed, so the key set holds every account touched since this helper was
 * created.
 */
public class AccountBackgroundDigestionStateHelper{
	
	private static Logger LOG = Logger.getLogger(AccountBackgroundDigestionStateHelper.class);
	
	private HashMap<Long,BackgroundDigestionState> m_account2DigestionState = new HashMap<Long, BackgroundDigestionState>(); 

	
	/**
	  * Get the digestion state this account is currently in. The state is read from DB on the first request
	  * and cached afterwards; later changes made through this helper update the cached value.
	  * 
	  * @param accountId
	  * @param context
	  */
	public BackgroundDigestionState getDigestionState(long accountId,Context context){
		
		if (m_account2DigestionState.containsKey(accountId)){
			return m_account2DigestionState.get(accountId);
		}
		
				
		BackgroundDigestionState dbDigestionState = getDigestionStateFromDb(accountId, context);
		
		m_account2DigestionState.put(accountId,dbDigestionState);
		return dbDigestionState;
		
	}
	
	private BackgroundDigestionState getDigestionStateFromDb(long accountId, Context context) {
		
		Account account = com.valvoza.emailcommon.provider.Account.restoreAccountStatesWithId(context,accountId);
		BackgroundDigestionState dbDigestionState = BackgroundDigestionState.fromInt(account.mDigestionState);
		
		if (LOG.isTraceEnabled()){
			LOG.trace(String.format("Got digestion state %s from DB for account %d.",dbDigestionState,accountId));
		}
		
		return dbDigestionState;
	}

	/**
	 * Set the digestion state for the account. 
	 * @param accountId 
	 * @param digestionState
	 * @param context
	 */
	public void setDigestionState(long accountId, BackgroundDigestionState digestionState, Context context){
		// Only the cached value is compared. An account that is not cached yet is always written
		// to the DB, even if the stored value already matches.
		if (m_account2DigestionState.containsKey(accountId)){
			BackgroundDigestionState oldDigestionState = m_account2DigestionState.get(accountId);
			if (oldDigestionState == digestionState){
				return; // no change in digestion state means there's nothing to do
			}
		}
		
		m_account2DigestionState.put(accountId, digestionState);
		
		setDigestionStateInDb(accountId, digestionState, context);
	}
	
	public void moveAllAccountsWithSpecifiedDigestionStateToOtherDigestionState(BackgroundDigestionState stateToFilterBy, BackgroundDigestionState stateToChangeTo, Context context){
		
		// setDigestionState only replaces values for keys already in the map. That is not a
		// structural change, so iterating the key set here does not fail.
		for (Long accountId: m_account2DigestionState.keySet()){
			BackgroundDigestionState digestionState = m_account2DigestionState.get(accountId);
			if (digestionState == stateToFilterBy){
				setDigestionState(accountId, stateToChangeTo, context);
			}
		}
		
	}

	/**
	 * Sets the digestion state for the account in the DB. Assumes the digestion state change is valid. 
	 * @param accountId 
	 * @param newDigestionState the new digestion state
	 * @param context 
	 */
	private void setDigestionStateInDb(long accountId, BackgroundDigestionState newDigestionState, Context context) {

		// The full account is loaded so the previous state can be logged and update can be called
		// on it.
		Account account = com.valvoza.emailcommon.provider.Account.restoreAccountWithId(context,accountId);
		BackgroundDigestionState digestionStateBeforeApply = BackgroundDigestionState.fromInt(account.mDigestionState);
		
		ContentValues cv = new ContentValues();
		cv.put("digestionState", newDigestionState.toInt());
		account.update(context, cv);
		
		if (LOG.isTraceEnabled()){
			LOG.trace(String.format("Changed digestion state for account [%d] from %s to %s", accountId, digestionStateBeforeApply, newDigestionState));
		}
		
		
		
	}
	
	/**
	 * Get the account with the highest priority digestion state (lowest ordinal). Note: if there are two accounts with the same top priority
	 * digestion state the choice of which to return is arbitrary. 
	 * @return -1 if no account has a state ordered before the last state, otherwise the account id of the account with the highest priority.
	 */
	public long getHighestPriorityAccountWithNonStandardDigestionState(){
		long bestPriorityAccountId = -1;
		// Starting at the last state's ordinal and using a strict less-than means accounts in the
		// last state are never chosen; if every account is there, -1 is returned. Example: cached
		// ordinals 2 and 1 give the account at 1.
		int bestPriorityEncounteredSoFar = BackgroundDigestionState.lastStateOrdinal();
		
		for (Long accountId: m_account2DigestionState.keySet()){
			BackgroundDigestionState digestionState = m_account2DigestionState.get(accountId);
			
			int digestionStatePriority = digestionState.ordinal();
			// Ordinal 0 cannot be beaten, so the scan stops early. With several accounts at 0,
			// HashMap order decides which one is returned.
			if (digestionStatePriority == 0){
				return accountId; // already the highest priority possible - return this account
			}
			if (digestionStatePriority < bestPriorityEncounteredSoFar){
				bestPriorityEncounteredSoFar = digestionStatePriority;
				bestPriorityAccountId = accountId;
			}
		}
		
		return bestPriorityAccountId;
	}
	
	/**
	 * Only cached accounts count, so this is empty until some account state has been read or set.
	 */
	public Set<BackgroundDigestionState> getDigestionStatesThatHaveAnAssociatedAccount(){
		Set<BackgroundDigestionState> ret = new HashSet<BackgroundDigestionState>();
		
		for (Long accountId: m_account2DigestionState.keySet()){
			BackgroundDigestionState digestionState = m_account2DigestionState.get(accountId);
			ret.add(digestionState);
		}
		
		return ret;
	}
	
	public int getNumberOfActiveAccounts(){
		if (m_account2DigestionState == null){
			return 0;
		}
		return m_account2DigestionState.size();
	}
	
}
