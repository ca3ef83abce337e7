package com.valvoza.engine;

import android.os.ConditionVariable;

import com.valvoza.engine.callback.OnNewTaskListner;
import com.valvoza.engine.callback.OnStopCallback;
import com.valvoza.engine.common.ActionPriority;
import com.valvoza.engine.common.Callback;
import com.valvoza.engine.tasks.IPceTask;

import java.io.InvalidObjectException;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * EngineFeeder takes tasks from the engine task queue and runs them on the
 * PCE, on its own thread.
 */
public class EngineFeeder implements Runnable ,OnNewTaskListner {
	/** 
	 * The short upper bound for waiting between two handled tasks.
	 */
	static final long MAX_WAITING_NEXT_TASK_TIME_SHORT_MILLIS = 1000;
	
	/** 
	 * The long upper bound for waiting between two handled tasks, used after a task
	 * that took a long time to handle.
	 */
	static final long MAX_WAITING_NEXT_TASK_TIME_LONG_MILLIS = 30 * 1000;



	private static Logger LOG = Logger.getLogger(EngineFeeder.class);

	/*
	 * The instance of EngineFeeder
	 */
	private static EngineFeeder s_instance = null;

	/*
	 * The EngineTaskQueue to work with.
	 */
	private EngineTaskQueue m_engineTaskQeueue;

	/** Condition used to wait after handling a task before handling the next one */
	private final ConditionVariable m_waitAfterHandleTaskCondition = new ConditionVariable();
	
	/*
	 * The thread in inside which the runnable is running
	 */
	private Thread m_thread;

	/*
	 * Whether the feeder thread should keep running
	 */
	private volatile boolean m_keepRunnig;

	/*
	 * The PceManager to work with
	 */
	private PceManager m_pceManager;

	/**
	 * Task stopper will mark tasks as violent if they don't stop after a
	 * certain time after being requested to stop
	 */
	private EngineTaskStopper m_taskStopper;

	/*
	 * The current IPceTask that is being digested by the engine
	 */
	private IPceTask m_currentTaskWrraper = null;

	/*
	 * Fields that holds the priority of the next task to digest according to the queue
	 */
	private int m_nextPriority = ActionPriority.PRIORITY_HIGHEST;

	/**
	 * Callback invoked when the feeder thread stops running.
	 */
	private OnStopCallback m_stopCallback=null;

	/** A callback that will be invoked after the engineFeeder was violently stopped */
	private Runnable m_violentStopCallback;


	protected EngineFeeder() {
	}

	public synchronized static EngineFeeder getInstance() {
		if (s_instance == null) {
			s_instance = new EngineFeeder();
		}

		return s_instance;
	}

	/*
	 * Initiate EngineFeeder setings and runninng thread
	 */
	public void start() {
		if (m_engineTaskQeueue == null) {
			LOG.error("Failed to start engine feeder. The feeder is not properly initialized");
			return;
		}
		
		m_keepRunnig = true;
		m_thread = new Thread(this);
		m_thread.setName("EngineFeeder");
		m_thread.start();

	}

	/*
	 * The running thread code
	 */
	public void run() {


		if (LOG.isInfoEnabled()) {
			LOG.info("run() start running !!! ");
		}


		while (m_keepRunnig) {
			// Closed before each task so that an open() from stopWorkingOnCurrentTask during the
			// task cuts the following pause short.
			m_waitAfterHandleTaskCondition.close();
			long handlingTime = handleNextTask();
			
			// When the next priority is 4, the loop skips the pause and goes straight back to
			// dequeue. Any other value pauses first.
			if ( m_nextPriority != ActionPriority.PRIORITY_HIGHEST ){
				/** There are more tasks at the queue */			
				if (LOG.isTraceEnabled()) {
					LogMF.trace(LOG , "run() - finish task handling in {0} ms (this includes the time we waited for dequeue, not only the handling of the task itself).", handlingTime);
				}
				// The pause equals the handling time, clamped to 100..1000 ms, unless handling
				// took over 10 s, in which case the cap is 30 s. For example, 50 ms pauses 100,
				// 600 pauses 600, 5 s pauses 1000, 12 s pauses 12 s, and 45 s pauses 30 s.
				long minWaitingTime = Math.max(100, handlingTime);
				long maxWaitTimeUpperBound = MAX_WAITING_NEXT_TASK_TIME_SHORT_MILLIS; 
				if (handlingTime > MAX_WAITING_NEXT_TASK_TIME_SHORT_MILLIS * 10){
					maxWaitTimeUpperBound = MAX_WAITING_NEXT_TASK_TIME_LONG_MILLIS;

				}
				long maxWaitTime = Math.min(maxWaitTimeUpperBound, minWaitingTime);
				// Returns early if the condition is opened, for instance by a waiting high
				// priority task.
				m_waitAfterHandleTaskCondition.block(maxWaitTime);

				if (LOG.isTraceEnabled()){
					LogMF.trace(LOG, "run() AFTER sleep for {0} ms.", maxWaitTime);
				}
				
			}			
		}

		// Runs on the feeder thread once the loop has seen m_keepRunnig cleared.
		if (m_stopCallback != null) {
			m_stopCallback.onStop();

		}
		
		if (LOG.isInfoEnabled()) {
			LOG.info("run() destroyed!!! ");
		}

	}

	public void setEngineQueue(EngineTaskQueue engineTaskQueue) {
		m_engineTaskQeueue = engineTaskQueue;
		// Registers this feeder with the queue so high priority arrivals reach
		// onHighPriorityTaskWaiting.
		m_engineTaskQeueue.setNewTaskListener(this);

	}
	
	/**
	 * Set the runnable that will be activated after the engine will be violently stopped
	 * (not gracefully and the violent stop caused by a digestion timeout)
	 */
	public void setViolentStopCallback(Runnable violentStopCallback){
		m_violentStopCallback = violentStopCallback;
	}

	/**
	 * Set the callback invoked when the feeder thread stops running
	 * @param stopCallback
	 */
	public void setStoppableCallback(OnStopCallback stopCallback){
		m_stopCallback=stopCallback;
	}

	public void setPceManager(PceManager pceManager) {
		this.m_pceManager = pceManager;

		// Handle potential timeouts of PCE tasks
		m_taskStopper = new EngineTaskStopper(m_pceManager, new Callback<String>() {

			public void onResult(String stoppedTaskId) {
				try {
					violentStopCallbackSync(stoppedTaskId);
				} catch (Exception ex) {
					LOG.error("Violent stop handling failed, Caught exception.", ex);
				}
			}


		});

		if (m_taskStopper == null) {
			LOG.error("Could not create task stopper");
		}
	}

	/**
	 * Dequeues and runs the next task.
	 * @return the time spent, including the wait for the dequeue
	 */
	private long handleNextTask() {

		if (LOG.isInfoEnabled()) {
			LOG.info("handleNextTask() -START , current queue size ="
					+ m_engineTaskQeueue.size());
		}


		// Cleared before the dequeue so a violent-stop callback that arrives while waiting sees no
		// current task and does nothing.
		m_currentTaskWrraper = null;
		long startTaskTime = System.currentTimeMillis();

		try {

			m_currentTaskWrraper = m_engineTaskQeueue.dequeue();

			// Checked after dequeue because stop() wakes a waiting dequeue with an empty task,
			// which must not be run.
			if(!m_keepRunnig){
				/*
				 * engine has stopped, do not handle current task, it might have been !enqueued by another
				 * call to stop, but as we got here, it is still in the m_currentTaskWrraper variable.
				 */
				return 0;
			}

			if (m_currentTaskWrraper == null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("handleNextTask() -  dequeued null object from queue - continue");
				}
				return 0;
			}
			runTask(m_currentTaskWrraper);

			if (LOG.isDebugEnabled()) {
				LOG.debug("handleNextTask() -END , continue working if there are tasks on queue");
			}
			return System.currentTimeMillis() - startTaskTime;

		}
		catch (Exception ex) {
			LOG.error(
					"execute failed, Caught exception while handling task ", ex);
			// The elapsed time is returned on failure too, so the run loop still paces itself.
			return System.currentTimeMillis() - startTaskTime;
		} 

	}


	public void stop() {
		if (LOG.isInfoEnabled()) {
			LOG.info("stop() , current queue size =" + m_engineTaskQeueue.size());
		}

		// Order matters. The flag is cleared first so the loop exits once woken, then the running
		// task is stopped, then an empty task wakes a blocked dequeue.
		m_keepRunnig = false;
		
		if (m_taskStopper != null){
			m_taskStopper.closeAndStopCurrentTask();
		}


		if (m_engineTaskQeueue != null) {
			m_engineTaskQeueue.insertEmptyTask();
		}
		// The next getInstance builds a fresh feeder; this instance's thread still finishes on its
		// own.
		s_instance = null;

	}

	/**
	 * Same as regular stop, but also clears the queue.
	 */
	public void stopAndClearWaitingTasks() {
		stop();
		if (m_engineTaskQeueue != null) {
			// The queues are cleared only after stop, so the empty task inserted by stop may be
			// removed too; the flag is already false by then.
			m_engineTaskQeueue.clearQueues();
		}

	}

	/**
	 * Stop, replacing the stop callback if one is given
	 * @param callback
	 */
	public void stop(OnStopCallback callback)
	{
		if (null != callback)
			m_stopCallback = callback;
		stop();
	}
	
	public void stopWorkingOnCurrentTask(String newTaskId) {
		LOG.info("stopWorkingOnCurrentTask()");

		// Stop this task so a higher priority task can start.
		try {
			// Wakes the run loop's pause so the new task is dequeued without waiting.
			m_waitAfterHandleTaskCondition.open();  // make sure that if the feeder decided to wait after this task the feeder stops waiting.

			// only the current task is stopped, not the digestion loop
			if (m_taskStopper != null ){
				m_taskStopper.stopCurrentTaskImmediately(newTaskId);
			}

		} catch (Exception e) {
			LOG.error(
					"stopWorkingOnCurrentTask()- cannot stopm current task", e);
		}
	}

	/**
	 * Run the task in the IPceTask and get a result matching the task. 
	 * Closing of any result is left for users of the method.
	 *
	 * @param taskWrraper - the task to run
	 */

	private void runTask(IPceTask taskWrraper) throws InvalidObjectException {
		if(m_taskStopper == null)
		{
			throw new InvalidObjectException("Could not run Task with no taskStopper");
		}

		// Activate & deactivate PceProxy for the task duration.
		PceProxy pceProxy = new PceProxy();
		pceProxy.activateProxy(m_pceManager);
		taskWrraper.setPce(pceProxy);

		if(LOG.isDebugEnabled())
		{
			LOG.debug(String.format("Executing task %s" , taskWrraper));
		}

		long beforeExecution = System.currentTimeMillis();

		// The timeout depends on the task's priority, and the stopper starts timing before the
		// task runs.
		m_taskStopper.taskEntered(PriorityDigestionTimeouts.getInstance().getDigestionTimeout(taskWrraper.getPriority()), taskWrraper.getTaskId());

		long afterExecution;
		try {
			// Runs on the feeder thread; a long task blocks the loop until it returns or is stopped.
			taskWrraper.run(); // Run the task - in same thread - this is executed synchronously

			afterExecution = System.currentTimeMillis();
		} finally {
			m_taskStopper.taskExited();

			// Deactivate PceProxy after executing the task.
			pceProxy.deactivateProxy();
		}


		if(LOG.isDebugEnabled())
		{
			long totalTime = afterExecution - beforeExecution;
			LOG.debug(String.format("Task %s has executed in %d millis " , taskWrraper , totalTime));
		}


		// tweak the manager settings after finishing the task
		tweakNextEngineTaskAfterTaskFinished();
	}


	/**
	 * Prepares the engine for the priority of the next task in the queue, right after the
	 * current task finished.
	 */
	private void tweakNextEngineTaskAfterTaskFinished()
	{
		try{
			/** get the priority of the tasks that is about to be digested now */
			m_nextPriority = m_engineTaskQeueue.getNextTaskPriority();


			// Priorities below 4 prepare for normal priority; 4 and above prepare for high
			// priority.
			if ( m_nextPriority < ActionPriority.PRIORITY_HIGHEST ){

				if (LOG.isDebugEnabled()){
					LOG.debug("Preparing engine for normal priority task.");
				}
				m_pceManager.prepareForNormalPriorityEmail();	

			}
			else{

				if (LOG.isDebugEnabled()){
					LOG.debug("Preparing engine for high priority task.");
				}	
				m_pceManager.prepareForHighPriorityEmail();			

			}
		}
		catch(Exception ex){
			LOG.error("tweakNextEngineTaskAfterTaskFinished() failed, caught exception while deciding if engine should consider the next task to be high-priority or not.", ex);			
		}

	}

	// Callback from the EngineTaskQueue when a high priority task is waiting.
	@Override
	public void onHighPriorityTaskWaiting(String newTaskId) {
		
		
		if (LOG.isDebugEnabled()){
			LOG.debug(String.format("onHighPriorityTaskWaiting() - high priority task in the queue - need to stop current and let the high priority task work. New task: %s" , newTaskId));
		}
		stopWorkingOnCurrentTask(newTaskId);
	}

	/**
	 * Handle a callback from the task stopper, which says that a violent stop is required on the current task.
	 * @param violentStoppedTaskId the id of the task that was requested to stop
	 */
	private void violentStopCallbackSync(String violentStoppedTaskId) {
		// The field is read once because the feeder thread may replace it while this callback
		// runs.
		IPceTask taskWrapperOfCurrentTask = m_currentTaskWrraper;
		
		if (violentStoppedTaskId == null){
			return; // there was nothing violently stopped
		}
		
		if( taskWrapperOfCurrentTask == null){
			LOG.warn("Empty CurrentTaskWrraper, cannot continue with violent stop handling");
			return;
		}
		
		// the current task may have changed since the stop was requested
		if( !violentStoppedTaskId.equals(taskWrapperOfCurrentTask.getTaskId()) ){ 
			LOG.info(String.format("violentStopCallbackSync() - Received a callback for violent stop, but the current task has changed and is no longer relevant - doing nothing, the task will not be marked as invalid. Task being stopped - %s, current task: %s",
					 violentStoppedTaskId,
					 taskWrapperOfCurrentTask.getTaskId()));
			return;
		}
		
		// The task is marked invalid before the process is handed to the callback or exited.
		taskWrapperOfCurrentTask.invalidateTaskForever();
		
		if (m_violentStopCallback == null){
			LOG.error("Violent stop occurred, but the violent stop callback is null! We will simply exit the process immediately.");
			System.exit(0);
			return;
		}
		
		
		m_violentStopCallback.run();			
	}
}
