/*
 * Pairs an empty message with a call to sendDataToServer on the reports manager. ReportMgrProxy
 * enqueues this Msg, and the runner here turns it back into the direct call without reading
 * anything from it.
 */
package com.valvoza.booklib.commands.reports;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IReportsMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

public class SendDataToServer implements ICommandFactoryHelper<IReportsMgr, SendDataToServer.Msg>{

  /**
   * Has no fields. Its type alone selects the command through the id below.
   */
  public static class Msg extends SystemMsg
  {      
  }

  /**
   * The id is "com.valvoza.booklib.commands.reports.SendDataToServer$Msg". Renaming or moving the
   * class changes it.
   */
  private static final String COMMAND_ID = Msg.class.getName();

  private final IRunnableTwoParams<IReportsMgr, SendDataToServer.Msg> _commandRunner = new IRunnableTwoParams<IReportsMgr, SendDataToServer.Msg>(){

    @Override
    public void run(IReportsMgr commandReceiver, SendDataToServer.Msg commandData) 
    {
      // commandData is ignored. Any Msg instance leads to the same call.
      commandReceiver.sendDataToServer();
    }        
  };

  @Override
  public String getCommandId() 
  {
    return COMMAND_ID;
  }

  @Override
  public IRunnableTwoParams<IReportsMgr, SendDataToServer.Msg> getCommandRunner() 
  {
    return _commandRunner;
  }

   
}
