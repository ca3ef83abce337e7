package com.valvoza.engine.tasks;

/**
 * The runner's run() is called only after preProcess() has finished and isPreProcessCompleted()
 * returns true.
 */
public interface IQueueTask {

	/**
	 * retrieve task priority
	 */
	int getPriority();
	
	/**
	 * retrieve task Id 
	 */
	String getTaskId();
	
	/**
	 * retrieve the real  task/pce runner
	 */
	IPceTask getPceTaskRunner();
	
	/**
	 * We can execute many operations before start the task running (like load DB...). 
	 * this function allow us to call this code
	 */
	boolean preProcess();
	
	boolean getReady();
	
	public boolean hasFinishedRunning();
	
	/**
	 * This function need to return true in order to call the PCE RUNNER run() function
	 * @return true if the pre process work was finished properly 
	 */
	boolean isPreProcessCompleted();
	
	/**
	 * returns the task builder (whose getID() should equal to the ID returned by getTaskId() method
	 * of this task
	 */
	IPceTaskBuilder getTaskBuilder();
}
