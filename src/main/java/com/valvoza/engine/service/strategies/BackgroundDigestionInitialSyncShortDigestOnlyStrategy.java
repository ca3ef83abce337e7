package com.valvoza.engine.service.strategies;

import com.valvoza.emailcommon.provider.BackgroundDigestionState;
import com.valvoza.engine.EngineDigestTaskAdder;
import com.valvoza.engine.common.ActionPriority;
import com.valvoza.engine.common.DigestEmailCallback;
import com.valvoza.engine.service.BackgroundEmailInfo;
import com.valvoza.engine.service.BackgroundEmailsTableIterator;
import com.valvoza.engine.service.IterationBackgroundDigestionStateHelper;

import org.apache.log4j.Logger;

/**
 * A background digestion strategy that can handle a relatively large number of emails, but not for very long.
 * The emails from this iterator have a very short digest timeout, so many of them can be digested in a reasonable time.
 * Once the countdown of an account expires, the account is moved to the standard digestion state.
 */
public class BackgroundDigestionInitialSyncShortDigestOnlyStrategy implements IBackgroundDigestionStrategy {
    
    private static Logger LOG = Logger.getLogger(BackgroundDigestionInitialSyncShortDigestOnlyStrategy.class);
    
    /**
     * Handles the email the iterator currently points to. If the countdown of the email's account has expired, the account
     * is moved to the standard digestion state instead.
     * @return true if the email was sent to be digested, false if the account was moved to another digestion state
     */
    @Override
    public boolean handleCurrentEmail(BackgroundEmailsTableIterator emailsIterator, IterationBackgroundDigestionStateHelper digestionStateHelper) {
        
        // Uses the current email's account, while preProcessIterator uses the iterator's creation
        // account. Both query the same countdown, which this strategy builds with limits of 35
        // emails and 120000 ms.
        if (m_countdown.hasCountdownForAccountExpired(emailsIterator.getCurrentEmailAccountId())) {
            // The timer for the current account holds a "expired" value, so we should move the account to the next stage in the cycle
            if (LOG.isInfoEnabled()) { LOG.info(String.format("Moving account %d (current email is %d) to a new digestion state - %s", emailsIterator.getCurrentEmailAccountId(), emailsIterator.getCurrentEmailId(), BackgroundDigestionState.STANDARD_DIGEST_STATE)); }
            // The expired account leaves this strategy for the standard state. The current email
            // is not enqueued here, and returning false tells the caller so.
            digestionStateHelper.setDigestionState(emailsIterator.getCurrentEmailAccountId(), BackgroundDigestionState.STANDARD_DIGEST_STATE);
            return false;
        }
        
        if (LOG.isInfoEnabled()) { LOG.info("handleCurrentEmail() try digest Email with id = " + emailsIterator.getCurrentEmailId()); }

        // Send the email to be digested (queue order 2)
        BackgroundEmailInfo emailInfo = emailsIterator.getCurrentEmailInfo();
        // Queue order 2 here; the first-batch strategy uses 3 and the no-urgent strategy uses 1.
        // The callback takes its enqueue time from the clock at this call.
        EngineDigestTaskAdder.getInstance().syncAddDigestTask(emailInfo, ActionPriority.PRIORITY_BELOW_NORMAL,
            new DigestEmailCallback(System.currentTimeMillis(), emailInfo)      
        );
        return true;
    }

    /**
     * Defines whether this digestion strategy can work for the state of the given iterator. 
     * @return true - the iterator can be handled by this strategy.
     *      false - the account's countdown expired and the account was moved to another digestion state
     */
    @Override
    public boolean preProcessIterator(BackgroundEmailsTableIterator emailsIterator,
            IterationBackgroundDigestionStateHelper digestionStateHelper) {

        // Keyed by the creation account id. An account with no countdown yet is accepted, and
        // nothing in this method starts one for it.
        if (!m_countdown.accountEncountered(emailsIterator.getCreationAccountId())) {
            return true; // No countdown was started for this account yet
        }
            
        if (!m_countdown.hasCountdownForAccountExpired(emailsIterator.getCreationAccountId())) {
            // The timer for the current account is still running, and should be handled by this strategy
            return true;
        }
        
        // The timer for the current account holds a "expired" value, so we should move the account to the next stage in the cycle
        if (LOG.isInfoEnabled()) LOG.info(String.format("Moving account %d to a new digestion state - %s (when pre-processing iterator)", emailsIterator.getCreationAccountId(), BackgroundDigestionState.STANDARD_DIGEST_STATE));
        // Only an encountered account whose countdown has expired reaches this point. False means
        // this strategy does not handle the iterator.
        digestionStateHelper.setDigestionState(emailsIterator.getCreationAccountId(), BackgroundDigestionState.STANDARD_DIGEST_STATE);
        return false;
    }

    /**
     * Returns the digestion state this strategy is meant to handle
     * @return
     */
    @Override
    public BackgroundDigestionState getCorrespondingDigestionState() {
        // This is the state that BackgroundDigestionInitialSyncStrategy moves accounts into once
        // its own countdown expires.
        return BackgroundDigestionState.INITIAL_SYNC_SHORT_DIGEST_ONLY_CYCLE;
    }

    /**
     * @return the string used to query the emails this strategy handles
     */
    @Override
    public String getMessageSeletionQuery() {
        return MESSAGE_SELECTION;
    }

    /**
     * @param accountId
     * Returns the arguments used to query the emails this strategy handles.
     * @return
     */
    @Override
    public String[] getMessageSeletionQueryArgs(long accountId) {
        // The order must match the placeholders in MESSAGE_SELECTION: engineFeed, accountKey,
        // flagLoaded. For account 7 this gives {"0", "7", "1"}. A new array is built on each call.
        String[] MESSAGE_SELECTION_ARGS = { ENGINE_FEED_TYPE_TO_BE_FED_STRING_VAL, String.valueOf(accountId), FLAG_LOADED_COMPLETE_STRING_VAL };
        
        return MESSAGE_SELECTION_ARGS;
    }

    /**
     * @return the amount of time this strategy will wait for the email's digestion to finish.
     */
    @Override
    public long getDigestionTimeout() {
        // 5000 ms, half the first-batch timeout, so more emails can be digested within the 120000
        // ms countdown.
        return DIGESTION_TIMEOUT_FOR_EMAILS_HANDLED_WITH_THIS_STRATEGY;
    }


    
    private static final String ENGINE_FEED_TYPE_TO_BE_FED_STRING_VAL = String.valueOf(0);

    // This holds the value of the loaded status that indicates the email is completely loaded
    private static final String FLAG_LOADED_COMPLETE_STRING_VAL = String.valueOf(1);

    // This maintains the amount of emails processed and the time passed for all encountered countdowns
    private MultiAccountCountdown m_countdown;

    // These values maintain the threshold for the amount of emails processed and the time passed for all encountered countdowns
    private static final int MAX_EMAILS_BEFORE_SWITCHING_DIGESTION_STATE = 35;
    /**
     * 120 * 1000 = 120000 is computed in int and then widened to long. A much larger product would
     * need a long operand to avoid overflow.
     */
    private static final long MAX_TIME_BEFORE_SWITCHING_DIGESTION_STATE_MILLIS = 120 * 1000; // 2 minutes in milliseconds
    
    public BackgroundDigestionInitialSyncShortDigestOnlyStrategy() {
        // The countdown lives in this instance, so per-account progress is kept only while the
        // same strategy object is reused.
        m_countdown = new MultiAccountCountdown(MAX_EMAILS_BEFORE_SWITCHING_DIGESTION_STATE, MAX_TIME_BEFORE_SWITCHING_DIGESTION_STATE_MILLIS);
    }

    // The selection for the current iterator. Selects the emails that are to be fed for the current account with a COMPLETE loaded status
    public static final String MESSAGE_SELECTION = "engineFeed=? AND accountKey=? AND flagLoaded=?";


    /**
     * the amount of time needed for an email that was digested as part of this strategy to timeout.
     * It is short so a large number of emails can be digested and we can still switch between digestion
     * states in a reasonable amount of time
     */
    public static final long DIGESTION_TIMEOUT_FOR_EMAILS_HANDLED_WITH_THIS_STRATEGY = 5 * 1000; // 5 seconds in milliseconds

}
