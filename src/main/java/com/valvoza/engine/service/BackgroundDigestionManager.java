/*
 * Runs background digestion in repeated cycles. Each cycle asks the shared account state helper
 * for the highest-priority account whose state comes before the last state. It picks the strategy
 * mapped to that state, queries messages through BackgroundEmailsTableIterator and passes the
 * iterator to BackgroundDigestionStrategyRunner. The runner's result decides whether another cycle
 * starts at once. Cycles stop when the runner returns false or after five cycles, and then a
 * delayed cycle may be scheduled on a timeout trigger. A single lazily created instance owns the
 * strategy map and the per-account state cache, so cached states persist between activations.
 */
package com.valvoza.engine.service;

import android.content.Context;

import com.valvoza.emailcommon.provider.BackgroundDigestionState;
import com.valvoza.emailcommon.utility.RestartableThreadTimeoutTrigger;
import com.valvoza.engine.service.strategies.BackgroundDigestionInitialSyncShortDigestOnlyStrategy;
import com.valvoza.engine.service.strategies.BackgroundDigestionInitialSyncStrategy;
import com.valvoza.engine.service.strategies.BackgroundDigestionNoUrgentEmailsStrategy;
import com.valvoza.engine.service.strategies.BackgroundDigestionStandardStrategy;
import com.valvoza.engine.service.strategies.IBackgroundDigestionStrategy;

import java.util.HashMap;

import org.apache.log4j.Logger;

class BackgroundDigestionManager {
	private static Logger LOG = Logger.getLogger(BackgroundDigestionManager.class);
	
	/**
	 * 60000 ms is one minute between the end of activation and the delayed DigestionActivatorTask.
	 */
	private static final long TIME_BEFORE_RUNNING_DELAYED_DIGESTION_CYCLE_MILLIS = 60000;
	
	/**
	 * If the runner keeps returning true, five cycles run and then the warning below is logged.
	 */
	private static final int MAX_ALLOWED_BACKGROUND_CYCLES = 5;
	
	
	/**
	 * This same map instance is handed to the runner, so both classes resolve states against
	 * identical entries.
	 */
	private HashMap<BackgroundDigestionState,IBackgroundDigestionStrategy> m_strategies = new HashMap<BackgroundDigestionState, IBackgroundDigestionStrategy>();
	
	private AccountBackgroundDigestionStateHelper m_accountBackgroundDigestionStateHelper;
	private BackgroundDigestionStrategyRunner m_backgroundStrategyRunner;
	private RestartableThreadTimeoutTrigger m_timeoutTrigger = new RestartableThreadTimeoutTrigger();
	
	
	private static BackgroundDigestionManager s_instance = null;
	
	
	/**
	* Gets the singleton instance of BackgroundDigestionManager
	*/
	public static synchronized BackgroundDigestionManager getInstance(){
		
		// The method is synchronized, so concurrent first calls still create exactly one instance.
		if(s_instance == null){
			s_instance = new BackgroundDigestionManager();
		}
		return s_instance;
	}
	

	private BackgroundDigestionManager() {
		
		// Only these four states have strategies; any other state is resolved to the standard
		// strategy by getStrategy.
		m_strategies.put(BackgroundDigestionState.INITIAL_SYNC_FIRST_DIGESTION_BATCH, new BackgroundDigestionInitialSyncStrategy());
		m_strategies.put(BackgroundDigestionState.INITIAL_SYNC_SHORT_DIGEST_ONLY_CYCLE, new BackgroundDigestionInitialSyncShortDigestOnlyStrategy());
		m_strategies.put(BackgroundDigestionState.STANDARD_DIGEST_STATE, new BackgroundDigestionStandardStrategy());
		m_strategies.put(BackgroundDigestionState.NO_URGENT_EMAILS_STATE, new BackgroundDigestionNoUrgentEmailsStrategy());
		m_accountBackgroundDigestionStateHelper = new AccountBackgroundDigestionStateHelper();
		m_backgroundStrategyRunner = new BackgroundDigestionStrategyRunner(m_strategies);
	}


	public void activateBackgroundDigestion(Context applicationContext) {
		
	 
		BackgroundEmailsTableIterator emailsIterator = null;
		
		int backgroundCyclesDone = 0; 
		
		// Starts true so that the first cycle always runs.
		boolean shouldRunAnotherDigestionCycleImmediately = true;
		
		
		while (shouldRunAnotherDigestionCycleImmediately && backgroundCyclesDone < MAX_ALLOWED_BACKGROUND_CYCLES){
			try {
				emailsIterator = getEmailsIterator(applicationContext);
				// Null means acquiring the provider client or running the query failed, and
				// returning here also skips scheduling a delayed cycle.
				if (emailsIterator == null){
					// flow cannot continue - the table query failed 
					return;
				}
				
				// A new IterationBackgroundDigestionStateHelper per cycle wraps the long-lived
				// account helper together with the context.
				shouldRunAnotherDigestionCycleImmediately  = m_backgroundStrategyRunner.runBackgroundDigestion(emailsIterator, new IterationBackgroundDigestionStateHelper(m_accountBackgroundDigestionStateHelper,applicationContext));
			}
			catch (Exception e){
				// the cycle is counted and the loop goes on with the next cycle
				LOG.error("activateBackgroundDigestion() - failed background digestion.",e);
			}
			finally {
				// The runner does not close the iterator, so the caller closes it after every
				// cycle, including failed ones.
				if (emailsIterator != null){
					emailsIterator.close();
				}
			}
			
			// A cycle counts toward the cap whether it finished or threw.
			backgroundCyclesDone++;
			
		}
		
		if (backgroundCyclesDone >= MAX_ALLOWED_BACKGROUND_CYCLES){
			// sanity check - too many digestion cycles were requested in a row
			LOG.warn ("activateBackgroundDigestion() re-activation of digestion cycle requested too many times. We will not re-activate.");
		}
		
		// schedule a delayed digestion cycle in case emails of the last iterator might otherwise be missed
		runDelayedDigestionCycleIfNeeded(emailsIterator, applicationContext);
		
	}


		/**
		 * Takes the last cycle's iterator after it was closed; this works because getIteratorMode
		 * and getCount read stored fields rather than the cursor.
		 */
		private void runDelayedDigestionCycleIfNeeded(BackgroundEmailsTableIterator emailsIterator, Context context) {
			if (emailsIterator == null){
				return;
			}
			
			// Skips scheduling only when the mode is standard or later and the query found no
			// rows. For example, standard mode with count 0 returns, while an initial-sync mode
			// with count 0 still schedules.
			if (emailsIterator.getIteratorMode().ordinal() >= BackgroundDigestionState.STANDARD_DIGEST_STATE.ordinal() &&
					emailsIterator.getCount() == 0){
				
				// about to run a standard digestion cycle and there are no email data entries to process
				// this means the standard digestion cycle will have nothing to miss digesting and there's no need to run a delayed digestion cycle
				if (LOG.isTraceEnabled()){
					LOG.trace("There is no need to run a delayed digestion cycle - there are no emails that we are afraid to miss.");
				}
				return;
			}
			
			if (LOG.isTraceEnabled()){
				LOG.trace("Running a delayed digestion cycle - there might be emails that we'll miss if we don't run another cycle.");
			}
			m_timeoutTrigger.startTrigger(new DigestionActivatorTask(context), TIME_BEFORE_RUNNING_DELAYED_DIGESTION_CYCLE_MILLIS);
		}


		/**
		 * Static, so it holds only the context and no reference to the manager.
		 */
		private static class DigestionActivatorTask implements Runnable{
			private Context m_context; 
			
			public DigestionActivatorTask(Context context) {
				m_context = context;
			}

			@Override
			public void run() {
				SearchNewEmailsForFeedEngineService.triggerBackgroudDigestionIfNeeded(m_context);
			}
			
		}


	private BackgroundEmailsTableIterator getEmailsIterator(
			Context applicationContext) {
		
		long nonStandardDigestionStateAccountId = m_accountBackgroundDigestionStateHelper.getHighestPriorityAccountWithNonStandardDigestionState();
		
		BackgroundDigestionState digestionState  = BackgroundDigestionState.STANDARD_DIGEST_STATE;
		// -1 means no cached account has a non-standard state, so the standard state is used and
		// -1 is passed on as the query's account id.
		if (nonStandardDigestionStateAccountId != -1){
			digestionState = m_accountBackgroundDigestionStateHelper.getDigestionState(nonStandardDigestionStateAccountId, applicationContext);
		}
		
		if (LOG.isDebugEnabled()){
			LOG.debug("Selected digestion state for this background digestion iteration is "+digestionState);
		}
		
		IBackgroundDigestionStrategy strategy = getStrategy(digestionState);
		
		return BackgroundEmailsTableIterator.query(nonStandardDigestionStateAccountId,strategy,applicationContext);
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
