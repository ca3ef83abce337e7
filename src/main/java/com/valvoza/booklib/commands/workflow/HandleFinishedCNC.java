/*
 * Reports to the workflow manager that a configuration update and statistics send has finished,
 * through the message queue. WorkflowMgrProxy.finishedUpdateConfigurationAndSendStats wraps the
 * context data in Msg. The runner here hands it back to the method of the same name on the real
 * manager.
 */
package com.valvoza.booklib.commands.workflow;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.commands.cnc.WorkflowContextData;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IWorkflowMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

/**
 * Notification, that the configuration was updated as requested, and the configuration statistics was sent to the server.
 *
 */
public class HandleFinishedCNC implements ICommandFactoryHelper<IWorkflowMgr, HandleFinishedCNC.Msg>{

  public static class Msg extends SystemMsg
  {    
    /**
     * Public and final, so the runner and toString read it directly.
     */
    public final WorkflowContextData mWorkFlowContextData;
    public Msg(WorkflowContextData workFlowContextData)
    {
      mWorkFlowContextData = workFlowContextData;
    }
    
    @Override
    public String toString()
    {
       // Calls toString() on the context explicitly, so a null context makes this throw. Plain
       // string concatenation would have printed "null" instead.
       return super.toString() + ";" + 
           "workFlowContextData=" + mWorkFlowContextData.toString();
    }
  }

  /**
   * The id is "com.valvoza.booklib.commands.workflow.HandleFinishedCNC$Msg".
   */
  private static final String COMMAND_ID = Msg.class.getName();

  private final IRunnableTwoParams<IWorkflowMgr, HandleFinishedCNC.Msg> _commandRunner = new IRunnableTwoParams<IWorkflowMgr, HandleFinishedCNC.Msg>(){

    @Override
    public void run(IWorkflowMgr commandReceiver, HandleFinishedCNC.Msg commandData) 
    {
      // The method called here is finishedUpdateConfigurationAndSendStats, not a name derived from
      // the class name.
      commandReceiver.finishedUpdateConfigurationAndSendStats(commandData.mWorkFlowContextData);
    }        
  };

  @Override
  public String getCommandId() 
  {
    return COMMAND_ID;
  }

  @Override
  public IRunnableTwoParams<IWorkflowMgr, HandleFinishedCNC.Msg> getCommandRunner() 
  {
    return _commandRunner;
  }

}
