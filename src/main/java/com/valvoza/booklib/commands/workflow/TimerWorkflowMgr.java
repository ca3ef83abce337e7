/*
 * Carries a timer tick to the workflow manager through the message queue. WorkflowMgrProxy.timer
 * builds this Msg with the time, and the runner reads that value back and calls timer on the real
 * manager.
 */
package com.valvoza.booklib.commands.workflow;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IWorkflowMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

public class TimerWorkflowMgr implements ICommandFactoryHelper<IWorkflowMgr, TimerWorkflowMgr.Msg>{

  public static class Msg extends SystemMsg
  {
    public final long timestampMillis;
    public Msg(long timestampMillis)
    {
      this.timestampMillis = timestampMillis;
    }
    
    @Override
    public String toString()
    {
       // Appends the time to the base text. For example, a Msg built with 500 ends its text in
       // ";timestampMillis=500".
       return super.toString() + ";" + 
           "timestampMillis=" + timestampMillis;
    }
  }

  /**
   * The id is "com.valvoza.booklib.commands.workflow.TimerWorkflowMgr$Msg". It is distinct from
   * the email sync and reports timer ids.
   */
  private static final String COMMAND_ID = Msg.class.getName();

  private final IRunnableTwoParams<IWorkflowMgr, Msg> _commandRunner = new IRunnableTwoParams<IWorkflowMgr, Msg>(){

    @Override
    public void run(IWorkflowMgr commandReceiver, Msg commandData) 
    {
      // The time passes through unchanged, with no check on its range.
      commandReceiver.timer(commandData.timestampMillis);
    }        
  };

  @Override
  public String getCommandId() 
  {
    return COMMAND_ID;
  }

  @Override
  public IRunnableTwoParams<IWorkflowMgr, Msg> getCommandRunner() 
  {
    return _commandRunner;
  }



}
