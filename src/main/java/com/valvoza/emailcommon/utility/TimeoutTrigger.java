package com.valvoza.emailcommon.utility;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * A class for triggering an event after a specific amount of time.
 */
public class TimeoutTrigger {
  /**
   * Expiration minus creation gives back the requested interval, so a pending trigger keeps its
   * full length when it starts later.
   */
  private class TriggerInfo {
    public int triggerId;
    public long timestampOfExpiration;
    public long timestampOfCreation;

    public TriggerInfo(final int triggerId,
        final long timestampOfExpiration, final long timestampOfCreation) {
      this.triggerId = triggerId;
      this.timestampOfExpiration = timestampOfExpiration;
      this.timestampOfCreation = timestampOfCreation;
    }
  }

  /**
   * Worker wait when no trigger is active; the worker also returns to this after each trigger
   * fires.
   */
  private static final long DEFAULT_TIMEOUT_CHECKING_INTERVAL_MILLIS = 10 * 1000;

  private static final Logger LOG = Logger.getLogger(TimeoutTrigger.class);
  /**
   * Volatile so that the close methods called on other threads stop the worker loop.
   */
  private volatile boolean m_isRunning;
  private final Object m_waitObject = new Object();
  IIntLongCallbale m_callback;
  TriggerInfo m_currTriggerInfo = null;
  TriggerInfo m_pendingTriggerInfo = null;
  
  /**
   * The worker thread starts at once. An exception escaping handleTimeout ends it for good.
   */
  private TimeoutTrigger(final IIntLongCallbale callback) {
    m_callback = callback;
    m_isRunning = true;
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          handleTimeout();
        } catch(final Exception e) {
          LogMF.error(LOG, 
              e, "Encountered an unexpected problem running timeout thread. The thread will be stopped.", null);
        }
      }
    }).start();
  }

  /**
   * create and start timeout trigger.
   */
  public static TimeoutTrigger createAndStartTimeoutTrigger(final IIntLongCallbale callback) {
    return new TimeoutTrigger(callback);
  }
  
  /**
   * Start a trigger that would fire after the specified timeout interval. 
   * Cancel any previous trigger.
   * @param triggerId used to identify the trigger in the callback's run method.
   * @param timeoutInterval the timeout interval. Timeout will be triggered after this interval has
   *                        passed.
   */
  public void startTrigger(final int triggerId, final long timeoutInterval) {
    synchronized (m_waitObject) {
      final long currentTime = System.currentTimeMillis();
      // Replaces any current trigger; the pending trigger is left as is.
      m_currTriggerInfo = new TriggerInfo(triggerId, currentTime+timeoutInterval, currentTime);
      // Wakes the worker so it recomputes its sleep from the new expiration.
      m_waitObject.notify();
    }
  }

  /**
   * Start a trigger that would fire after the specified timeout interval. 
   * Do not cancel any previous trigger. This trigger will be started only after the current trigger
   * expires.
   * This also means that the parameters of currently pending trigger will be replaced.
   *
   * @param triggerId used to identify the trigger in the callback's run method.
   * @param timeoutInterval the timeout interval. Timeout will be triggered after this interval has
   *                        passed.
   */
  public void startTriggerAfterCurrentTriggerExpires(final int triggerId, final long timeoutInterval) {
    synchronized (m_waitObject) {
      if (m_currTriggerInfo != null)
      {
        final long currentTime = System.currentTimeMillis();
        // There is a single pending slot, so a later call overwrites an earlier pending trigger.
        m_pendingTriggerInfo = new TriggerInfo(triggerId, currentTime+timeoutInterval, currentTime);
      } else {
        // The lock is reentrant, so this nested synchronized call does not block.
        startTrigger(triggerId, timeoutInterval);
      }
    }
  }
  
  /**
   * Cancel the current trigger. This method does not stop the timeout thread.
   */
  public void cancelCurrentTrigger() {
    synchronized (m_waitObject) {
      // No notify here; the worker finds no trigger when it next wakes and keeps waiting.
      m_currTriggerInfo = null;
    }
  }
  
  /**
   * Make the current trigger, if any, fire immediately.
   */
  public void fireCurrentTriggerImmediately() {
    synchronized (m_waitObject) {
      if (m_currTriggerInfo != null)
      {
        // 0 lies before any current time, so the worker's check treats the trigger as expired.
        m_currTriggerInfo.timestampOfExpiration = 0; // fire immediately
      }
      m_waitObject.notify();
    }
  }
  
  private void fireTriggerImmediatelyAndStartPendingTrigger(
      final int triggerId, final long timeoutOfTrigger) {
    m_callback.run(triggerId, timeoutOfTrigger);
    // Runs on the worker thread after the callback returns. A pending trigger replaces any trigger
    // the callback started.
    startPendingTriggerIfNeeded();
  }

  private void startPendingTriggerIfNeeded() {
    synchronized (m_waitObject) {
      if (m_pendingTriggerInfo != null)
      {
        long pendingTriggerTimeoutInterval =
            m_pendingTriggerInfo.timestampOfExpiration-m_pendingTriggerInfo.timestampOfCreation;
        int pendingTriggerId = m_pendingTriggerInfo.triggerId;
        m_pendingTriggerInfo = null;
        startTrigger(pendingTriggerId, pendingTriggerTimeoutInterval);
      } 
    }
  }
  
  private void handleTimeout() {
    long nextSleepInterval = DEFAULT_TIMEOUT_CHECKING_INTERVAL_MILLIS;
    while (m_isRunning) {
      boolean shouldFireTriggerImmediately = false;
      long timeoutOfTrigger = -1;
      int triggerId = -1;
      try {
        synchronized (m_waitObject) {
          if (m_currTriggerInfo != null) {
            // A trigger started while the worker was not waiting (a pending one, or one started
            // right after creation) sent its notify to nobody, so wait only until it expires.
            nextSleepInterval = Math.max(1,
                m_currTriggerInfo.timestampOfExpiration - System.currentTimeMillis() + 1);
          }
          // Returns on timeout, notify or spurious wake-up; the checks below re-evaluate the state
          // each time.
          m_waitObject.wait(nextSleepInterval);
          if (m_currTriggerInfo == null) {
            continue;
          }
          final long currTimestamp = System.currentTimeMillis();
          if (currTimestamp > m_currTriggerInfo.timestampOfExpiration) {
            shouldFireTriggerImmediately = true;
            triggerId = m_currTriggerInfo.triggerId;
            timeoutOfTrigger = m_currTriggerInfo.timestampOfExpiration -
                m_currTriggerInfo.timestampOfCreation;
            // A trigger forced by fireCurrentTriggerImmediately has expiration 0, so the
            // difference is negative and is reported as 0.
            if (timeoutOfTrigger < 0) {
              timeoutOfTrigger = 0;
            }
            nextSleepInterval = DEFAULT_TIMEOUT_CHECKING_INTERVAL_MILLIS;
            m_currTriggerInfo = null;
          } else { // sleep for the remainder of the trigger's timeout.
            // Example: expiration 1000, now 400 gives a 601 ms sleep.
            nextSleepInterval = (m_currTriggerInfo.timestampOfExpiration -
                currTimestamp) + 1; // add 1 ms so we will be sure that trigger is not fired ahead
                                    // of time.
          }
        }
        // The callback is called outside the lock, so other threads can start or cancel triggers
        // while it runs.
        if (shouldFireTriggerImmediately) {
          fireTriggerImmediatelyAndStartPendingTrigger(triggerId, timeoutOfTrigger);
        }
      } catch (final Exception e) {
        LogMF.error(LOG, 
            e, "Encountered a problem running timeout thread. Resuming the thread.", null);
      }
    }
    LogMF.info(LOG, "timeout thread exiting", null);
  }
  
  /**
   * Close the trigger and fire the current trigger.
   */
  public void closeAndFireCurrentTriggerImmediately() {
    // The flag is set first, so the worker fires any current trigger on its next wake-up and then
    // leaves the loop.
    m_isRunning = false;
    fireCurrentTriggerImmediately();
  }
  
  /**
   * Close the trigger without firing the current trigger.
   */
  public void closeWithoutFiringCurrentTrigger() {
    // The trigger is cleared so the exiting worker fires nothing.
    m_isRunning = false;
    synchronized(m_waitObject) {
      m_currTriggerInfo = null;
      m_waitObject.notify();
    }
  }
}
