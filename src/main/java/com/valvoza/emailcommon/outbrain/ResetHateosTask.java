/*
 * getHttpRequest asks the factory for a raw DELETE on the url given at construction. parse returns
 * null without reading the body, so the task's only effect is the request itself.
 */
package com.valvoza.emailcommon.outbrain;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Sends a DELETE request to a HATEOAS action url.
 *
 */
public class ResetHateosTask extends BaseTask<Void> {
    
    private String mUrl;
    private SphereRequestFactory mRequestFactory;

    public ResetHateosTask(TaskContext taskContext, SphereRequestFactory requestFactory, String url) {
        super(taskContext);
        mUrl = url;
        mRequestFactory = requestFactory;
    }

    @Override
    protected HttpRequestBase getHttpRequest() {
        return mRequestFactory.createRawDeleteRequest(mUrl);
    }

    @Override
    protected Void parse(String json) {
        return null;
    }

}
