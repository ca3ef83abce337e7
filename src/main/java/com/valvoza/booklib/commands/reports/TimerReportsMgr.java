/*
 * Carries a timer tick to the reports manager through the message queue. ReportMgrProxy.timer
 * builds this Msg with the time, and the runner reads that value back and calls timer on the real
 * manager.
 */
package com.valvoza.booklib.commands.reports;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IReportsMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

public class TimerReportsMgr implements ICommandFactoryHelper<IReportsMgr, TimerReportsMgr.Msg>{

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
       // Appends the time to the base text. For example, a Msg built with 2500 ends its text in
       // ";timestampMillis=2500".
       return super.toString() + ";" + 
           "timestampMillis=" + timestampMillis;
    }
  }

  /**
   * The id is "com.valvoza.booklib.commands.reports.TimerReportsMgr$Msg". It is distinct from the
   * other timer messages that share the simple name Msg.
   */
  private static final String COMMAND_ID = Msg.class.getName();

  private final IRunnableTwoParams<IReportsMgr, Msg> _commandRunner = new IRunnableTwoParams<IReportsMgr, Msg>(){

    @Override
    public void run(IReportsMgr commandReceiver, Msg commandData) 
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
  public IRunnableTwoParams<IReportsMgr, Msg> getCommandRunner() 
  {
    return _commandRunner;
  }



}
