package com.valvoza.engine;

import com.valvoza.engine.tasks.IPceTask;
import com.valvoza.engine.tasks.IPceTaskBuilder;
import com.valvoza.engine.tasks.IQueueTask;
import com.valvoza.engine.tasks.PceTaskRunner;

import org.apache.log4j.Logger;

/**
 * Wraps a task builder; the runner only exists once preProcess has built it, and until then the
 * priority is kept in this object.
 */
public class QueueTask<TParam,TResult> implements IQueueTask{


	private static Logger LOG = Logger.getLogger(QueueTask.class);
	
	//flag that is true when Preprocess had milstone to the preprocess
    //its indecates whether this task has built already or not
	private volatile boolean m_isBuildingTaskCompleted;
	
	//the pce runner
	private PceTaskRunner<TParam, TResult> m_pceTaskRunner;
	
	//ariable to store the priority ,use whenit pceTaskRunner is null
	private int m_priority;
	
	// max MAX_TIME that the queue will wait for the preprocess to preprocess
	private final int MAX_TIME_WAIT_FOR_PRE_PROCESS_TASK = 20000;
	
	// indication whether this QueueTask is valid 
	private volatile boolean m_valid  =true;
	
	private IPceTaskBuilder<TParam, TResult> m_taskBuilder;
	
	
	public QueueTask(IPceTaskBuilder taskBuilder) {
		super();
		m_taskBuilder = taskBuilder;
	}

	@Override
	public int getPriority() {
		// Before the runner is built, priority lives in m_priority; afterwards the runner holds
		// it. preProcess passes m_priority on to the built runner.
		if(m_pceTaskRunner==null)
			return m_priority;
		else return m_pceTaskRunner.getPriority();
	}

	public void setPriority(int priority) {
		if(m_pceTaskRunner==null)
			m_priority = priority;
		else m_pceTaskRunner.setPriority(priority);
	}

	
	/* (non-Javadoc)
	 * @see com.valvoza.engine.tasks.IQueueTask#getReady()
	 * 
	 * method that returns if this taks ready to be runned (the priority is imp only only amongs items that ready to run
	 */
	@Override
	public boolean getReady() {
		
		
		// Ready only means building was attempted. A failed build also reports ready, so callers
		// still check isValid or a null runner.
		if (m_isBuildingTaskCompleted)
			return true;
		
		//if non of the above true ==> return false
        if(LOG.isDebugEnabled())
		{	
		    LOG.debug(String.format("Preprocessing not compleated , becuause timeout elpased (timout = %d)",MAX_TIME_WAIT_FOR_PRE_PROCESS_TASK));
		}
		return false;
	}
	
	@Override
	public boolean preProcess()
	{
		
		try
		{
	        if(LOG.isDebugEnabled())
    		{	
    		    LOG.debug("PreProcess has Started");
    		}
        	m_pceTaskRunner = m_taskBuilder.buildTask();
        	if(m_pceTaskRunner==null)
        	{
        		m_valid = false;
        		if(LOG.isDebugEnabled())
        		{	
        		    LOG.debug("PreProcess has failed");
        		}
        		return false;
        	}
        	m_pceTaskRunner.setPriority(m_priority);
        	// Set again on success so a later successful preProcess clears an earlier failure.
        	m_valid = true;
		}
    	catch (Exception ex)
    	{
        	LOG.error("PreProcess()- has failed with exception",ex);
        	m_valid = false;
        	return false;
    	}
    	finally
    	{
    	    // In finally so that a null result or an exception still marks building as finished;
    	    // without it getReady would stay false for that task.
    	    m_isBuildingTaskCompleted = true;
    	}
		return true;
	}

	public boolean isValid() {
		return m_valid;
	}

	@Override
	public boolean isPreProcessCompleted() {
		return m_isBuildingTaskCompleted;
	}

    @Override
    public IPceTask getPceTaskRunner() {
        // An invalid task hides its runner, so callers get null instead of a runner from a failed
        // build.
        if (!m_valid) {
            return null;
        }
        return m_pceTaskRunner;
    }
    
    @Override
    public IPceTaskBuilder<TParam, TResult> getTaskBuilder() {
        return m_taskBuilder;
    }

    @Override
    public String getTaskId() {
        if(m_taskBuilder==null)
        {
            return null;
        }
        return m_taskBuilder.getId();
    }

    @Override
    public String toString() {
        if(m_taskBuilder!=null)
        {
            return m_taskBuilder.toString();
        }
        return String.format("[priority=%s]",m_priority); 
    }



    /* (non-Javadoc)
     * @see com.valvoza.engine.tasks.IQueueTask#hasFinishedRunning()
     */
    @Override
    public boolean hasFinishedRunning() {
        IPceTask internalTask = getPceTaskRunner();
        // Null covers both an invalid task and one not built yet; both count as finished.
        if(internalTask==null)
        {
            //in the case of a null for some reason YES!! it finished running :-)
            return true;
        }
        return internalTask.hasFinishedRunning();
    }
}
