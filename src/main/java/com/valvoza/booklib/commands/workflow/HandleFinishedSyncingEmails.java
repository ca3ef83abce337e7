/*
 * Reports a finished email sync to the workflow manager through the message queue.
 * WorkflowMgrProxy wraps the SyncCommand in Msg. The runner takes it back out and calls
 * handleFinishedSyncingEmails with it.
 */
package com.valvoza.booklib.commands.workflow;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IWorkflowMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

/**
 * Notification, that syncing emails finished. 
 *
 */
public class HandleFinishedSyncingEmails implements ICommandFactoryHelper<IWorkflowMgr, HandleFinishedSyncingEmails.Msg>{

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
   * The id is "com.valvoza.booklib.commands.workflow.HandleFinishedSyncingEmails$Msg".
   */
  private static final String COMMAND_ID = Msg.class.getName();

  private final IRunnableTwoParams<IWorkflowMgr, HandleFinishedSyncingEmails.Msg> _commandRunner = new IRunnableTwoParams<IWorkflowMgr, HandleFinishedSyncingEmails.Msg>(){

    @Override
    public void run(IWorkflowMgr commandReceiver, HandleFinishedSyncingEmails.Msg commandData) 
    {
      // The stored SyncCommand reference is passed on unchanged. A null one goes through as null.
      commandReceiver.handleFinishedSyncingEmails(commandData.mSyncCommand);
    }        
  };

  @Override
  public String getCommandId() 
  {
    return COMMAND_ID;
  }

  @Override
  public IRunnableTwoParams<IWorkflowMgr, HandleFinishedSyncingEmails.Msg> getCommandRunner() 
  {
    return _commandRunner;
  }

}
