/*
 * Carries a timer tick to the email sync manager through the message queue. Msg holds the tick
 * time in milliseconds and shows it in toString. The runner reads that value and calls timer on
 * the manager with it.
 */
package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

public class TimerEmailSyncMgr implements ICommandFactoryHelper<IEmailSyncMgr, TimerEmailSyncMgr.Msg>{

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
       // Appends the time to the base text. For example, a Msg built with 1000 ends its text in
       // ";timestampMillis=1000".
       return super.toString() + ";" + 
           "timestampMillis=" + timestampMillis;
    }
  }

  /**
   * The id is "com.valvoza.booklib.commands.emailsync.TimerEmailSyncMgr$Msg". It differs from the
   * other timer ids only by package and outer class.
   */
  private static final String COMMAND_ID = Msg.class.getName();

  private final IRunnableTwoParams<IEmailSyncMgr, Msg> _commandRunner = new IRunnableTwoParams<IEmailSyncMgr, Msg>(){

    @Override
    public void run(IEmailSyncMgr commandReceiver, Msg commandData) 
    {
      // The time passes through unchanged. Zero or negative values are not checked here.
      commandReceiver.timer(commandData.timestampMillis);
    }        
  };

  @Override
  public String getCommandId() 
  {
    return COMMAND_ID;
  }

  @Override
  public IRunnableTwoParams<IEmailSyncMgr, Msg> getCommandRunner() 
  {
    return _commandRunner;
  }



}
