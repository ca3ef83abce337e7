package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

/**
 * Command to notify the engine when the main thread started a session for retrieving emails from
 * the server. The session data is available in {@link SyncCommand} object. The callback gets the
 * result and status of the operation.
 *
 */
public class DiscoverUnprocessedEmails implements ICommandFactoryHelper<IEmailSyncMgr, DiscoverUnprocessedEmails.Msg> {
    /**
     * Taken from the nested Msg class. Each command declares its own Msg, so each command gets a
     * distinct id, and renaming Msg changes it.
     */
    private static final String COMMAND_ID = Msg.class.getName();
    /**
     * Runs later, when the Msg is polled out of the queue, not when it is enqueued.
     */
    private final IRunnableTwoParams<IEmailSyncMgr, Msg> mCommandRunner = new IRunnableTwoParams<IEmailSyncMgr, Msg>() {

        @Override
        public void run(IEmailSyncMgr commandReceiver, Msg commandData) {
            commandReceiver.discoverUnprocessedEmails(commandData.mSyncCommand);
        }
    };

    /**
     * Specifies the {@link SystemMsg} that carries the params required for this command.
     *
     */
    public static class Msg extends SystemMsg {
        private SyncCommand mSyncCommand = null;

        /**
         * Ctor: Instantiate a new object.
         *
         * @param syncCommand
         */
        public Msg(SyncCommand syncCommand) {
            // Keeps the caller's reference, so changes made to the SyncCommand before the Msg is
            // polled are seen by the receiver.
            this.mSyncCommand = syncCommand;
        }

    }

    /**
     * Returns the id that identifies this command.
     */
    @Override
    public String getCommandId() {
        return COMMAND_ID;
    }

    /**
     * Returns the runner that consitutes the action that executes the command, once the Msg is
     * polled out of the queue.
     *
     * @return The runner.
     */
    @Override
    public IRunnableTwoParams<IEmailSyncMgr, Msg> getCommandRunner() {
        return mCommandRunner;
    }
}
