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
 * A background digestion strategy that digests the first email batch of an initial sync.
 * It moves the account to the short-digest-only state once the account's countdown (8 emails or 40 seconds) expires.
 */
public class BackgroundDigestionInitialSyncStrategy implements IBackgroundDigestionStrategy {
    
    private static Logger LOG = Logger.getLogger(BackgroundDigestionInitialSyncStrategy.class);
    
    private static final String ENGINE_FEED_TYPE_TO_BE_FED_STRING_VAL = String.valueOf(0);

    // This holds the value of the loaded status that indicates the email is completely loaded
    private static final String FLAG_LOADED_COMPLETE_STRING_VAL = String.valueOf(1);

    // These values maintain the threshold for the amount of emails processed and the time passed for all encountered countdowns
    private static final int MAX_EMAILS_BEFORE_SWITCHING_DIGESTION_STATE = 8;
    /**
     * 40 * 1000 = 40000 ms. Together with the 8-email limit, it sizes the countdown built in the
     * constructor.
     */
    private static final long MAX_TIME_BEFORE_SWITCHING_DIGESTION_STATE_MILLIS = 40 * 1000; // 40 seconds in milliseconds

    // The selection for the current iterator. Selects the emails that are to be fed for the current account with a COMPLETE loaded status
    public static final String MESSAGE_SELECTION = "engineFeed=? AND accountKey=? AND flagLoaded=?";

    // This maintains the amount of emails processed and the time passed for all encountered countdowns
    private MultiAccountCountdown m_countdown;

    public BackgroundDigestionInitialSyncStrategy() {
        // Each strategy instance has its own countdown object, so expiry here does not touch the
        // short-digest-only strategy's countdown.
        m_countdown = new MultiAccountCountdown(MAX_EMAILS_BEFORE_SWITCHING_DIGESTION_STATE, MAX_TIME_BEFORE_SWITCHING_DIGESTION_STATE_MILLIS);
    }

    /**
     * the amount of time needed for an email that was digested as part of this strategy to timeout.
     */
    public static final long DIGESTION_TIMEOUT_FOR_EMAILS_HANDLED_WITH_THIS_STRATEGY = 10 * 1000; // 10 seconds in milliseconds

    
    /**
     * Handles the email the iterator currently points to. If the countdown of the email's account has expired, the account
     * is moved to the short-digest-only digestion state instead.
     * @return true if the email was sent to be digested, false if the account was moved to another digestion state
     */
    @Override
    public boolean handleCurrentEmail(BackgroundEmailsTableIterator emailsIterator, IterationBackgroundDigestionStateHelper digestionStateHelper) {
        
        // Checked before every enqueue using the current email's account. An account can therefore
        // switch in the middle of an iterator that preProcessIterator accepted.
        if (m_countdown.hasCountdownForAccountExpired(emailsIterator.getCurrentEmailAccountId())) {
            // The timer for the current account holds a "expired" value, so we should move the account to the next stage in the cycle
            if (LOG.isInfoEnabled()) { LOG.info(String.format("Moving account %d (current email is %d) to a new digestion state - %s", emailsIterator.getCurrentEmailAccountId(), emailsIterator.getCurrentEmailId(), BackgroundDigestionState.INITIAL_SYNC_SHORT_DIGEST_ONLY_CYCLE)); }
            // Moves the account to the short-digest-only cycle, not the standard state. That
            // strategy then runs its own 35-email, 120000 ms countdown.
            digestionStateHelper.setDigestionState(emailsIterator.getCurrentEmailAccountId(), BackgroundDigestionState.INITIAL_SYNC_SHORT_DIGEST_ONLY_CYCLE);
            return false;
        }
        
        if (LOG.isInfoEnabled()) { LOG.info("handleCurrentEmail() try digest Email with message id = " + emailsIterator.getCurrentEmailId()); }

        // Send the email to be digested (queue order 3)
        BackgroundEmailInfo emailInfo = emailsIterator.getCurrentEmailInfo();
        // Queue order 3, the highest value among these strategies (short-digest-only uses 2,
        // no-urgent uses 1).
        EngineDigestTaskAdder.getInstance().syncAddDigestTask(emailInfo, ActionPriority.PRIORITY_ABOVE_NORMAL,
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

        // Keyed by the creation account id. An unseen account is accepted without a countdown
        // being started here.
        if (!m_countdown.accountEncountered(emailsIterator.getCreationAccountId())) {
            return true; // No countdown was started for this account yet
        }
            
        if (!m_countdown.hasCountdownForAccountExpired(emailsIterator.getCreationAccountId())) {
            // The timer for the current account is still running, and should be handled by this strategy
            return true;
        }
        
        // The timer for the current account holds a "expired" value, so we should move the account to the next stage in the cycle
        if (LOG.isInfoEnabled()) LOG.info(String.format("Moving account %d to a new digestion state - %s (when pre-processing iterator)", emailsIterator.getCreationAccountId(), BackgroundDigestionState.INITIAL_SYNC_SHORT_DIGEST_ONLY_CYCLE));
        // Reached only when the account was encountered and its countdown has expired.
        digestionStateHelper.setDigestionState(emailsIterator.getCreationAccountId(), BackgroundDigestionState.INITIAL_SYNC_SHORT_DIGEST_ONLY_CYCLE);
        return false;
    }

    /**
     * Returns the digestion state this strategy is meant to handle
     * @return
     */
    @Override
    public BackgroundDigestionState getCorrespondingDigestionState() {
        // This strategy serves the first digestion batch. The state it moves accounts into is a
        // different one.
        return BackgroundDigestionState.INITIAL_SYNC_FIRST_DIGESTION_BATCH;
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
        // Argument order follows the placeholders in MESSAGE_SELECTION. For account 12 the result
        // is {"0", "12", "1"}.
        String[] MESSAGE_SELECTION_ARGS = { ENGINE_FEED_TYPE_TO_BE_FED_STRING_VAL, String.valueOf(accountId), FLAG_LOADED_COMPLETE_STRING_VAL };
        
        return MESSAGE_SELECTION_ARGS;
    }

    /**
     * @return the amount of time this strategy will wait for the email's digestion to finish.
     */
    @Override
    public long getDigestionTimeout() {
        // 10000 ms per email, twice the short-digest-only timeout.
        return DIGESTION_TIMEOUT_FOR_EMAILS_HANDLED_WITH_THIS_STRATEGY;
    }
}
