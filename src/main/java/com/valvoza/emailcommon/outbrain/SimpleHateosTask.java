/*
 * Sends a request to the given action url through HateosRequestTask, with null returned as its
 * request data.
 */
package com.valvoza.emailcommon.outbrain;

public class SimpleHateosTask extends HateosRequestTask {
    
    public SimpleHateosTask(TaskContext taskContext, SphereRequestFactory requestFactory, String url){
        super(taskContext, requestFactory, url);
    }

    @Override
    protected String createRequestData() {
        return null;
    }
}
