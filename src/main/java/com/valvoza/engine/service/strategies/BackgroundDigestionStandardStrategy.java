package com.valvoza.engine.service.strategies;

import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.emailcommon.provider.BackgroundDigestionState;
import com.valvoza.engine.EngineDigestTaskAdder;
import com.valvoza.engine.common.ActionPriority;
import com.valvoza.engine.common.DigestEmailCallback;
import com.valvoza.engine.service.BackgroundEmailInfo;
import com.valvoza.engine.service.BackgroundEmailsTableIterator;
import com.valvoza.engine.service.IterationBackgroundDigestionStateHelper;

import org.apache.log4j.Logger;

/**
 * Standard strategy: emails of any priority are digested together. Each account gets a countdown
 * of 20 handled emails. Once it has expired and the current email is at least a day old, the
 * account is moved to NO_URGENT_EMAILS_STATE.
 */
public class BackgroundDigestionStandardStrategy implements
		IBackgroundDigestionStrategy {

	/**
	 * 1000*60*60*24 = 86,400,000. This is computed in int and then widened, and it fits well
	 * within the int range.
	 */
	public static final long DAY_MILLIS = 1000 * 60 * 60 * 24;

	public static final long MAX_AGE_OF_EMAIL_THAT_IS_CONSIDERED_URGENT_MILLIS = 1 * DAY_MILLIS;

	/**
	 *  Digestion of emails with this strategy should have a moderate
	 *  timeout: A digest of 30 secs should probably suffice (even if there are 
	 *  low priority emails, we don't want to wait for these more than 30 secs).
	 */
	public static final long DIGESTION_TIMEOUT_FOR_EMAILS_HANDLED_WITH_THIS_STRATEGY = 30 * 1000;

	/**
	 * We limit the number of emails handled per account by this strategy - once
	 * the countdown expires and the current email is no longer urgent, the
	 * account is switched to another digestion state.
	 */
	private final static int MAX_EMAILS_BEFORE_SWITCHING_DIGESTION_STATE = 20;
	private final static long MAX_TIME_BEFORE_SWITCHING_DIGESTION_STATE_MILLIS = -1L; // Countdown
																						// never
																						// expires
																						// for
																						// time.

	private static Logger LOG = Logger
			.getLogger(BackgroundDigestionStandardStrategy.class);

	// No priority restriction - the standard strategy handles high and low
	// priority emails together
	public final static String MESSAGE_SELECTION = "(engineFeed=? OR ( engineFeed=? AND digestStatus=? )) AND flagLoaded=?";

	/**
	 * These bind in order to the four '?' in MESSAGE_SELECTION: engineFeed=0, or engineFeed=1 with
	 * digestStatus STOPPED, and in both cases flagLoaded=1. The same array instance is handed to
	 * every caller and account, so changing its contents changes the query everywhere.
	 */
	public static final String[] MESSAGE_SELECTION_ARGS = {
			String.valueOf(0),
			String.valueOf(1),
			String.valueOf(ExternalResultsStatus.STOPPED.toInt()),
			String.valueOf(1)};

	/**
	 * The time limit of -1 disables expiry by time, so only the count of 20 can expire an
	 * account's countdown.
	 */
	private MultiAccountCountdown m_countdown = new MultiAccountCountdown(
			MAX_EMAILS_BEFORE_SWITCHING_DIGESTION_STATE,
			MAX_TIME_BEFORE_SWITCHING_DIGESTION_STATE_MILLIS);

	@Override
	public boolean handleCurrentEmail(
			BackgroundEmailsTableIterator emailsIterator,
			IterationBackgroundDigestionStateHelper digestionStateHelper) {
		
		
		// The countdown check inside moveStrategyIfNeeded advances the account's count on every
		// call, so the 20th email seen for an account is the first one that can trigger the
		// switch.
		if (moveStrategyIfNeeded(emailsIterator, digestionStateHelper)){
			// Don't take another email from digestion iterator, if we have
			// switched the strategy for the current email, since otherwise this
			// email will be left un-digested forever (because the iterator only moves
			// forward: it will not return to this email in the next cycle).
			return false;
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("handleCurrentEmail() try digest Email with message id = "
					+ emailsIterator.getCurrentEmailId());
		}
		BackgroundEmailInfo emailInfo = emailsIterator.getCurrentEmailInfo();

		// Priority 1 is used for every email. The callback is stamped with the time the task was
		// added.
		EngineDigestTaskAdder.getInstance().syncAddDigestTask(
				emailInfo, ActionPriority.PRIORITY_LOWEST,
				new DigestEmailCallback(System.currentTimeMillis(), emailInfo));
		return true;
	}
		
	/**
	 * Checks whether or not we need to switch the strategy digestion state, and switches
	 * it if needed: once the countdown for the account has expired and the current
	 * email is older than the urgency age, the account is moved to NO_URGENT_EMAILS_STATE.
	 * 
	 * @param emailsIterator
	 *            The iterator which provides the next emails to be digested
	 * @param digestionStateHelper
	 *            A helper class which provides access to DB information about
	 *            the current accounts digestion status
	 * @return True iff the current email should not be digested (since the
	 *         strategy was switched)
	 */
	private boolean moveStrategyIfNeeded(
			BackgroundEmailsTableIterator emailsIterator,
			IterationBackgroundDigestionStateHelper digestionStateHelper) {
		
		// The count ticks even when the email is then digested. Once expired, it stays expired
		// until reset(), so from then on every email of the account goes through the age test.
		if (!m_countdown.hasCountdownForAccountExpired(emailsIterator.getCurrentEmailAccountId()))
			return false;
		
		long now = System.currentTimeMillis();
		// An email younger than one day is still digested after the countdown expires. For
		// example, an email received 2 hours ago passes, while one from 25 hours ago causes the
		// switch.
		if (now - emailsIterator.getCurrentEmailTimestamp() < MAX_AGE_OF_EMAIL_THAT_IS_CONSIDERED_URGENT_MILLIS)
			return false;
		
		if (LOG.isInfoEnabled()){
			LOG.info(String.format("Moving account %d (current email is %d) to a new digestion state - %s, because the countdown has expired and" +
					"the current email is not new (if it was - it would have been urgent and we would have handled it).", emailsIterator.getCurrentEmailAccountId(), 
							emailsIterator.getCurrentEmailId(), BackgroundDigestionState.NO_URGENT_EMAILS_STATE));
		}

		// The countdown expired but there are still unhandled emails whose
		// (relatively) low priority - switch to a new digestion state.
		digestionStateHelper.setDigestionState(
				emailsIterator.getCurrentEmailAccountId(), BackgroundDigestionState.NO_URGENT_EMAILS_STATE);
		return true;
	}

	@Override
	/**
	 * If the current Email iterator is "dry" - we should reset the counters used by MultiAccountCountdown class.
	 */
	public boolean preProcessIterator(
			BackgroundEmailsTableIterator emailsIterator,
			IterationBackgroundDigestionStateHelper digestionStateHelper) {
		
		// Counters are cleared only when the selection finds nothing. As long as emails keep
		// coming, each account's count keeps growing across iterations.
		if (emailsIterator.getCount() == 0){
			if (LOG.isTraceEnabled()) {
				LOG.trace("preProcessIterator() - the current iterator is empty (no emalis were found). So the 'busy' " +
						"period is over - we'll reset counters as if we're starting the strategy for the " +
						"first time on all accounts.");
			}
			m_countdown.reset();
		}
		
		return true; // Do not stop the iterator at this point
	}

	@Override
	public BackgroundDigestionState getCorrespondingDigestionState() {
		return BackgroundDigestionState.STANDARD_DIGEST_STATE;
	}

	@Override
	public String getMessageSeletionQuery() {
		return MESSAGE_SELECTION;
	}

	/**
	 * The account id is ignored; every account uses the same arguments.
	 */
	@Override
	public String[] getMessageSeletionQueryArgs(long accountId) {
		return MESSAGE_SELECTION_ARGS;
	}

	@Override
	public long getDigestionTimeout() {
		return DIGESTION_TIMEOUT_FOR_EMAILS_HANDLED_WITH_THIS_STRATEGY;
	}


}
