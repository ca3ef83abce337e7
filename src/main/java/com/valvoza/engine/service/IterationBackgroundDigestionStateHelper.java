package com.valvoza.engine.service;

import android.content.Context;

import com.valvoza.emailcommon.provider.BackgroundDigestionState;

import java.util.Set;

/**
 * A 'flavor' of the {@link AccountBackgroundDigestionStateHelper} that carries
 * a reference to the {@link Context} and is thus tailored to helping the 
 * {@link BackgroundDigestionService} instanced that attempt to modify the state of one or more accounts.
 */
public class IterationBackgroundDigestionStateHelper {

	/**
	 * Every call is forwarded to this implementor. Those that need a Context receive m_context,
	 * and the last three calls pass none.
	 */
	private final AccountBackgroundDigestionStateHelper m_implementor;
	/**
	 * This reference is held for the whole life of the helper and is what getContext returns.
	 */
	private final Context m_context;
	
	/**
	 * Constructor - Associate the implementor of the functions that will be provided by the {@link IterationBackgroundDigestionStateHelper}
	 * with a {@link Context}.
	 * @param implementor The implementor of the functions that will be provided byt the {@link IterationBackgroundDigestionStateHelper}.
	 * @param context The context that will be associated with the {@link IterationBackgroundDigestionStateHelper} instance.
	 */
	public IterationBackgroundDigestionStateHelper(final AccountBackgroundDigestionStateHelper implementor,final Context context){
		// Neither argument is checked. A null implementor fails on the first forwarded call.
		m_implementor = implementor;
		m_context = context;
	}
	
	/**
	 * Return the Background Digestion State of a given Account.
	 * @param accountId The Id of the account whose Background Digestion State will be returned.
	 * @return The Background Digestion State of the specified account.
	 */
	public BackgroundDigestionState getDigestionState(final long accountId){
		return m_implementor.getDigestionState(accountId,m_context);
	}

	/**
	 * Set the Background Digestion State of a given Account. 
	 * @param accountId The Id of the account whose Background Digestion State will be set.
	 * @param digestionState The Background Digestion State to be set for the specified account.
	 */
	public void setDigestionState(final long accountId,final BackgroundDigestionState digestionState){
		m_implementor.setDigestionState(accountId,digestionState,m_context);
	}
	
	/**
	 * Move all accounts with a specified Background Digestion State to another state.
	 * Change all accounts with the Background Digestion State of sourceDigestionState to the Background Digestion State of targetDigestionState.
	 * @param sourceDigestionState Set all accounts with this sourceDigestionState Background Digestion State to the targetDigestionState Background Digestion State.
	 * @param targetDigestionState The Background Digestion State the accounts will be moved to.
	 */
	public void moveAllAccountsWithSpecifiedDigestionStateToOtherDigestionState(final BackgroundDigestionState sourceDigestionState,final BackgroundDigestionState targetDigestionState){
		m_implementor.moveAllAccountsWithSpecifiedDigestionStateToOtherDigestionState(sourceDigestionState,targetDigestionState,m_context);
	}
	
	/**
	 * @return The account Id with the highest priority that has a Digestion State that is different than the standard 
	 * Digestion State. 
	 * 
	 */
	public long getAccountWithNonStandardDigestionStateIfExists(){
		// What is returned when no account qualifies is decided entirely by the implementor.
		return m_implementor.getHighestPriorityAccountWithNonStandardDigestionState();
	}
	
	/**
	 * 
	 * @return The set of Background Digestion States that have an active account associated with them.
	 */
	public Set<BackgroundDigestionState> getDigestionStatesThatHaveAnAssociatedAccount(){
		// The set is passed through as the implementor returns it. Whether it is a copy is not
		// decided here.
		return m_implementor.getDigestionStatesThatHaveAnAssociatedAccount();
	}

	/**
	 * @return The {@link Context} associated with this {@link IterationBackgroundDigestionStateHelper} instance.
	 */
	public Context getContext() {return m_context;}
	
	/**
	 * @return The total number of active accounts.  
	 */
	public int getNumberOfActiveAccounts(){
		return m_implementor.getNumberOfActiveAccounts();
	}
}
