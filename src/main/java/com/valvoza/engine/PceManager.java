/*
 * Holds the single bridge to the PCE digestion service and its users manager, both set by
 * initializeAndStart, which must run first. syncDigest records the client id of the email for the
 * length of the PCE call. stopCurrentTask uses that id to count timeout stops per email, and
 * getNumberOfTimeoutsForEmailId reads those counts back. When digestion reports an unknown user,
 * the user is added and the email digested once more.
 */
package com.valvoza.engine;

import com.valvoza.commons.interfaces.IPCE;
import com.valvoza.commons.interfaces.IUsersManagerActions;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.loading.PceInterfaceGetter;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * PceManager is a bridge between the engine and the PCE.
 */
public class PceManager implements IPceManager {
    private static Logger LOG = Logger.getLogger(PceManager.class);
    /**
     * Created eagerly at class load, so getInstance needs no locking. The instance stays unusable
     * until initializeAndStart succeeds.
     */
    private static final PceManager s_instance = new PceManager();
    /*
     * Needed interfaces
     */
    private IPCE m_pce;
    private IUsersManagerActions m_usersManager;
    /* A map from the client eMail id to number of times it caused a time-out*/
    private HashMap<String,Integer> m_emailIdToTimoutCountdown = new HashMap<>();
    /**
     * Volatile because stopCurrentTask may run on a timer thread while syncDigest sets and clears
     * this on the digesting thread.
     */
    private volatile String m_currentEmailClientIdInEngine = null;


    /*
     * C'tor *
     */
    private PceManager() {
    }

    /**
     * Initialization of all required components
     *
     */
    public boolean initializeAndStart(PceInterfaceGetter interfaceGetter) {
        // A null getter leaves both interfaces unchanged.
        if (interfaceGetter == null) {
            return false;
        }

        m_pce = interfaceGetter.getPce();
        m_usersManager = interfaceGetter.getUsersManagerActions();

        // Success depends only on the PCE interface. A null users manager is not detected here.
        return (m_pce != null);

    }

    /**
     *
     * @return The current instance of {@link PceManager}, that is hopefully initialized.
     * Use {@link #initializeAndStart(PceInterfaceGetter)} to initialize.
     */
    public static PceManager getInstance() {
        return s_instance;
    }

    /**
     * Digest data and return the result.
     */
    @Override
    public IntegerResult syncDigest(PCEEmailData emailData) {

        // Matches the interface contract: null data yields a null result without touching the PCE.
        if (emailData == null)
        {
            LOG.warn("Tried to digest email with wrong emailData (null)");
            return null;
        }

        if(LOG.isDebugEnabled())
        {
            LOG.debug(String.format("Digesting eMail: entryId - %s", emailData.clientId));
        }

        m_currentEmailClientIdInEngine = emailData.clientId;
        IntegerResult result;
        try {
            result = m_pce.digest(emailData);
        } finally {
            m_currentEmailClientIdInEngine = null;
        }

        // Only one retry is made. Whatever the second digest returns, including the same status,
        // is passed back.
        if (result.getStatus() == ExternalResultsStatus.USER_DOESNT_EXIST) {
            if (LOG.isInfoEnabled()) {
                LOG.info("User does not exist - create new for id = " + emailData.userId);
            }
            m_usersManager.addUser(emailData.userId);
            result = m_pce.digest(emailData);

        }

        return result;
    }

    @Override
    public void syncDisableAddittionLearning(int msgId) {
    }

    @Override
    public void syncEnableAddittionLearning(int msgId) {
    }

    @Override
    public void stopCurrentTask(boolean isTimeout)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("StopCurrentTask() - Ask the engine to stop current task");
        }

        // The count is taken before asking the PCE to stop, while the id set by syncDigest can
        // still be read.
        handletTimeoutCounting(isTimeout);

        m_pce.stopDigestion();
    }


    /**
     * Clear pce data base.
     */
    public void clearDataBase()
    {
        try
        {
            // Any failure is logged and swallowed, so callers get no signal that clearing failed.
            LOG.debug("clearDataBase()");
            m_usersManager.clearDB();
        }
        catch (Exception e)
        {
            LOG.error("ClearDataBase()- Failed: ", e);
        }
    }

    /**
     * Tell the engine that the next email enqueued should be processed with high priority
     */
    public void prepareForHighPriorityEmail()
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("The next email is high priority - letting engine know.");
        }

        m_pce.prepareForHighPriorityEmail();
    }

    /**
     * Tell the engine that the high priority emails are finished and the next email is normal priority
     */
    public void prepareForNormalPriorityEmail()
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("The next email is normal priority - letting engine know.");
        }

        m_pce.finishedHighPriorities();
    }

    private void handletTimeoutCounting(boolean isTimeout)
    {
        if (!isTimeout)
        {
            return;
        }

        String currClientIdInEngine = m_currentEmailClientIdInEngine; // Cache this in case the current client id changes while we're working

        // Null means no digest is in progress, so the timeout is not attributed to any email.
        if (currClientIdInEngine == null)
        {
            return;
        }

        // A new id is seeded with 0, so its first timeout stores 1, and a third timeout on the
        // same id stores 3.
        if (!m_emailIdToTimoutCountdown.containsKey(currClientIdInEngine))
        {
            m_emailIdToTimoutCountdown.put(currClientIdInEngine, 0);
        }

        int timeoutCountBeforeIncreasing = m_emailIdToTimoutCountdown.get(currClientIdInEngine);
        int timeoutCountAfterIncreasing = timeoutCountBeforeIncreasing + 1;
        m_emailIdToTimoutCountdown.put(currClientIdInEngine, timeoutCountAfterIncreasing);

        if (LOG.isDebugEnabled())
        {
            LOG.debug(String.format("handletStoppingBecauseOfTimeout() - the current" +
                    " email [%s] has been stopped %d times (this only counts stops that are marked as time-outs)",
                    currClientIdInEngine, timeoutCountAfterIncreasing));
        }
    }

    @Override
    public int getNumberOfTimeoutsForEmailId(String emailClientId) {
        // Ids never stopped by a timeout report 0, so a missing key is never unboxed.
        if (!m_emailIdToTimoutCountdown.containsKey(emailClientId))
        {
            return 0;
        }
        return m_emailIdToTimoutCountdown.get(emailClientId);
    }

    @Override
    public boolean clearStaticCache()
    {
        // Before initialization there is no PCE, so nothing is cleared and false is returned.
        if (m_pce != null) {
            return m_pce.clearStaticCache();
        }
        return false;
    }
}
