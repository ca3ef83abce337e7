/*
 * Asks the workflow manager to start a sync through the message queue. WorkflowMgrProxy.startSync
 * enqueues this empty Msg, and the runner turns it back into a startSync call on the real manager.
 */
package com.valvoza.booklib.commands.workflow;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IWorkflowMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

/**
 * Starts the sync operation. 
 *
 */
public class StartSync implements ICommandFactoryHelper<IWorkflowMgr, StartSync.Msg>
{
  /**
   * Has no fields. Its type alone selects the command.
   */
  public static class Msg extends SystemMsg{}

  /**
   * The id is "com.valvoza.booklib.commands.workflow.StartSync$Msg". Renaming or moving the class
   * changes it.
   */
  private static final String COMMAND_ID = Msg.class.getName();

  private final IRunnableTwoParams<IWorkflowMgr, Msg> mCommandRunner = new IRunnableTwoParams<IWorkflowMgr, StartSync.Msg>()
  {
    @Override
    public void run(final IWorkflowMgr pWorkflowMgr,final StartSync.Msg pCommandData)
    {
      // pCommandData is ignored. Every Msg leads to the same call.
      pWorkflowMgr.startSync();
    }
  };

  @Override
  public IRunnableTwoParams<IWorkflowMgr, StartSync.Msg> getCommandRunner()
  {
    return mCommandRunner;
  }

  @Override
  public String getCommandId()
  {
      return COMMAND_ID;
  }
}
