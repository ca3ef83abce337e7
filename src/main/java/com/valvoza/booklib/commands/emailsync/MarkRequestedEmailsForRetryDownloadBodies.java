/*
 * Queues a request that asks the email sync manager to mark requested emails for retrying their
 * body downloads. Msg carries no data, so the runner ignores its second argument and only calls
 * markRequestedEmailsForRetryDownloadBodies.
 */
package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

public class MarkRequestedEmailsForRetryDownloadBodies implements ICommandFactoryHelper<IEmailSyncMgr, MarkRequestedEmailsForRetryDownloadBodies.Msg>{

  public static class Msg extends SystemMsg
  {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Taken from the nested class's binary name, which ends in
   * MarkRequestedEmailsForRetryDownloadBodies$Msg, so renaming or moving Msg changes the id.
   */
  private static final String COMMAND_ID = Msg.class.getName();

  private final IRunnableTwoParams<IEmailSyncMgr, Msg> mCommandRunner = new IRunnableTwoParams<IEmailSyncMgr, MarkRequestedEmailsForRetryDownloadBodies.Msg>(){

    @Override
    public void run(IEmailSyncMgr commandReceiver, MarkRequestedEmailsForRetryDownloadBodies.Msg commandData) 
    {
      commandReceiver.markRequestedEmailsForRetryDownloadBodies();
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
    return mCommandRunner;
  }


}
