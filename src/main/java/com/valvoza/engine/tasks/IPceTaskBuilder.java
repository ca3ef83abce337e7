package com.valvoza.engine.tasks;

/**
 * buildTask() may return null; EmailDigestTakBuilder does so when the email data is missing.
 */
public interface IPceTaskBuilder<TParam,TResult> {

    public PceTaskRunner<TParam, TResult> buildTask();

    /**
     * @return - task id (should be equal to buildTask().getId()) 
     */
    public String getId();
}
