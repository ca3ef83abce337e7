package com.valvoza.engine;

import com.valvoza.engine.tasks.IQueueTask;

import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.log4j.Logger;

public class EnginePriorityBlockingQueueWrapper {

	/**
	 * A task found in the cache longer than this (in millis) after it was enqueued causes
	 * the cache to be rebuilt.
	 */
	private static final long TIME_TO_WAIT_UNTIL_HANDLED_EMAIL_IS_CONSIDERED_UNHANDLED_AGAIN_MILLIS = 
			20 * 60 * 1000; // 20 minutes
	

	private static final long TIME_TO_WAIT_UNTIL_HANDLED_EMAIL_IS_CONSIDERED_UNHANDLED_AGAIN_FOR_CURRENT_TASK_MILLIS = 
			90 * 1000; // 90 seconds

		
	private static Logger LOG = Logger.getLogger(EnginePriorityBlockingQueueWrapper.class);
	
	/**
	 * Maps a task id string to its enqueue time. Re-enqueuing the same id keeps one entry with the
	 * later time, and the first dequeue of that id removes it.
	 */
	private final HashMap<String, Long> m_tasksCurrentlyInQueue = new HashMap<String, Long>();
	private final Object m_cacheLock = new Object(); // locked upon accessing m_tasksCurrentlyInQueue to allow thread safety 
	private LastDequeuedTaskInfo m_lastDequeuedTaskInfo = null;
	
	
	private PriorityBlockingQueue<IQueueTask> m_implementorQueue;
	
	EnginePriorityBlockingQueueWrapper(){
		// 50 is only the initial capacity; the queue grows as needed and EngineTaskQueueComparator
		// decides the order.
		m_implementorQueue = new PriorityBlockingQueue<IQueueTask>(50 , new EngineTaskQueueComparator());
	}
	
	//-------------------- PROXY METHODS FOR INTERNAL QUEUE -------------------------------------------------------------------------------------------------------------------------------------------
	//
	//
	/** proxy method - add */
	public boolean add(IQueueTask e) {
		if (LOG.isDebugEnabled()){
			LOG.debug(String.format("add() - A task is being inserted to queue: %s. Before adding, we have %d tasks in queue" , e , m_implementorQueue.size()));
		}
		// The cache is written before the insert. Otherwise a consumer could take the task first
		// and the later put would leave a stale entry.
		synchronized(m_cacheLock){
			handleCacheOnEnque(e);
			return m_implementorQueue.add(e);
		}
	}

	/** proxy method - clear */
	public void clear() {
		m_implementorQueue.clear();
		handleCacheOnClear();
	}

	/** proxy method - isEmpty */
	public boolean isEmpty() {
		return m_implementorQueue.isEmpty();
	}
	
	/** proxy method - offer */
	public boolean offer(IQueueTask e) {
		synchronized(m_cacheLock){
			handleCacheOnEnque(e);
			return m_implementorQueue.offer(e);
		}
	}
	
	/** proxy method - peek */
	public IQueueTask peek() {		
		return m_implementorQueue.peek();
	}
	
	/** proxy method - size */
	public int size() {
		return m_implementorQueue.size();
	}
	
	/** proxy method - take */
	public IQueueTask take() throws InterruptedException {
		IQueueTask take = m_implementorQueue.take();
		// take blocks until a task is available; the cache is updated only after the task has left
		// the queue.
		handleCacheOnDeque(take);
		if (LOG.isDebugEnabled()){
			LOG.debug(String.format("take() - A task is being dequeued (not necessarily digested): %s. After dequeing, we have %d tasks in queue" , take , m_implementorQueue.size()));
		}
		return take;
	}
	//
	//
	//-------------------- END OF PROXY METHODS FOR INTERNAL QUEUE ------------------------------------------------------------------------------------------------------------------------------------------

	
	//------------------- CACHE HANDLING -----------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Updating cache for enqueued task if needed (not null, not empty)
	 * @param equeuedTask
	 */
	private void handleCacheOnEnque(IQueueTask equeuedTask) {
		if ( equeuedTask != null && equeuedTask.getTaskId() != null){
			synchronized(m_cacheLock){
				m_tasksCurrentlyInQueue.put(equeuedTask.getTaskId(), System.currentTimeMillis());
			}
		}
	}	

	/**
	 * Updating cache for dequeued task. In any case, the last task that was dequeued will be known as non-existing (does not matter whether it was valid or not).
	 * @param dequeuedTask
	 */
	private void handleCacheOnDeque(IQueueTask dequeuedTask) {
		synchronized(m_cacheLock){
			// Reset even for a null or id-less task, so a later check no longer matches the
			// previous task.
			m_lastDequeuedTaskInfo = null;
			
			if( dequeuedTask != null && dequeuedTask.getTaskId() != null){
				m_lastDequeuedTaskInfo = new LastDequeuedTaskInfo(dequeuedTask , System.currentTimeMillis());
				m_tasksCurrentlyInQueue.remove(dequeuedTask.getTaskId());
				
				// Clear the cache whenever the queue is empty, so it cannot keep growing
				if ( m_implementorQueue.isEmpty()){
					m_tasksCurrentlyInQueue.clear();
				}
			}
		}
	}
	
	/**
	 * Return false if the queue holds a living task with the given id
	 * 
	 * @param taskId
	 * @return
	 */
	public boolean hasNoMatchingLivingTask(long taskId){
		// Allows at most one cache rebuild per check.
		return hasNoMatchingLivingTaskImpl(taskId , true);
	}


	/**
	 * Return false if the queue holds a task with the given id, or if it is the last dequeued task
	 * and still running
	 * 
	 * @param taskId
	 * @return
	 */
	private boolean hasNoMatchingLivingTaskImpl(long taskId , boolean shouldRebuild) {
		
		// Cache keys are the decimal form of the id, so 42 looks up "42".
		String taskIdStr = Long.toString(taskId);
		if(LOG.isTraceEnabled()){
			LOG.trace(String.format("Checking if task [%s] is alive." , taskIdStr));
		}
		
		synchronized(m_cacheLock){
			final Long timeOfEnqueueOfTaskObj = m_tasksCurrentlyInQueue.get(taskIdStr);
			
			if ( timeOfEnqueueOfTaskObj != null){
				long timeOfEnqueueOfTask = timeOfEnqueueOfTaskObj.longValue();
				long currentTimestamp = System.currentTimeMillis();
				// Entries older than 20 minutes trigger one rebuild and a recheck with rebuilding
				// disabled, so the recursion stops after one level; the lock is reentrant.
				if( currentTimestamp - timeOfEnqueueOfTask > TIME_TO_WAIT_UNTIL_HANDLED_EMAIL_IS_CONSIDERED_UNHANDLED_AGAIN_MILLIS && shouldRebuild){
					LOG.warn(String.format("Task %s was found in cache, but a long time (%d millis) has passed since it was insterted, we'll rebuild the cache to because it might have been corrupted." , taskIdStr , TIME_TO_WAIT_UNTIL_HANDLED_EMAIL_IS_CONSIDERED_UNHANDLED_AGAIN_MILLIS ));
					rebuildCache();					
					// try again
					return hasNoMatchingLivingTaskImpl(taskId , false);
				}						
				if (LOG.isTraceEnabled()) {
					LOG.trace(String.format("hasMatchingLivingTask - the current task (id %s) is already in the queue. No need to add it again." , taskIdStr));
				}
				return false;
			}
			else{
				// no task in queue with the current ID, maybe this is a task that was digested - lets check to see if this is what happened
				if (m_lastDequeuedTaskInfo == null || m_lastDequeuedTaskInfo.task == null){
					return true;
				}
				else{
					// The id is non-null here because handleCacheOnDeque records only tasks with
					// an id.
					if (m_lastDequeuedTaskInfo.task.getTaskId().equals(taskIdStr)){
						if ( m_lastDequeuedTaskInfo.task.hasFinishedRunning()){
							if (LOG.isTraceEnabled()) {
								LOG.trace(String.format("hasMatchingLivingTask - the current task (id %s) has the same id as the last task that was dequeued. But the last task has already finished digestion, so we consider it as if we don't know the task." , taskIdStr));
							}
							return true;
						}
						else{
							long currentTimestamp = System.currentTimeMillis();
							// An unfinished task dequeued more than 90 seconds ago no longer
							// blocks re-adding its id.
							if ( currentTimestamp - m_lastDequeuedTaskInfo.dequeueTimestamp > TIME_TO_WAIT_UNTIL_HANDLED_EMAIL_IS_CONSIDERED_UNHANDLED_AGAIN_FOR_CURRENT_TASK_MILLIS  ){ 
								// a long time has passed since the dequeue, lets "forget" about the last dequeued task
								m_lastDequeuedTaskInfo = null;
								LOG.warn(String.format("hasMatchingLivingTask - the current task (id %s) has the same id as the last task that was dequeued. But it's been a long time (%d millis) since the dequeue, so we consider it as if we don't know the task." , 
														taskIdStr ,
														(EnginePriorityBlockingQueueWrapper.TIME_TO_WAIT_UNTIL_HANDLED_EMAIL_IS_CONSIDERED_UNHANDLED_AGAIN_FOR_CURRENT_TASK_MILLIS)));
								return true;
							}
							else{
								if (LOG.isDebugEnabled()) {
									LOG.debug(String.format("hasMatchingLivingTask - the current task (id %s) has the same id as the last task that was dequeued, and is currently in engine. No need to add it again." , taskIdStr));
								}
								return false;
							}
						}
						
					}
					else{
						// the last dequeued task is a different task than the task who's taskId is given, okay to add the task to queue.
						return true;
					}
				}
			}
		}
	}
	
	/**
	 * Rebuild uses the image of the blocking queue to rebuild a new cache map. This might be time-consuming,
	 * so should only be used in emergency cases where the cache was corrupted due to VERY long operations.
	 */
	private void rebuildCache() {
		synchronized (m_cacheLock){
			
			int queueSizeBeforeRebuild = m_tasksCurrentlyInQueue.size();
			
			m_tasksCurrentlyInQueue.clear();
			// Every rebuilt entry gets the current time, so the 20-minute clock restarts for all
			// queued tasks.
			for( IQueueTask task : m_implementorQueue ){
				handleCacheOnEnque(task);
			}
			
			int queueSizeAfterRebuild = m_tasksCurrentlyInQueue.size();
			if ( LOG.isInfoEnabled()){
				LOG.info(String.format("rebuildCache() - We've finished rebuilding the cache. It started with %d tasks and after rebuild it has %d tasks (a difference of %d)", queueSizeBeforeRebuild , queueSizeAfterRebuild , queueSizeAfterRebuild - queueSizeBeforeRebuild));
			}
		}
		
	}
	
	/**
	 * Clear the cache and the last dequeued info, so nothing will be known.
	 */
	private void handleCacheOnClear() {
		synchronized (m_cacheLock){
			m_tasksCurrentlyInQueue.clear();
			m_lastDequeuedTaskInfo = null;
		}
		
	}
	
	private class LastDequeuedTaskInfo{
		final IQueueTask task;
		final long dequeueTimestamp;
		
		public LastDequeuedTaskInfo(IQueueTask pceTask , long dequeueTimestamp) {
			this.task = pceTask;
			this.dequeueTimestamp = dequeueTimestamp;
		}
	}
	//------------------- END OF CACHE HANDLING ----------------------------------------------------------------------------------------------------------------------------------------------
}
