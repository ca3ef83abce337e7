package com.valvoza.engine;

import com.valvoza.commons.interfaces.results.IntegerResult;

public class EngineDigestionResult
{
	// Digestion result, can be null if digestion was neglected
	public IntegerResult pceIntegerResult ; 
	
	/** 
	 *  A counter of retries to digest that should be increased where digestion is postponed
	 *  as a result of engine timeout.
	 *  This value is used to prevent endless cycles of timeout-postpone-timeout-postpone.
	 */ 
	public int timeoutCount;
	
	/**
	 *  Should the caller of the action that caused the addition of the task take into account the possibility
	 *  that the email will fail digestion all the time, due to some feature inside the specific email?
	 */
	public boolean shouldInvalidateForever;
	
	/**
	 * pceIntegerResult may be null when digestion was skipped. shouldInvalidateForever asks the
	 * caller to stop retrying this email.
	 */
	public EngineDigestionResult(IntegerResult pceIntegerResult,int timeoutCount , boolean shouldInvalidateForever) {
		super();
		this.pceIntegerResult = pceIntegerResult;
		this.timeoutCount = timeoutCount;
		this.shouldInvalidateForever = shouldInvalidateForever;
	}
}
