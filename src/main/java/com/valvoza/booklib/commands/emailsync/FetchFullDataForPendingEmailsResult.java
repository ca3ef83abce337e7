/*
 * Carries the outcome of a full-data fetch for pending emails back to the email sync manager
 * through the message queue. Msg holds the strategy status result and the SyncCommand it belongs
 * to. The runner unpacks both and calls fetchFullDataForPendingEmailsResult with them.
 */
package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.engines.emailsync.strategies.SyncStrategyCallbackStatusResult;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

public class FetchFullDataForPendingEmailsResult implements ICommandFactoryHelper<IEmailSyncMgr, FetchFullDataForPendingEmailsResult.Msg>{

  public static class Msg extends SystemMsg
  {
    /**
     * Public and final. The SyncCommand beside it is private and not final, so only code inside
     * the outer class can read it.
     */
    public final SyncStrategyCallbackStatusResult mSyncStrategyReturnValues;
    private SyncCommand msSyncCommand;
    public Msg(SyncStrategyCallbackStatusResult syncStrategyReturnValues, SyncCommand syncCommand)
    {
      mSyncStrategyReturnValues = syncStrategyReturnValues;
      this.msSyncCommand = syncCommand;
    }
    
    @Override
    public String toString()
    {
       // Calls name() on the status, so a null status makes toString throw a NullPointerException.
       // The SyncCommand is left out of the text, so the output is the base text followed by
       // ";syncStrategyReturnValues=" and the status name.
       return super.toString() + ";" + 
           "syncStrategyReturnValues=" + mSyncStrategyReturnValues.name();
    }
  }

  /**
   * The id is "com.valvoza.booklib.commands.emailsync.FetchFullDataForPendingEmailsResult$Msg",
   * the nested class's binary name.
   */
  private static final String COMMAND_ID = Msg.class.getName();

  private final IRunnableTwoParams<IEmailSyncMgr, FetchFullDataForPendingEmailsResult.Msg> _commandRunner = new IRunnableTwoParams<IEmailSyncMgr, FetchFullDataForPendingEmailsResult.Msg>(){

    @Override
    public void run(IEmailSyncMgr commandReceiver, FetchFullDataForPendingEmailsResult.Msg commandData) 
    {
      // The status goes first and the command second, matching the manager method's parameter
      // order.
      commandReceiver.fetchFullDataForPendingEmailsResult(commandData.mSyncStrategyReturnValues, commandData.msSyncCommand);
    }        
  };

  @Override
  public String getCommandId() 
  {
    return COMMAND_ID;
  }

  @Override
  public IRunnableTwoParams<IEmailSyncMgr, FetchFullDataForPendingEmailsResult.Msg> getCommandRunner() 
  {
    return _commandRunner;
  }



}
