/*
 * Reports a failed email sync to the workflow manager through the message queue. WorkflowMgrProxy
 * wraps the SyncCommand in Msg. The runner takes it back out and calls handleFailedSyncingEmails
 * with it.
 */
package com.valvoza.booklib.commands.workflow;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IWorkflowMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

/**
 * Notification, that syncing emails failed. 
 *
 */
public class HandleFailedSyncingEmails implements ICommandFactoryHelper<IWorkflowMgr, HandleFailedSyncingEmails.Msg>{

  public static class Msg extends SystemMsg
  {      
    private static final long serialVersionUID = 1L;
    /**
     * Private and not final. Only the runner below reads it, which works through nested-class
     * access.
     */
    private SyncCommand mSyncCommand;
    public Msg(SyncCommand syncCommand)
    {
      mSyncCommand = syncCommand;
    }
  }

  /**
   * The nested class's binary name, ending in HandleFailedSyncingEmails$Msg. It differs from the
   * finished-sync id only in the outer class name.
   */
  private static final String COMMAND_ID = Msg.class.getName();

  private final IRunnableTwoParams<IWorkflowMgr, HandleFailedSyncingEmails.Msg> _commandRunner = new IRunnableTwoParams<IWorkflowMgr, HandleFailedSyncingEmails.Msg>(){

    @Override
    public void run(IWorkflowMgr commandReceiver, HandleFailedSyncingEmails.Msg commandData) 
    {
      // The same SyncCommand reference stored in Msg is passed on. A null one goes through as
      // null.
      commandReceiver.handleFailedSyncingEmails(commandData.mSyncCommand);
    }        
  };

  @Override
  public String getCommandId() 
  {
    return COMMAND_ID;
  }

  @Override
  public IRunnableTwoParams<IWorkflowMgr, HandleFailedSyncingEmails.Msg> getCommandRunner() 
  {
    return _commandRunner;
  }

}
