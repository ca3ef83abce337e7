package com.valvoza.engine.service.strategies;

import android.os.BatteryManager;

import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.emailcommon.BatteryStatusReporter;
import com.valvoza.emailcommon.provider.BackgroundDigestionState;
import com.valvoza.engine.EngineDigestTaskAdder;
import com.valvoza.engine.common.ActionPriority;
import com.valvoza.engine.common.DigestEmailCallback;
import com.valvoza.engine.service.BackgroundEmailInfo;
import com.valvoza.engine.service.BackgroundEmailsTableIterator;
import com.valvoza.engine.service.IterationBackgroundDigestionStateHelper;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The lowest-class strategy for handling email digestion in the background. This strategy is only used when we know there are no
 * emails that need to be handled fast. <br/>
 * Since battery life is an issue in this mode, a few special approaches are taken: <br/>
 * <ul>
 *  <li>a minimal amount of time needs to pass between different iterations, to avoid sending too many digest tasks and thus keeping the battery active too much time</li>
 *  <li>there is a max amount of emails that can be handled per iteration</li>
 *  <li>when a new email is encountered, the account moves to the standard digestion state</li>
 * </ul>
 */
public class BackgroundDigestionNoUrgentEmailsStrategy implements IBackgroundDigestionStrategy {
    
    private static Logger LOG = Logger.getLogger(BackgroundDigestionNoUrgentEmailsStrategy.class);
    
    public static final long DAY_MILLIS = 86400000L;
    
    public static final long MINUTE_MILLIS = 60000L;
    
    // The arguments for MESSAGE_SELECTION
    public static final String[] MESSAGE_SELECTION_ARGS = 
        { String.valueOf(0), String.valueOf(1),
            String.valueOf(ExternalResultsStatus.STOPPED.toInt()), String.valueOf(1) };
    
    /** Max number of emails digested per iteration when the device is not plugged in */
    private static int MAX_EMAILS_TO_DIGEST_PER_ITERATION_WHEN_NOT_PLUGGED = 2; 

    /** We allow more emails to be digested when we are connected to the USB */
    private static int MAX_EMAILS_TO_DIGEST_PER_ITERATION_WHEN_PLUGGED_TO_USB = 3; 

    /** We allow even more emails to be digested when we are connected to the AC */
    private static int MAX_EMAILS_TO_DIGEST_PER_ITERATION_WHEN_PLUGGED_TO_AC = 5; 

    // This selects all the emails that are suitable for the current strategy:
    // Emails that are fully loaded, and either (a) have the first engine feed type or 
    // (b) have the second engine feed type, as well as a stopped digest status
    public static final String MESSAGE_SELECTION = 
        "(engineFeed=? OR " + 
            "( engineFeed=? AND digestStatus=? ) " + 
        ")" + 
        " AND " + 
            "flagLoaded=?";

    /** The guard keeping the max age to interpret emails at as either "not urgent" (old emails, to be handled here)  or "urgent" (new emails, process right now) */ 
    public static final long MAX_AGE_OF_EMAIL_THAT_TRIGGERS_TRANSITION_TO_STANDARD_MODE_MILLIS = DAY_MILLIS;
    
    /** This defines the min amount of time that needs to pass if the device is not plugged to anything between iterations of this strategy */
    public static final long MIN_TIME_BETWEEN_ITERATIONS_ENQUEUING_EMAILS_WEHN_UNPLUGGED = 2 * 60 * 1000; // 2 minutes 
    
    /** This defines the min amount of time that needs to pass if the device is plugged to USB between iterations of this strategy */
    public static final long MIN_TIME_BETWEEN_ITERATIONS_ENQUEUING_EMAILS_WHEN_PLUGGED_TO_USB = 60 * 1000; // 1 minute
    
    /** This defines the min amount of time that needs to pass if the device is plugged to AC between iterations of this strategy */
    public static final long MIN_TIME_BETWEEN_ITERATIONS_ENQUEUING_EMAILS_WHEN_PLUGGED_TO_AC = 60 * 1000; // 1 minute
    
    /**
     * the amount of time needed for an email that was digested as part of this strategy to timeout.
     */
    public static final long DIGESTION_TIMEOUT_FOR_EMAILS_HANDLED_WITH_THIS_STRATEGY = 60 * 1000; // 1 minute in milliseconds

    
    /** The number of emails handled in the current iteration. */
    private int m_numOfHandledEmailsOnThisIterator = 0;
    
    /** The last time stamp we sent a digest task out */
    private long m_lastEnqueueTime = -1;
    
    /**
     * For logging purposes, this value is used to hold the last battery plugged state.
     * The goal is to log the status only when a change in the state occurs (to know we switched state, but prevent us from flooding the logs)
     */
    private int m_lastKnownBatteryStateForLogging = -1;
    
    /**
     * Processes the current email. If needed, it adds it to the email digestion queue.<BR />
     * @param emailsIterator - the iterator object that allows the access to emails. The iterator should point to
     *        the specific email that needs to be processed.
     * @param digestionStateHelper - the helper object that allows to access digestion-state-related attributes and
     *        moves between digestion states.
     * @return a boolean indicating whether the current email was handled (enqueued or ignored)
     *      true - the email was handled accordingly (either sent to be digested or ignored)
     *      false - the account was moved to the standard digestion state
     */
    @Override
    public boolean handleCurrentEmail(BackgroundEmailsTableIterator emailsIterator, IterationBackgroundDigestionStateHelper digestionStateHelper) {

        // Recomputed for every email, so plugging or unplugging a charger changes the limits in
        // the middle of an iterator.
        EmailHandlingInfo emailHandlingInfo = getCurrentEmailHandlingInfo(emailsIterator, digestionStateHelper);
        long now = System.currentTimeMillis();

        // The pause is checked only while nothing has been counted in this iterator; once the
        // first email is enqueued, the rest skip this check. m_lastEnqueueTime starts at -1, so
        // the very first check passes. Example: unplugged with one active account, a call 90000 ms
        // after the last enqueue gives 90000 < 120000, and the email is skipped.
        if (m_numOfHandledEmailsOnThisIterator == 0 && (now - m_lastEnqueueTime) < emailHandlingInfo.minTimeBetweenIterations) {
            // The first time we try enqueuing in this iteration, check for the time that has passed between enqueues. If not enough time has elapsed, we will not add the digest task
            if (LOG.isTraceEnabled()) {LogMF.trace(LOG, "handleCurrentEmail() only [{0}] millis passed since the last enqueue, and we need at least [{1}] to pass before we do another iteration. Ignoring email with id [{2}]", (now - m_lastEnqueueTime), emailHandlingInfo.minTimeBetweenIterations, emailsIterator.getCurrentEmailId()); }
            // The counter stays 0, so every later email in the iterator meets the same check.
            // Skipped emails are not age-checked, so the account stays in this state while
            // throttled.
            return true; // The email was handled (ignored). return accordingly
        }
        
        // Emails past the limit are counted too. The counter is reset only in preProcessIterator,
        // so the limit applies per iterator.
        m_numOfHandledEmailsOnThisIterator++; 
        
        // Example: on USB the limit is 3, so the fourth and later emails are not enqueued but are
        // still age-checked.
        if (m_numOfHandledEmailsOnThisIterator > emailHandlingInfo.maxEmailsToDigestInIteration) {
            
            // Logs only when the counter first passes the limit, giving one line per iterator.
            if (m_numOfHandledEmailsOnThisIterator == (emailHandlingInfo.maxEmailsToDigestInIteration + 1) && LOG.isDebugEnabled()) { 
                LOG.debug("handleCurrentEmail() we have already digested enough emails in this iteration - we will ignore all the rest of the emails in this iteration. Current email msg id = " + emailsIterator.getCurrentEmailId()); 
            }

            // In any case, we should check again if this email is new enough to make us switch strategies
            return !moveStrategyIfNeeded(emailsIterator, digestionStateHelper);
        }

        if (LOG.isInfoEnabled()) { LOG.info("handleCurrentEmail() try digest Email with message id = " + emailsIterator.getCurrentEmailId()); }

        BackgroundEmailInfo emailInfo = emailsIterator.getCurrentEmailInfo();
        // Queue order 1; the initial-sync strategies use 2 and 3.
        EngineDigestTaskAdder.getInstance().syncAddDigestTask(emailInfo, ActionPriority.PRIORITY_LOWEST,
            new DigestEmailCallback(System.currentTimeMillis(), emailInfo)      
        );
        // Set only when a task is sent, using the time taken before the enqueue call. Skipped
        // emails therefore never move the start of the next pause.
        m_lastEnqueueTime = now;


        // the email was sent to be digested; check whether the account needs to move to the standard strategy
        return !moveStrategyIfNeeded(emailsIterator, digestionStateHelper);
    }

    /**
     * Builds and returns the min time needed to pass between digestion iterations using this strategy, as well as the max number of emails that can be handled in each iteration.
     * This method takes into account the current battery conditions of the device, as well as the number of active accounts
     * @param emailsIterator
     * @param digestionStateHelper - the helper for this digestion iterator processing 
     * @return
     */
    private EmailHandlingInfo getCurrentEmailHandlingInfo(BackgroundEmailsTableIterator emailsIterator, IterationBackgroundDigestionStateHelper digestionStateHelper) {
        
        // Unplugged values are the default. Any plugged value other than USB or AC, including 0,
        // keeps them.
        int maxEmailsToDigestInIteration = MAX_EMAILS_TO_DIGEST_PER_ITERATION_WHEN_NOT_PLUGGED;
        
        // Always computed, but the USB and AC branches replace it with a fixed 60000 ms.
        long minTimeBetweenIterations = getMinTimeBetweenIterationsWhenUnplugged(digestionStateHelper); 

        long emailId = -1;
        // preProcessIterator calls this before the iterator points at a row, so the id stays -1
        // there. The id is used only in log lines.
        if (!emailsIterator.isBeforeFirst()) emailId = emailsIterator.getCurrentEmailId();

        // check the current battery status
        BatteryStatusReporter.BatteryStatus batteryStatus = BatteryStatusReporter.getCurrentBatteryStatus(digestionStateHelper.getContext());
        if (batteryStatus.getPlugged() == BatteryManager.BATTERY_PLUGGED_USB) {
            // we are connected to the USB, so we will allow ourselves to digest more emails per iteration
            if (LOG.isDebugEnabled()) { 
                // The last logged state is updated only while debug logging is on, so one line is
                // written per change of plug state.
                if (m_lastKnownBatteryStateForLogging != BatteryManager.BATTERY_PLUGGED_USB) {
                    LOG.debug("getCurrentEmailHandlingInfo() - we are plugged to USB, so from now we will allow ourselves to digest more than if we would have been unplugged. Email message id = " + emailId);
                    m_lastKnownBatteryStateForLogging  = BatteryManager.BATTERY_PLUGGED_USB;
                }
            }
            maxEmailsToDigestInIteration = MAX_EMAILS_TO_DIGEST_PER_ITERATION_WHEN_PLUGGED_TO_USB;
            minTimeBetweenIterations = MIN_TIME_BETWEEN_ITERATIONS_ENQUEUING_EMAILS_WHEN_PLUGGED_TO_USB;
        } else if (batteryStatus.getPlugged() == BatteryManager.BATTERY_PLUGGED_AC) {
            // we are connected to the AC, so we will allow ourselves to digest more than in the unplugged and the USB scenarios
            if (LOG.isDebugEnabled()) { 
                if (m_lastKnownBatteryStateForLogging != BatteryManager.BATTERY_PLUGGED_AC) {
                    LOG.debug("getCurrentEmailHandlingInfo() we are plugged to AC, so from now we will allow ourselves to digest more than if we would have been unplugged or plugged to USB. Email message id = " + emailId);
                    m_lastKnownBatteryStateForLogging  = BatteryManager.BATTERY_PLUGGED_AC;
                }
            }
            maxEmailsToDigestInIteration = MAX_EMAILS_TO_DIGEST_PER_ITERATION_WHEN_PLUGGED_TO_AC;
            minTimeBetweenIterations = MIN_TIME_BETWEEN_ITERATIONS_ENQUEUING_EMAILS_WHEN_PLUGGED_TO_AC;
        } else {
            // 4 marks the "not plugged" state for logging
            if (LOG.isDebugEnabled() && m_lastKnownBatteryStateForLogging != 4) {
                LOG.debug("getCurrentEmailHandlingInfo() we are not plugged in to AC or USB, so we will digest normally (slowly!). Email message id = " + emailId);
                m_lastKnownBatteryStateForLogging = 4;
            }
        }
        

        return new EmailHandlingInfo(maxEmailsToDigestInIteration, minTimeBetweenIterations);
    }
    
    /**
     * Returns the min amount of time that needs to pass from the last enqueue, in case we are not charging. We return a more conservative amount of time
     * if more accounts are active
     * @param digestionStateHelper - the helper to get the number of active accounts
     * @return the amount of min time between iterations for the current state of accounts
     */
    private long getMinTimeBetweenIterationsWhenUnplugged(IterationBackgroundDigestionStateHelper digestionStateHelper) {
        
        // A null helper gets the single-account pause of 120000 ms.
        if (digestionStateHelper == null) return MIN_TIME_BETWEEN_ITERATIONS_ENQUEUING_EMAILS_WEHN_UNPLUGGED;
        int numActiveAccounts = digestionStateHelper.getNumberOfActiveAccounts();
        if (numActiveAccounts <= 1) return MIN_TIME_BETWEEN_ITERATIONS_ENQUEUING_EMAILS_WEHN_UNPLUGGED;
        // Example: 3 active accounts give 3 * 120000 = 360000 ms and 4 give 480000 ms. From 5
        // accounts on, the pause is a flat 600000 ms. Zero or one account gets 120000 ms.
        if (numActiveAccounts < 5) return (numActiveAccounts * MIN_TIME_BETWEEN_ITERATIONS_ENQUEUING_EMAILS_WEHN_UNPLUGGED); // 2 to 4 accounts, we're more conservative 
        else return (10 * 60 * 1000); // 5 or more accounts, we're much more conservative
    }
    

    /**
     * Moves to the next digestion strategy if needed. It is needed if the email is new enough. 
     * @param emailsIterator
     * @return true if the strategy was moved, false if it wasn't moved
     */
    private boolean moveStrategyIfNeeded(BackgroundEmailsTableIterator emailsIterator,
            IterationBackgroundDigestionStateHelper digestionStateHelper) {
        
        long now = System.currentTimeMillis();
        // A timestamp in the future gives a negative age, which counts as new. The limit is
        // 86400000 ms (24 hours); an email 3 hours old has age 10800000 and moves the account.
        long emailAge = now - emailsIterator.getCurrentEmailTimestamp();
        // check how "old" the email is - if the email is "new enough" (as defined by MAX_AGE_OF_EMAIL_THAT_TRIGGERS_TRANSITION_TO_STANDARD_MODE_MILLIS),
        // we need to switch the account's digestion strategy to the standard one
        if (emailAge < MAX_AGE_OF_EMAIL_THAT_TRIGGERS_TRANSITION_TO_STANDARD_MODE_MILLIS) {
            if (LOG.isInfoEnabled()) { 
                LogMF.info(LOG, "handleCurrentEmail() - the current email is new - has age [{0}] (timestamp [{1}]. We will now move to standard digestion strategy to properly handle new emails. email id - [{2}].", emailAge, emailsIterator.getCurrentEmailTimestamp(), emailsIterator.getCurrentEmailId());
                LOG.info(String.format("Moving account %d (current email is %d) to a new digestion state - %s", emailsIterator.getCurrentEmailAccountId(), emailsIterator.getCurrentEmailId(), BackgroundDigestionState.STANDARD_DIGEST_STATE));
            }
            // Move the current account to the standard strategy
            digestionStateHelper.setDigestionState(emailsIterator.getCurrentEmailAccountId(), BackgroundDigestionState.STANDARD_DIGEST_STATE);
            // Only the current email's account is moved. Other accounts keep this state until one
            // of their own emails is age-checked.
            return true;
        }
        return false;
    }

    /**
     * Defines whether this digestion strategy can work for the state of the given iterator. 
     * @return true - this strategy can handle the emails in this cursor and therefore they should be passed to iterateEmails().    
     *      false - the iterator is empty; all the accounts in this state were moved to the standard digestion state.
     */
    @Override
    public boolean preProcessIterator(BackgroundEmailsTableIterator emailsIterator,
            IterationBackgroundDigestionStateHelper digestionStateHelper) {

        // reset the counter of handled emails for the new iterator
        m_numOfHandledEmailsOnThisIterator = 0;
        
        // Here the result only feeds the debug line below. It also updates the last logged plug
        // state.
        EmailHandlingInfo emailHandlingInfo = getCurrentEmailHandlingInfo(emailsIterator, digestionStateHelper);
        long now = System.currentTimeMillis();
        if (m_numOfHandledEmailsOnThisIterator == 0 && (now - m_lastEnqueueTime) < emailHandlingInfo.minTimeBetweenIterations && LOG.isDebugEnabled()) {
            LogMF.debug(LOG, "preProcessIterator() only [{0}] millis passed since the last enqueue, and we need at least [{1}] to pass before we do anothher iteration. We will likely ignore emails during this iteration.", (now - m_lastEnqueueTime), emailHandlingInfo.minTimeBetweenIterations);
        }
        
        // an empty iterator means there are no emails left for this strategy
        if (emailsIterator.getCount() == 0) {
            // Move all the accounts using this state to the standard state
            if (LOG.isInfoEnabled()) { LOG.info("preProcessIterator() - the current iterator is empty (no emalis were found)" +
                    ". So the 'busy' period is over - we'll go back to the standard" +
                    "digestion strategy"); }
            // The selection has no accountKey condition, so one empty result moves every account
            // in NO_URGENT_EMAILS_STATE to the standard state, not only the creation account.
            digestionStateHelper.moveAllAccountsWithSpecifiedDigestionStateToOtherDigestionState(BackgroundDigestionState.NO_URGENT_EMAILS_STATE, BackgroundDigestionState.STANDARD_DIGEST_STATE);
            return false;
        }
        
        // the iterator is not empty, so it needs to be handled by iterateEmails() 
        return true;
    }
    
    /**
     * Returns the digestion state this strategy is meant to handle
     * @return
     */
    @Override
    public BackgroundDigestionState getCorrespondingDigestionState() {
        return BackgroundDigestionState.NO_URGENT_EMAILS_STATE;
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
     * The accountId is ignored; the same arguments are used for all accounts.
     * @return
     */
    @Override
    public String[] getMessageSeletionQueryArgs(long accountId) {
        // The same static array is returned for every account because the selection has no
        // accountKey. A change to an element would affect all later queries. The order is
        // engineFeed 0, engineFeed 1 with STOPPED digestStatus, then flagLoaded 1.
        return MESSAGE_SELECTION_ARGS;
    }

    /**
     * @return the amount of time this strategy will wait for the email's digestion to finish.
     */
    @Override
    public long getDigestionTimeout() {
        return DIGESTION_TIMEOUT_FOR_EMAILS_HANDLED_WITH_THIS_STRATEGY;
    }
    
    /**
     * Encapsulates data regarding the handling of an email, calculated using the current battery state
     * and the number of active accounts.
     */
    private class EmailHandlingInfo {
        
        /** Maximum number of digestion tasks that can be sent out for digestion in the current iteration */
        public final int maxEmailsToDigestInIteration;
        
        /** Min amount of time required between iterations */
        public final long minTimeBetweenIterations;
        
        /**
         * Built anew on every call to getCurrentEmailHandlingInfo; both fields are final.
         */
        public EmailHandlingInfo(int maxEmailsToDigestInIteration,  long minTimeBetweenIterations) {
            this.maxEmailsToDigestInIteration = maxEmailsToDigestInIteration;
            this.minTimeBetweenIterations = minTimeBetweenIterations;
        }
    }
}
