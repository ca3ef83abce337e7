/*
 * Stands in for the reports manager by turning each of its two calls into a queued message.
 * sendDataToServer enqueues an empty SendDataToServer message, and timer enqueues a
 * TimerReportsMgr message carrying the time.
 */
package com.valvoza.booklib.commands.reports;

import com.valvoza.booklib.managers.IReportsMgr;
import com.valvoza.booklib.pubsub.IPubSub;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class ReportMgrProxy implements IReportsMgr{

  private static Logger _log = Logger.getLogger(ReportMgrProxy.class.getName());

  private final IPubSub _pubSub;
  @Inject
  public ReportMgrProxy(IPubSub pubSub)
  {
    _pubSub = pubSub;
  }

  @Override
  public void sendDataToServer()
  {
    _log.trace("sendDataToServer started");
    _pubSub.enqueue(new SendDataToServer.Msg());
  }

  @Override
  public void timer(long timestampMillis) 
  {
    _log.debug("timer started.");
    // Logged at debug, while sendDataToServer logs at trace.
    _pubSub.enqueue(new TimerReportsMgr.Msg(timestampMillis));
  }


}
