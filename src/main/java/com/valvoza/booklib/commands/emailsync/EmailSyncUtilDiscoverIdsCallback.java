/*
 * Carries the outcome of an email ID discovery to the IEmailSyncMgr through the queue.
 * EmailSyncMgrProxy.emailSyncUtilDiscoverIdsCallback packs its six arguments into a Msg and
 * enqueues it. Once the Msg is polled out, the runner unpacks the fields and calls the receiver's
 * method of the same name. Unlike the single-parameter commands, Msg extends BigSystemMsg.
 */
package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilReturnValues;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.pubsub.BigSystemMsg;

import java.util.List;

/**
 * This command is sent when ID discovery is done and the list of email headers is ready to be
 * analyzed.
 *
 */
public class EmailSyncUtilDiscoverIdsCallback implements ICommandFactoryHelper<IEmailSyncMgr, EmailSyncUtilDiscoverIdsCallback.Msg> {

    /**
     * Msg.class.getName() gives the binary name ending in "EmailSyncUtilDiscoverIdsCallback$Msg".
     * Moving or renaming either class therefore changes the command id.
     */
    private static final String COMMAND_ID = Msg.class.getName();
    /**
     * Created once per helper and returned by every getCommandRunner call. It keeps no state of
     * its own, so one instance serves every Msg.
     */
    private final IRunnableTwoParams<IEmailSyncMgr, Msg> _commandRunner = new IRunnableTwoParams<IEmailSyncMgr, Msg>() {

        @Override
        public void run(IEmailSyncMgr commandReceiver, Msg commandData) {
            // The fields are passed back in the constructor's order, so the receiver gets exactly
            // what was enqueued. A field stored as null arrives as null.
            commandReceiver.emailSyncUtilDiscoverIdsCallback(commandData.accountId, commandData.mailboxId, commandData.headers,
                    commandData.syncContext, commandData.syncCommand, commandData.status);
        }
    };

    /**
     * Specifies the {@link BigSystemMsg} that carries the params required for this command.
     *
     */
    public static class Msg extends BigSystemMsg {
        /**
         * Account and mailbox ids are stored as given; no range is checked.
         */
        protected long accountId;
        protected long mailboxId;
        /**
         * The list reference is kept rather than copied. Changes made to it after enqueueing are
         * seen by the receiver.
         */
        protected List<EmailHeader> headers;
        protected SyncContext syncContext;
        protected SyncCommand syncCommand;
        protected EmailSyncUtilReturnValues status;

        /**
         * No argument is validated, and null references are stored as they are.
         */
        public Msg(long accountId, long mailboxId, List<EmailHeader> headers, SyncContext syncContext,
                         SyncCommand syncCommand,
                         EmailSyncUtilReturnValues status) {
            this.accountId = accountId;
            this.mailboxId = mailboxId;
            this.headers = headers;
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
        // The id and runner are fixed per instance.
        return COMMAND_ID;
    }

    /* (non-Javadoc)
     * @see com.valvoza.booklib.commands.ICommandFactoryHelper#getCommandRunner()
     */
    @Override
    public IRunnableTwoParams<IEmailSyncMgr, Msg> getCommandRunner() {
        return _commandRunner;
    }
}
