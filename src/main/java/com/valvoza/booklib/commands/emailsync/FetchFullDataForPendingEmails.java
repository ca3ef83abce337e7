/*
 * Packs a request to fetch full data for pending emails into a queued message, then turns it back
 * into a direct call on the email sync manager. The sender wraps a SyncCommand in Msg.
 * getCommandId ties that message type to the runner from getCommandRunner, and the runner passes
 * the stored SyncCommand on unchanged.
 */
package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

public class FetchFullDataForPendingEmails implements ICommandFactoryHelper<IEmailSyncMgr, FetchFullDataForPendingEmails.Msg>{

  public static class Msg extends SystemMsg
  {
    /**
     * Only the runner below reads this field. Private access works because both types are nested
     * in the same outer class.
     */
    private SyncCommand mSyncTypeAndAccountData;
    public Msg(SyncCommand syncTypeAndAccountData)
    {
      this.mSyncTypeAndAccountData = syncTypeAndAccountData;
    }    
  }

  /**
   * The id is the nested class's binary name,
   * "com.valvoza.booklib.commands.emailsync.FetchFullDataForPendingEmails$Msg". Renaming or moving
   * the class changes it.
   */
  private static final String COMMAND_ID = Msg.class.getName();

  /**
   * One runner is created per helper and returned by every getCommandRunner call. It has no
   * fields, so repeated runs can share it.
   */
  private final IRunnableTwoParams<IEmailSyncMgr, FetchFullDataForPendingEmails.Msg> _commandRunner = new IRunnableTwoParams<IEmailSyncMgr, FetchFullDataForPendingEmails.Msg>(){

    @Override
    public void run(IEmailSyncMgr commandReceiver, FetchFullDataForPendingEmails.Msg commandData) 
    {
      // A null SyncCommand given to Msg is forwarded as it is. A null commandData throws here.
      commandReceiver.fetchFullDataForPendingEmails(commandData.mSyncTypeAndAccountData);
    }        
  };

  @Override
  public String getCommandId() 
  {
    return COMMAND_ID;
  }

  @Override
  public IRunnableTwoParams<IEmailSyncMgr, FetchFullDataForPendingEmails.Msg> getCommandRunner() 
  {
    return _commandRunner;
  }



}
