package com.valvoza.engine.tasks;

import com.valvoza.engine.IPceManager;

/**
 * A task's entry point is run(), inherited from ITask. It also carries an id, a type and a
 * priority.
 */
public interface IPceTask extends ITask {
    
    /**
     * retrieve task Id 
     */
    String getTaskId();

    void setPce(IPceManager pce);

    /**
     * retrieve task type
     */
    int  getTaskType();

    /**
     * retrieve task priority
     */
    int getPriority();
    
    boolean hasFinishedRunning();
    
    /**
     * The task is no-longer needed - we make sure that it will never
     * run in the future: the task will be removed from the queue, or
     * if it's currently running - will be notified that it should fail.
     */
    void invalidateTaskForever();
}
