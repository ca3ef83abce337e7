/*
 * Runs one queued email digest job and reports the outcome to a callback, while another thread may
 * cancel it at any time. run checks the invalid flag, skips emails the database already holds,
 * calls the manager's synchronous digest, and wraps the status with the email's timeout count. The
 * failure, success and invalidation paths each claim the same AtomicBoolean before calling back,
 * so only one of those three results reaches the callback. setPce must be called before a digest
 * run reaches the manager.
 */
package com.valvoza.engine.tasks;

import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.engine.EngineDigestionResult;
import com.valvoza.engine.IPceManager;
import com.valvoza.engine.common.Callback;
import com.valvoza.engine.common.PceTaskType;
import com.valvoza.engine.db.DBManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class PceTaskRunner<TParam, TResult>  implements IPceTask {


    private static Logger LOG = Logger.getLogger(PceTaskRunner.class);


    /**
     * Null until setPce; run dereferences it for the digest and the timeout count.
     */
    private IPceManager m_pce;
    /**
     * Written in run's finally block on every exit, early returns included, and read by
     * invalidateTaskForever to skip a pointless invalidation.
     */
    private volatile boolean m_finishedRunning = false;

    /**
     * This will be set to true if the Callback of this class will not be used, even if the task is executed
     */
    private volatile boolean m_markedAsInvalid = false;

    /**
     * Set by whichever of run and invalidateTaskForever delivers the digest or invalidation result first.
     */
    private final AtomicBoolean m_resultDelivered = new AtomicBoolean(false);

    /**
     * Cast to PCEEmailData wherever it is used, in logging as well as digesting, so other
     * parameter types fail with ClassCastException.
     */
    private TParam m_param;

    /**
     * Only DIGEST_PCE_TASK has a case; any other value makes run exit without a callback, only
     * setting the finished flag.
     */
    private int m_taskType;

    private int m_priority;

    private Callback<TResult> m_callback;

    private final String m_taskId;

    /**
     * Used only in toString.
     */
    private long m_timestampForLogging;

    public PceTaskRunner(TParam param, int taskType, int priority, String taskId, long timestamp,
            Callback<TResult> callback) {
        super();
        this.m_param = param;
        this.m_taskType = taskType;
        this.m_priority = priority;
        this.m_callback = callback;
        this.m_taskId = taskId;
        this.m_timestampForLogging = timestamp;
    }

    /**
     * Delivers at most one callback per call, and the finally block marks the task finished
     * whichever path returns.
     */
    @Override
    public void run() {
        TResult result = null;

        try {
            // A task invalidated before it starts never calls back here, since
            // invalidateTaskForever already delivered its own result.
            if (m_markedAsInvalid) {
                if (LOG.isDebugEnabled()) {
                    LogMF.debug(LOG, "run() - Before starting digest task with user id ={0},client id={1} we'll abort the task because it was marked as invalid.",
                            ((PCEEmailData) m_param).userId,
                            ((PCEEmailData) m_param).clientId);
                }
                return;
            }
          

            IntegerResult intResult = null;
            switch (m_taskType) {

                // digest task
                case PceTaskType.DIGEST_PCE_TASK:

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("run() - start digest task");
                    }
                    // An email already stored gets a null callback result rather than an
                    // EngineDigestionResult, and this path does not claim the delivery flag.
                    if(DBManager.getInstance().isEmailExist(Long.valueOf(((PCEEmailData) m_param).userId),
                            ((PCEEmailData) m_param).clientId)){
                        if (LOG.isInfoEnabled()) {
                            LogMF.info(LOG, "run() -Email with user id ={0},client id={1} already digested - just return.",
                                    ((PCEEmailData) m_param).userId,
                                    ((PCEEmailData) m_param).clientId);
                        }
                        m_callback.onResult(null);
                        return;
                    }
                    // Exceptions are logged and swallowed, leaving intResult null so the failure
                    // branch below handles them.
                    try {
                        intResult = m_pce.syncDigest((PCEEmailData) m_param);
                    } catch (Exception e) {
                        LOG.error("run() - Digest task email error !!", e);
                    }
                    // PceProxy turns a digest failure into a null result.
                    if (intResult == null) {
                        // Failure result: UNKNOWN_ERROR with value -1, zero timeouts and false,
                        // where the invalidation result passes true.
                        if (!m_markedAsInvalid && m_resultDelivered.compareAndSet(false, true)) {
                            m_callback.onResult((TResult) new EngineDigestionResult(new IntegerResult(
                                    ExternalResultsStatus.UNKNOWN_ERROR, -1), 0, false));
                        }
                        break;
                    }
                    // Drops the result if invalidation happened during the digest, or if
                    // invalidateTaskForever claimed delivery first.
                    if (m_markedAsInvalid || !m_resultDelivered.compareAndSet(false, true)) {
                        if (LOG.isDebugEnabled()) {
                            LogMF.debug(LOG, "run() - After digest task with user id ={0},client id={1}. The task was marked as invalid, so we will not do anything with the result.",
                                    ((PCEEmailData) m_param).userId,
                                    ((PCEEmailData) m_param).clientId);
                        }
                        return;
                    }
                    
                    if (LOG.isInfoEnabled()) {
                        LogMF.info(LOG, "run() -Digest task finished with status : {0}!", intResult.getStatus()
                                .toString());
                    }
                    
                    // The timeout count is looked up by client id, not user id.
                    EngineDigestionResult engineDigestionResult = new EngineDigestionResult(intResult,
                            m_pce.getNumberOfTimeoutsForEmailId(((PCEEmailData) m_param).clientId), false);
                    
                    result = (TResult) engineDigestionResult;
                    m_callback.onResult(result);
                    break;

            }
        } finally {
            m_finishedRunning = true;
        }
    }

    @Override
    public void setPce(IPceManager pce) {
        this.m_pce = pce;
    }

    @Override
    public int getPriority() {
        return m_priority;
    }

    public void setPriority(int priority) {
        this.m_priority = priority;
    }

    @Override
    public int getTaskType() {
        return this.m_taskType;
    }

    public String getTaskId() {
        return m_taskId;
    }

    public String toString() {
        return String.format("PceTaskRunner [priority=%s, taskId=%s, timestamp=%s]", m_priority, m_taskId,
                m_timestampForLogging);
    }

    /**
     * True once run has returned by any path, even when no callback was made.
     */
    @Override
    public boolean hasFinishedRunning() {
        return m_finishedRunning;
    }

    /**
     * Marks the task invalid once; later calls do nothing. If run has not finished or delivered its result, the callback
     * at once gets an UNKNOWN_ERROR result with value -1, zero timeouts and the true flag.
     */
    public void invalidateTaskForever() {
        // Repeated calls return here, so the callback fires at most once from this method.
        if (m_markedAsInvalid) {
            if (LOG.isDebugEnabled()) {
                LogMF.debug(LOG, "invalidateTaskForever() - Called although the task is already marked as invalid - doing nothing. user id={0}, client id={1}",
                        ((PCEEmailData) m_param).userId,
                        ((PCEEmailData) m_param).clientId);
            }
            return;
        }
        this.m_markedAsInvalid = true;
        // The flag stays set, but a finished task gets no callback from here.
        if (this.m_finishedRunning) {
            if (LOG.isDebugEnabled()) {
                LogMF.debug(LOG, "invalidateTaskForever() - Called although the task has already finished running - doing nothing. user id={0}, client id={1}",
                        ((PCEEmailData) m_param).userId,
                        ((PCEEmailData) m_param).clientId);
            }
            return;
        }
        // Loses the race when run has already claimed delivery, avoiding a second callback.
        if (!m_resultDelivered.compareAndSet(false, true)) {
            return;
        }
        EngineDigestionResult digestionResult = new EngineDigestionResult(new IntegerResult(ExternalResultsStatus.UNKNOWN_ERROR,
                -1),
                0, true);
        m_callback.onResult((TResult) digestionResult);
    }

}
