/*
 * Carries the outcome of a full email download to the IEmailSyncMgr through the queue.
 * EmailSyncMgrProxy.emailSyncUtilDowloadFullEmailCallback packs the account and mailbox ids, the
 * downloaded bodies, the context, the SyncCommand and the status into a Msg, and enqueues it. When
 * the Msg is polled out, the runner calls the receiver's method of the same name with those fields
 * in that order. The status tells whether the list holds data or the call failed.
 */
package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilReturnValues;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.pubsub.BigSystemMsg;

import java.util.List;

/**
 * This command notifies that full download of emails is finished, with the full data, or with
 * error cause.
 *
 */
public class EmailSyncUtilDowloadFullEmailCallback implements ICommandFactoryHelper<IEmailSyncMgr, EmailSyncUtilDowloadFullEmailCallback.Msg> {

    /**
     * The binary name ends in "EmailSyncUtilDowloadFullEmailCallback$Msg". Renaming or moving
     * either class alters the id that routes this command.
     */
    private static final String COMMAND_ID = Msg.class.getName();
    /**
     * A single runner with no state of its own, shared by every Msg that this helper handles.
     */
    private final IRunnableTwoParams<IEmailSyncMgr, Msg> mCommandRunner = new IRunnableTwoParams<IEmailSyncMgr, EmailSyncUtilDowloadFullEmailCallback.Msg>() {
        @Override
        public void run(IEmailSyncMgr commandReceiver, Msg commandData) {
            // The argument order matches the constructor, so the values the proxy received reach
            // the receiver unchanged.
            commandReceiver.emailSyncUtilDowloadFullEmailCallback(commandData.accountId, commandData.mailboxId, commandData.emails,
                    commandData.syncContext, commandData.syncCommand, commandData.status);
        }
    };

    /**
     * Specifies the {@link BigSystemMsg} that carries the params required for this command.
     *
     */
    public static class Msg extends BigSystemMsg {
        /**
         * Used only by Java serialization to check that both sides have compatible class versions.
         * It is the only Msg in these files that declares one, and it needs raising when a field
         * change breaks compatibility.
         */
        private static final long serialVersionUID = 2L;
        protected long accountId;
        protected long mailboxId;
        /**
         * Kept by reference, with no copy. For a failed download the list may be empty or null, as
         * chosen by the sender.
         */
        protected List<EmailBodyModel> emails;
        protected SyncContext syncContext;
        protected SyncCommand syncCommand;
        /**
         * The value given to the constructor is stored unchanged.
         */
        protected EmailSyncUtilReturnValues status;

        /**
         * Nothing is checked; every value, null included, is stored unchanged.
         */
        public Msg(long accountId, long mailboxId, List<EmailBodyModel> emails, SyncContext syncContext,
                         SyncCommand syncCommand,
                         EmailSyncUtilReturnValues status) {
            this.accountId = accountId;
            this.mailboxId = mailboxId;
            this.emails = emails;
            this.syncContext = syncContext;
            this.syncCommand = syncCommand;
            this.status = status;
        }
    }

    /* (non-Javadoc)
     * @see com.valvoza.booklib.commands.ICommandFactoryHelper#getCommandId()
     */
    @Override
    public String getCommandId() {
        // The same string for every instance, so any EmailSyncUtilDowloadFullEmailCallback helper
        // routes identically.
        return COMMAND_ID;
    }

    /* (non-Javadoc)
     * @see com.valvoza.booklib.commands.ICommandFactoryHelper#getCommandRunner()
     */
    @Override
    public IRunnableTwoParams<IEmailSyncMgr, Msg> getCommandRunner() {
        // Always the instance created with this helper, never a new runner per call.
        return mCommandRunner;
    }

}
