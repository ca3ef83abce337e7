package com.valvoza.engine.common;

import android.content.Context;
import android.content.Intent;

import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.engine.EngineDigestionResult;
import com.valvoza.engine.service.BackgroundEmailInfo;
import com.valvoza.engine.service.MarkEngineFeedTypeOnEmailService;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class is used to manage what needs to be done when new email is digested or not
 * 
 * An email may time out once; after more timeouts it is marked as not-for-feeding.
 *
 */
public final class DigestEmailCallback implements Callback<EngineDigestionResult> {

    
    private static final Logger LOG = Logger.getLogger(DigestEmailCallback.class);

    
    // max allowed timeouts for email digestion.
    private static final int MAX_ALLOWED_TIMEOUTS_FOR_EMAIL = 1;

    
    /** time when email digestion started */
    private final long m_digestStartTime;
    
    /** context */
    private final Context m_context;
    
    /** id of current email account */
    private final long m_accountId;
    
    /** id of current email */
    private final long m_newEmailId;

    /** 
     * Constructor that set all passed values. 
     */
    public DigestEmailCallback(long digestionStartTime, BackgroundEmailInfo emailInfo) {
        m_digestStartTime = digestionStartTime;
        m_context = emailInfo.context;
        m_accountId = emailInfo.currentEmailAccountId;
        m_newEmailId = emailInfo.currentEmailId;
    }    
    
    /** 
     * Constructor that set all passed values. 
     */
    public DigestEmailCallback(long digestionStartTime, Context c, long accountId, long newEmailId) {
        m_digestStartTime = digestionStartTime;
        m_context = c;
        m_accountId = accountId;
        m_newEmailId = newEmailId;
    }
    /**
     * Called when digestion result is ready. Mark email as digested by engine (set
     * its feedbyengine flag).
     * 
     * @param digestionResult
     *            the digestion result
     */
    @Override
    public void onResult(EngineDigestionResult digestionResult) {
        //no result: email was already digested, just mark it as fed again
        if ((digestionResult == null) || (digestionResult.pceIntegerResult == null)) {
            LOG.info("onResult () digestEmail not needed - already digested ,just mark as Fed again !!");
            // Marked with status OK so the email counts as fed even though no digestion happened
            // here.
            markEmailAsFeedByEngine(m_context, Long.toString(m_accountId), m_newEmailId, ExternalResultsStatus.OK);
            return;
        }
        
        if (digestionResult.shouldInvalidateForever) {
            // Returns without marking the email as fed; it is marked not-for-feeding instead.
            invalidateTaskForever();
            return;
        }
        
        IntegerResult result = digestionResult.pceIntegerResult;
        // Elapsed time since the start time the caller passed in, used only in log messages: start
        // at 1000 ms and result at 1450 ms gives 450.
        long totalTime = System.currentTimeMillis() - m_digestStartTime;
        //handle successful digestion
        if (result.getStatus() == ExternalResultsStatus.OK) {
            if (LOG.isInfoEnabled()) {
                LogMF.info(LOG, "onResult () digestEmail successfully in {0} milli , id ={1} ",totalTime,result);
            }
        }
        //handle digestion stopped, need to digest again.
        else if (result.getStatus() == ExternalResultsStatus.STOPPED) {
            // timed-out too many times?
            if (digestionResult.timeoutCount > MAX_ALLOWED_TIMEOUTS_FOR_EMAIL) {
                // mark no-for-feeding so we'll never re-digest it
                LOG.warn(String.format(
                        "Email %d has timed-out too many times. We'll mark it as not-for-feeding and it'll be displayed as original", m_newEmailId));
                
                // With the limit at 1, a first timeout (count 1) is still marked fed with STOPPED;
                // a second (count 2) marks the email not-for-feeding.
                Intent intent = MarkEngineFeedTypeOnEmailService.getIntentToMarkAsNotForFeeding(
                                                                                        m_context, 
                                                                                        Long.toString(m_accountId), 
                                                                                        m_newEmailId); 
                m_context.startService(intent);
                // Returns so the email is not also marked as fed after being marked
                // not-for-feeding.
                return;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("onResult () digestEmail stopped , need to redigest it again!!");
                }
            }
        }
        else {
            // Any other status is only logged, then falls through and is marked fed with that
            // status.
            LogMF.info(LOG, "onResult () digestEmail result status is NOT OK, in {0} milli - status - {1}!!", totalTime, result.getStatus().toString());
        }

        // mark as feed by engine - even if it errored
        markEmailAsFeedByEngine(m_context, Long.toString(m_accountId), m_newEmailId, result.getStatus());
    }
    
    /**
     * Marks email that it was feed in the engine, by a service.
     * 
     * @param emailId
     *            id of email
     * @param accountId
     *            id of current account
     * @param externalResultsStatus
     *            the status
     */
    private void markEmailAsFeedByEngine(Context context, String accountId, long emailId, ExternalResultsStatus externalResultsStatus) {
        if (LOG.isDebugEnabled()) {
            LogMF.debug(LOG, "markEmailAsFeedByEngine() - about to mark new email feed in Native db for emailId= {0} , accountId={1} by service", emailId, accountId);
        }

        Intent intent = MarkEngineFeedTypeOnEmailService.getIntentToMarkAsFed(context, accountId, emailId, externalResultsStatus);
        // The marking is done by a service started through an intent, so this returns before the
        // database is updated.
        context.startService(intent);
    }

    private void invalidateTaskForever(){
        String accountId = Long.toString(m_accountId);
        if (LOG.isDebugEnabled()) {
            LogMF.debug(LOG, "invalidateTaskForever() - about to mark email as invalid (status UNKNOWN_ERROR and not-for-feeding) for emailId={0}, accountId={1} by service", m_newEmailId, accountId);
        }
        // Called directly instead of through startService, as the other marking paths do.
        MarkEngineFeedTypeOnEmailService.markAsNotForFeedingSync(m_context, accountId, m_newEmailId);
    }
}
