/*
 * Stands in for the workflow manager by turning each of its six calls into a log line plus a
 * queued message from this package. Each method maps to one helper: HandleFinishedSyncingEmails,
 * TimerWorkflowMgr, StartSync, HandleFinishedCNC, HandleFinishedSendingReportSuccessfully or
 * HandleFailedSyncingEmails. Arguments go into the message as they are.
 */
package com.valvoza.booklib.commands.workflow;

import com.valvoza.booklib.commands.cnc.WorkflowContextData;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.managers.IWorkflowMgr;
import com.valvoza.booklib.pubsub.IPubSub;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class WorkflowMgrProxy implements IWorkflowMgr{

  private static Logger _log = Logger.getLogger(WorkflowMgrProxy.class.getName());

  private final IPubSub _pubSub;
  @Inject
  public WorkflowMgrProxy(IPubSub pubSub)
  {
    _pubSub = pubSub;
  }

  @Override
  public void handleFinishedSyncingEmails(SyncCommand syncCommand)
  {
    _log.info("handleFinishedSyncingEmails started");
    // The SyncCommand reference is stored in the message, not copied.
    _pubSub.enqueue(new HandleFinishedSyncingEmails.Msg(syncCommand));
  }

  @Override
  public void timer(long timestampMillis) 
  {
    // timer is the only method here that logs at debug. The others log at info.
    _log.debug("timer started.");
    _pubSub.enqueue(new TimerWorkflowMgr.Msg(timestampMillis));
  }

  @Override
  public void startSync() 
  {
    _log.info("startSync started");
    _pubSub.enqueue(new StartSync.Msg());
  }

  @Override
  public void finishedUpdateConfigurationAndSendStats(WorkflowContextData workFlowContextData)
  {    
    _log.info("finishedUpdateConfigurationAndSendStats started");
    // The message type's name differs from this method's name, but its runner calls this same
    // method back on the real manager.
    _pubSub.enqueue(new HandleFinishedCNC.Msg(workFlowContextData));
  }

  @Override
  public void handleFinishedSendingReportSuccessfully() 
  {
    _log.info("handleFinishedSendingReportSuccessfully started");
    _pubSub.enqueue(new HandleFinishedSendingReportSuccessfully.Msg());
  }

  @Override
  public void handleFailedSyncingEmails(SyncCommand syncCommand) 
  {
    _log.info("handleFailedSyncingEmails started");
    // Matches handleFinishedSyncingEmails except for the message type, which decides which manager
    // method runs.
    _pubSub.enqueue(new HandleFailedSyncingEmails.Msg(syncCommand));    
  }




}
