/*
 * Sends a POST built from the subclass's createRequestData to the stored URL through the factory's
 * raw post request. parse ignores the response, so the task's result is always null and only the
 * request itself has an effect.
 */
package com.valvoza.emailcommon.outbrain;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class HateosRequestTask extends BaseTask<Void>{

  private SphereRequestFactory mRequestFactory;
  protected String mUrl;

  public HateosRequestTask(TaskContext taskContext, SphereRequestFactory requestFactory, String url) {
    super(taskContext);
    mRequestFactory = requestFactory;
    mUrl = url;
  }

  @Override
  protected HttpRequestBase getHttpRequest() {
    return mRequestFactory.createRawPostRequest(mUrl, createRequestData());
  }

  protected abstract String createRequestData();

  @Override
  protected Void parse(String content) {
    return null;
  }
}
