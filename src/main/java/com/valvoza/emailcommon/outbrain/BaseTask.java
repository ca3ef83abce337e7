/*
 * Runs one HTTP request as a Callable and turns the response body into a result. call waits on the
 * task context's init latch, asks the subclass for the request, executes it on a newly built
 * client, and hands the body text to the subclass's parse. A status other than 200, 201 or 204, a
 * null body, or any exception all yield null instead of throwing, so callers cannot tell these
 * causes apart. Each call builds its own client and shuts its connection manager down afterwards,
 * so no connections are shared between calls.
 */
package com.valvoza.emailcommon.outbrain;

import android.util.Log;

import com.valvoza.emailcommon.utility.Utility;

import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.log4j.Logger;

public abstract class BaseTask<T> implements Callable<T> {
  private static final Logger LOG = Logger.getLogger(BaseTask.class);

  protected TaskContext mTaskContext;

  public BaseTask(final TaskContext taskContext){
    mTaskContext = taskContext;
  }

  /**
   * HTTP/1.1 with Expect: 100-continue, plain and SSL sockets on ports 80 and 443, and a
   * thread-safe connection manager; circular redirects are allowed so a redirect chain that
   * revisits a URL is not rejected.
   */
  public static HttpClient createHttpClient() {
    final HttpParams params = new BasicHttpParams();

    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
    HttpProtocolParams.setUseExpectContinue(params, true);

    final SchemeRegistry schReg = new SchemeRegistry();
    schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params,
            schReg);

    final HttpClient client = new DefaultHttpClient(conMgr, params);
    client.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
    return client;
  }

  @Override
  public T call() throws Exception {
    HttpClient client = null;
    try {
    	
      // getHttpRequest runs only after the latch reaches zero, so requests can use state set up
      // during initialization.
      mTaskContext.getWaitForInitLatch().await();
      final HttpRequestBase request = getHttpRequest();
      client = createHttpClient();
      final HttpResponse httpResponse = client.execute(request);
      final int status = httpResponse.getStatusLine().getStatusCode();
      // Only these three codes count as success; for example a 404 or 500 is logged and gives null
      // without calling parse.
      if (status != 200 && status != 204 && status != 201) {
        LOG.warn("BaseTask failed to excute http request. Error code = " + status + ". Message = "
            + httpResponse.getStatusLine());
        return null;
      }
      final HttpEntity httpEntity = httpResponse.getEntity();
      final String response = Utility.readInputStream(httpEntity.getContent(), "UTF-8");
      if (response == null){
      	return null;
      }
      return parse(response);
      
    } catch (Exception e) {
      LOG.warn("BaseTask failed to excute", e);
      Log.d("DEBUG", "BaseTask failed to excute",e);
      return null;
    } finally {
      // client is still null when the wait or getHttpRequest threw, and then there is nothing to
      // shut down.
      if (client != null) {
        client.getConnectionManager().shutdown();
      }
    }
  }

  /**
   * Receives the whole body decoded as UTF-8; its return value becomes the result of call.
   */
  protected abstract T parse(String content);

  protected abstract HttpRequestBase getHttpRequest();
}
