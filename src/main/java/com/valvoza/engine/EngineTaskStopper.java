package com.valvoza.engine;

import com.valvoza.emailcommon.utility.IIntLongCallbale;
import com.valvoza.emailcommon.utility.TimeoutTrigger;
import com.valvoza.engine.common.Callback;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Takes care of stopping the current handled task in a timely and verified fashion.
 * This means - if the task does not stop, the engine is deadlocked, and hence we need to do a violent
 * stop. The identifier of the task that caused it is given to the callback
 * given in the c'tor ({@link #EngineTaskStopper(IPceManager, Callback)}).
 *
 * This class is not thread safe, while most methods are only called by the engine processing thread, a few are called by different threads.
 */
public class EngineTaskStopper {
	/**
	 * The time out for verification of task stopping. We expect a stopped task to just stop.
	 */
	private static final long TASK_STOPPING_TIMEOUT_MILLIS = 15000; //15 seconds
	/**
	 * Timeouts up to this value are not reported to the engine as timeouts when stopping the current task.
	 */
	private static final long MIN_TIMEOUT_FOR_NOTIFYING_ENGINE_THAT_WE_HAVE_TIMED_OUT_MILLIS = 1000; // 1 second
	private static Logger LOG = Logger.getLogger(EngineTaskStopper.class);
	/**
	 * The id of the current task, that we'll use to invalidate other time outs:
	 * This number increments whenever a task is entered and whenever it is exited.
	 */
	private volatile int m_currentTaskContextId = 0;
	/**
	 * The email id of the task that is currently running. Used to prevent marking the wrong email in violent stops.
	 */
	private volatile String m_currentTaskEmailId = null;
	private IPceManager m_pce;
	private Callback<String> m_violentStopCallbackSync;
	private TimeoutTrigger m_taskTimeoutTrigger;
	private TimeoutTrigger m_taskStoppingTimeoutTrigger;

	/**
	 * c'tor
	 * @param pce
	 * @param violentStopCallbackSync Must be thread safe!!! We call this from a timer thread. The callback is called with
	 *                                the email id of the task that did not stop in time.
	 */
	public EngineTaskStopper(IPceManager pce, Callback<String> violentStopCallbackSync)
	{
		m_pce = pce;
		m_violentStopCallbackSync = violentStopCallbackSync;
		// The task trigger reports the context id it was started with plus a long value; the
		// context id lets stale firings be ignored.
		m_taskTimeoutTrigger = TimeoutTrigger.createAndStartTimeoutTrigger(new IIntLongCallbale() {
			@Override
			public void run(int intValue, long longValue) {
				onTaskTimeout(intValue, longValue);
			}
		});
		// The stopping trigger only needs the context id; its long value is not used.
		m_taskStoppingTimeoutTrigger = TimeoutTrigger.createAndStartTimeoutTrigger(new IIntLongCallbale() {
			@Override
			public void run(int intValue, long longValue) {
				onTaskStopppingTimeout(intValue);
			}
		});
	}

	/**
	 * This method is called by the engine, whenever an email is about to start digesting. This way, we
	 * schedule the timeout trigger according to the given timeout time, so that we have a time limit set for these tasks
	 * @param timeoutInterval The amount of time to allow before triggering a timeout
	 * @param taskEmailId The client id of this email
	 */
	public void taskEntered(long timeoutInterval, String taskEmailId)
	{
		// Incremented before the trigger starts, so the trigger carries the new id and any firing
		// left from an older task fails the id check.
		m_currentTaskContextId++;
		m_currentTaskEmailId = taskEmailId;

		if (LOG.isTraceEnabled())
		{
			LOG.trace(String.format("Starting handling task %d, email id %s",
					m_currentTaskContextId, taskEmailId));
		}

		m_taskTimeoutTrigger.startTrigger(m_currentTaskContextId, timeoutInterval);
	}

	/**
	 * This method is called by the engine, whenever a task is finished working.
	 * It invalidates the current task context and cancels both timeout triggers.
	 */
	public void taskExited()
	{
		m_currentTaskContextId++; // Any timeout still pending for the exited task is now ignored
		// Kept only for the trace below, because the field is cleared first.
		String tmpForLogging = m_currentTaskEmailId;
		m_currentTaskEmailId = null;
		// A trigger firing while being cancelled is ignored by the context id check in the callbacks
		m_taskTimeoutTrigger.cancelCurrentTrigger();
		m_taskStoppingTimeoutTrigger.cancelCurrentTrigger();

		if (LOG.isTraceEnabled())
		{
			LOG.trace(String.format("Finished handling task %d, email id %s",
					m_currentTaskContextId - 1, tmpForLogging)); // This refers to the task that was exited - it's not the new current task id!
		}
	}

	/**
	 * Fires the current task timeout trigger immediately, which asks the engine to stop the current task
	 * and starts the stopping verification countdown.
	 *
	 * If the given email id equals the email id of the current task, this method ignores the request.
	 * @param newTaskEmailId The email id of the task that is trying to stop the current task. If this equals the
	 *                       email id of the current handled task, then we ignore this call - we don't want to stop the current
	 *                       task because of itself. Note that if this is null, then the current task will be stopped regardless
	 *                       of its id.
	 */
	public void stopCurrentTaskImmediately(String newTaskEmailId) {
		// A null id never matches, so a null caller always fires the trigger, even when no task is
		// running.
		if (newTaskEmailId != null && newTaskEmailId.equals(m_currentTaskEmailId))
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug(String.format("A request was made to immediately stop task with email id [%s], id %d. Ignoring " +
						"because this is the task that's currently running (i.e. the current task has the same client id).",
						newTaskEmailId, m_currentTaskContextId));
			}

			return;
		}

		if (LOG.isDebugEnabled())
		{
			LOG.debug(String.format("We will immediately stop task with email id [%s], id %d, in favor of task [%s]. Note" +
					" - if the email id of the task we're stopping is null, it means there is no current task and we won't stop anything.",
					m_currentTaskEmailId, m_currentTaskContextId, newTaskEmailId));

		}

		// This runs onTaskTimeout with the current context id, which starts the 15 second stopping
		// verification.
		m_taskTimeoutTrigger.fireCurrentTriggerImmediately();
	}

	private void onTaskTimeout(int timedOutTaskId, long taskTimeout)
	{
		if (timedOutTaskId != m_currentTaskContextId) // This is not the current task that is being handled - we might have completed it but received an "onTimeout" after (the action got the trigger just as it was being cancelled), or we're handling a different task now
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug(String.format("Task %d has timed out, but we don't need to do anything because we " +
						"are currently no longer handling this task - we're handling task %d",
						timedOutTaskId, m_currentTaskContextId));
			}
			return;
		}
		// Strictly greater: a 1000 ms timeout is not reported to the engine, 1001 ms is. Immediate
		// stops with small values are therefore not counted as timeouts.
		boolean isTimeoutForEngine = false;
		if (taskTimeout > MIN_TIMEOUT_FOR_NOTIFYING_ENGINE_THAT_WE_HAVE_TIMED_OUT_MILLIS)
		{
			isTimeoutForEngine = true;
		}

		if (LOG.isDebugEnabled())
		{
			LOG.debug(String.format("Task %d (client id [%s]) has timed out with timeout [%d]. We will now tell" +
					" engine to stop, and start a countdown to make sure it stops " +
					"in a timely fashion (otherwise - we'll need to invoke a violent stop). " +
					"The value of isTimeoutForEngine is %b", timedOutTaskId, m_currentTaskEmailId, taskTimeout, isTimeoutForEngine));
		}

		// The stop is requested first; the verification countdown started next is cancelled by
		// taskExited if the task stops in time.
		m_pce.stopCurrentTask(isTimeoutForEngine);

		// Started with the timed-out task's context id, so a later task's exit or entry makes this
		// countdown stale.
		m_taskStoppingTimeoutTrigger.startTrigger(timedOutTaskId, TASK_STOPPING_TIMEOUT_MILLIS);
	}

	private void onTaskStopppingTimeout(int timedOutTaskId) {
		// Read once, so the violent-stop callback gets the email id seen at the check, even if
		// taskExited clears the field meanwhile.
		String currentTaskEmailId = m_currentTaskEmailId;
		if (timedOutTaskId != m_currentTaskContextId) // This is not the current task that is being handled - we might have completed it but received an "onTimeout" after (the action got the trigger just as it was being cancelled), or we're handling a different task now
		{
			LogMF.debug(LOG ,"Task-stopping for task {0} has (supposedly) timed out, but we don't need to do anything " +
					"because we are currently no longer handling this task - we're handling task {1}",
					timedOutTaskId, currentTaskEmailId);
			return;
		}

		LOG.warn(String.format("Task-stopping for task %d (client id %s) has timed out, we will now invoke a violent stop.",
				timedOutTaskId, m_currentTaskEmailId));

		// All thread stacks are dumped at WARN so the stuck state can be examined after the
		// violent stop.
		printAllStackTraces();

		executeViolentStop(currentTaskEmailId);
	}

	private void executeViolentStop(String currentTaskEmailId) {
		// Runs on the trigger's timer thread, which is why the callback must be thread safe.
		m_violentStopCallbackSync.onResult(currentTaskEmailId);
	}

	private void printAllStackTraces() {
		Map<Thread, StackTraceElement[]> liveThreads = Thread.getAllStackTraces();
		Iterator<Thread> i = liveThreads.keySet().iterator();
		while (i.hasNext())
		{
			Thread key = i.next();
			StringBuilder sb = new StringBuilder();
			sb.append("Thread " + key.getName() + "\n");
			StackTraceElement[] trace = liveThreads.get(key);
			for (int j = 0; j < trace.length; j++)
			{
				sb.append("\tat " + trace[j] + "\n");
			}
			LOG.warn(sb.toString());
		}
	}

	/**
	 * Called when the class is asked to not work anymore, this will stop the current task.
	 * This instance will be useless after calling this method.
	 */
	public void closeAndStopCurrentTask()
	{
		if (LOG.isInfoEnabled())
		{
			LOG.info("Closing...");
		}
		m_taskStoppingTimeoutTrigger.closeWithoutFiringCurrentTrigger(); // The stopping timer is closed first, so that firing the task timer below
		// does not lead to a violent stop.
		m_taskTimeoutTrigger.closeAndFireCurrentTriggerImmediately();
	}
}
