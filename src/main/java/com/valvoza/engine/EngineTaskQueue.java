package com.valvoza.engine;

import com.valvoza.engine.callback.OnNewTaskListner;
import com.valvoza.engine.common.ActionPriority;
import com.valvoza.engine.tasks.IPceTask;
import com.valvoza.engine.tasks.IPceTaskBuilder;
import com.valvoza.engine.tasks.IQueueTask;

import org.apache.log4j.Logger;

/**
 * A queue for holding {@link IQueueTask} tasks to do in the engine.
 * Uses a priority and time stamp to sort the task to do. See
 * {@link EngineTaskQueueComparator} for more details.
 */
public class EngineTaskQueue
{
	/**
	 * The queue's ordering comes from the wrapper; enqueue and dequeue here only add notification,
	 * pre-processing and empty-task handling.
	 */
	private static Logger LOG = Logger.getLogger(EngineTaskQueue.class);

	/**
	 * The task that was last taken from the queue and is currently being processed.
	 */
	private IQueueTask m_currentHandledTask = null;
	
	private OnNewTaskListner m_newTaskListner = null;
    private EnginePriorityBlockingQueueWrapper m_priorityQueue = new EnginePriorityBlockingQueueWrapper ();

    /**
     * Set a listener to notify for new high priority tasks
     * @param listener The listener to set for new high priority tasks
     */
	public void setNewTaskListener(OnNewTaskListner listener)
	{
		m_newTaskListner = listener;
	}
    
	/**
	 * Insert an item into the queue and notify the listener if it has the highest priority (4)
	 * @param pceTask
	 */
	private void enqueue(IQueueTask pceTask)
	{
		int priority = pceTask.getPriority();
		
		// The task is added before the listener is told, so it is already waiting in the queue
		// when the listener reacts.
		m_priorityQueue.add(pceTask);
		// Only priority 4 triggers the notification; the listener is optional and may be null.
		if(priority == ActionPriority.PRIORITY_HIGHEST && m_newTaskListner != null)
		{
			m_newTaskListner.onHighPriorityTaskWaiting(pceTask.getTaskId());
		}
	}

	/**
	 * Add a new task to the queue
	 * @param taskBuilder The builder of the task
	 * @param priority The priority of the task
	 */
    public void enqueue(IPceTaskBuilder<?,?> taskBuilder, int priority)
    {
		QueueTask<?,?> task = new QueueTask<>(taskBuilder);
		task.setPriority(priority);
		enqueue(task);
    }

    /**
     * Get the next task to do
     * @return The next task to do, or null if there is none
     */
    public IPceTask dequeue()
    {
        // Overwritten on every call, so after an empty task or a failed take this holds null.
        m_currentHandledTask = tryDequeueTaskByPriority();

		if (m_currentHandledTask == null)
		{
			if(LOG.isDebugEnabled())
			{
				LOG.debug("dequeue() - there is no task to return ,all tasks are null");
			}
			return null;
		}

		// We have a valid task to return
		return m_currentHandledTask.getPceTaskRunner();
    }


	/**
	 * Clear all elements in the queue
	 */
    public void clearQueues()
	{
         LOG.warn("clearQueues() -remove all elemnts from queues");
		 m_priorityQueue.clear();
    }

    /**
     * Insert a new empty task into the queue, to release a thread waiting on the queue
     */
    public void insertEmptyTask()
    {
    	if(LOG.isDebugEnabled())
    	{
       		LOG.debug("insertEmptyTask() -insert Empty Task for realse the waiting thread on the queue");
    	}
           // A null builder marks this as the empty task: the taker returns null instead of a
           // runner, which wakes a thread blocked in take.
           QueueTask<?,?> emptyTask = new QueueTask<>(null);
           m_priorityQueue.offer(emptyTask);
    }
	
    /**
     * Dequeue the next task by priority, skipping tasks that fail pre-processing.
     * @return the task, or null if an empty task was taken
     *  Also, dequeueing blocks if there is no task - until a new task arrives.
     */
    private IQueueTask tryDequeueTaskByPriority()
    {
    	if(LOG.isDebugEnabled())
    	{
			LOG.debug("tryDequeueTaskByPriority() -Try to dequeue task with by priority, wait if there are no task in queue");
    	}
		IQueueTask task = null;

		try
		{
			boolean isPreProcess;
            // Tasks whose preProcess returns false are dropped and the next one is taken, which
            // may block again until another task arrives.
            do
		{
			task = m_priorityQueue.take();

			if(task == null || task.getTaskBuilder() == null)
			{
				if(LOG.isDebugEnabled())
				{
					LOG.debug("tryDequeueTaskByPriority() -task is empty!!");
				}
				return null;
			}

                    isPreProcess = task.preProcess();
                    if (!isPreProcess)
                    {
                        LOG.warn("tryDequeueTaskByPriority() -task is not valid - throw this task away!!");
                    }
                }
                while (!isPreProcess);
        }
		catch (Exception e)
		{
			LOG.error("tryDequeueTaskByPriority() -error while trying to takeFirst element in the queue" , e);
			task = null;
			if (e instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
			}
		}

		return task;
    }

    /**
     * Peeks without removing; an empty queue reports priority 1.
     */
    public int getNextTaskPriority()
    {
    	IQueueTask task = m_priorityQueue.peek();
    	if(task != null)
    	{
    		return task.getPriority();
    	}
    	else
    	{
    		return ActionPriority.PRIORITY_LOWEST;
    	}
    }

    /**
     * @return if this queue is empty or not
     */
    public boolean isEmpty()
    {
        return m_priorityQueue.isEmpty();
    }

    /**
     * @return the number of elements waiting in the queue
     */
    public int size()
    {
    	if(m_priorityQueue == null)
    	{
    		return 0;
    	}
        return m_priorityQueue.size();
    }


    public boolean canAddTask(long emailId) {

        return m_priorityQueue.hasNoMatchingLivingTask(emailId);

    }
}
