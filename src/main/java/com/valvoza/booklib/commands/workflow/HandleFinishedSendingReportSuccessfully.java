/*
 * Reports to the workflow manager that a report was sent successfully. Msg carries no data. The
 * runner ignores it and only calls handleFinishedSendingReportSuccessfully, which WorkflowMgrProxy
 * triggers by enqueueing this Msg.
 */
package com.valvoza.booklib.commands.workflow;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IWorkflowMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

/**
 * Notification, that the report was sent successfully. 
 *
 */
public class HandleFinishedSendingReportSuccessfully implements ICommandFactoryHelper<IWorkflowMgr, HandleFinishedSendingReportSuccessfully.Msg>{

  /**
   * Has no fields. Its type alone selects the command through the id below.
   */
  public static class Msg extends SystemMsg
  {      
  }

  /**
   * The id is "com.valvoza.booklib.commands.workflow.HandleFinishedSendingReportSuccessfully$Msg".
   * Renaming or moving the class changes it.
   */
  private static final String COMMAND_ID = Msg.class.getName();

  private final IRunnableTwoParams<IWorkflowMgr, HandleFinishedSendingReportSuccessfully.Msg> _commandRunner = new IRunnableTwoParams<IWorkflowMgr, HandleFinishedSendingReportSuccessfully.Msg>(){

    @Override
    public void run(IWorkflowMgr commandReceiver, HandleFinishedSendingReportSuccessfully.Msg commandData) 
    {
      // Any Msg instance leads to the same call.
      commandReceiver.handleFinishedSendingReportSuccessfully();
    }        
  };

  @Override
  public String getCommandId() 
  {
    return COMMAND_ID;
  }

  @Override
  public IRunnableTwoParams<IWorkflowMgr, HandleFinishedSendingReportSuccessfully.Msg> getCommandRunner() 
  {
    return _commandRunner;
  }

}
