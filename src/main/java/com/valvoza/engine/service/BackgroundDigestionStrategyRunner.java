package com.valvoza.engine.service;

import com.valvoza.emailcommon.provider.BackgroundDigestionState;
import com.valvoza.engine.EngineDigestTaskAdder;
import com.valvoza.engine.service.strategies.IBackgroundDigestionStrategy;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Runs one digestion cycle over an iterator, handing each email to the strategy for its account's
 * current state.
 */
class BackgroundDigestionStrategyRunner{
	private static Logger LOG = Logger.getLogger(BackgroundDigestionStrategyRunner.class);
	
	
	private HashMap<BackgroundDigestionState,IBackgroundDigestionStrategy> m_strategies = new HashMap<BackgroundDigestionState, IBackgroundDigestionStrategy>();

	public BackgroundDigestionStrategyRunner(
			HashMap<BackgroundDigestionState, IBackgroundDigestionStrategy> strategies) {
		super();
		// The map is the caller's own instance, not a copy, so both see the same strategies.
		m_strategies = strategies;
	}

	/**
	 * Run background digestion using the given email iterator.
	 * @param emailsIterator the email iterator to use. Notice that close() has to be called by the caller of this function. 
	 * @return true if another background digestion should be activated to run immediately, false otherwise
	 */
	public boolean runBackgroundDigestion(BackgroundEmailsTableIterator emailsIterator, IterationBackgroundDigestionStateHelper digestionStateHelper) {
		
		// Every state with a cached account pre-processes before any email is handled. A false
		// from any of them ends this cycle and asks for another one at once.
		for (BackgroundDigestionState digestionState : digestionStateHelper.getDigestionStatesThatHaveAnAssociatedAccount()){
			IBackgroundDigestionStrategy strategy = getStrategy(digestionState);
			if (!strategy.preProcessIterator(emailsIterator, digestionStateHelper)){
				return true;
			}
		}	
		
		
		BackgroundDigestionState iteratorCreationDigestionState = emailsIterator.getIteratorMode();
		
		if (LOG.isDebugEnabled()){
			LOG.debug(String.format("found %d emails that might be relevant to digestion (0 means no digestion will happen, of course)",emailsIterator.getCount()));
		}
		// digest the highest priority messages
		while(emailsIterator.moveToNext()){
		
			
			
			BackgroundDigestionState currentEmailDigestionState = digestionStateHelper.getDigestionState(emailsIterator.getCurrentEmailAccountId());
			// if the current email's account is in a higher priority digestion state than the one the iterator was created with
			// then another digestion cycle is needed for that state
			if (currentEmailDigestionState.ordinal() < iteratorCreationDigestionState.ordinal()){ 
			
				
				if (LOG.isInfoEnabled()){
					LOG.info(String.format("runBackgroundDigestion() detected a change in digestion states. The digestion state with which the iterator was created is %s and the digestion state of the current email (id %d, account id %d) is %s",
							iteratorCreationDigestionState,emailsIterator.getCurrentEmailId(),emailsIterator.getCurrentEmailAccountId(),currentEmailDigestionState));
				}
				return true; // instruct caller to activate another background digestion to run
			}
			
			// The priority check comes first, so an email whose account moved to an earlier state
			// ends the cycle even if that email would be skipped.
			if (shouldIgnoreCurrentEmail(emailsIterator,currentEmailDigestionState)){
				continue;
			}


			boolean shouldContinueIterating = handleCurrentEmail(emailsIterator,currentEmailDigestionState, digestionStateHelper);
			
			if (!shouldContinueIterating) {
			  // the strategy stopped the iteration - another digestion cycle should run
			  return true;
			}
		}
		
		// Every row was handled or skipped, so no immediate cycle is needed.
		return false;
	}

	
	/**
	 * Skips emails that cannot take a digest task or have no sender. Drafts are also marked as not
	 * for feeding as a side effect.
	 */
	private boolean shouldIgnoreCurrentEmail(BackgroundEmailsTableIterator emailsIterator, BackgroundDigestionState currentEmailDigestionState) {
		
		// check if a digest task can still be added for this email
		if (!EngineDigestTaskAdder.getInstance().canAddTask(emailsIterator.getCurrentEmailId())) {
			return true;
		}
		// check if email is a draft
		if (DraftsHandlingUtil.handleEmailIsDraft(emailsIterator)) {
			return true;
		}
		
		return false;
	}


	
	private boolean handleCurrentEmail(BackgroundEmailsTableIterator emailsIterator, BackgroundDigestionState currentEmailDigestionState, IterationBackgroundDigestionStateHelper digestionStateHelper) {

		IBackgroundDigestionStrategy strategy = getStrategy(currentEmailDigestionState);
		
		return strategy.handleCurrentEmail(emailsIterator,digestionStateHelper);
	}


	private IBackgroundDigestionStrategy getStrategy(BackgroundDigestionState digestionState){
		IBackgroundDigestionStrategy strategy = m_strategies.get(digestionState);
		if (strategy == null){
			LOG.error("handleCurrentEmail() a digestion strategy was not found. We'll handle this as if it's a standard digestion strategy. State is: "+digestionState);
			strategy = m_strategies.get(BackgroundDigestionState.STANDARD_DIGEST_STATE);
		}
		
		return strategy;
	}
	

}
