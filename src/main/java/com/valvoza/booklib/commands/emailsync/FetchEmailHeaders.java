package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

/**
 * This command is used to notify the engine when the main thread wants a list of email headers from
 * some given server ids (all or just a sub set of them).
 *
 */
public class FetchEmailHeaders implements ICommandFactoryHelper<IEmailSyncMgr, FetchEmailHeaders.Msg> {

    /**
     * The id is the nested Msg class name, so it is unique to this command and changes if Msg is
     * renamed or moved.
     */
    private static final String COMMAND_ID = Msg.class.getName();
    /**
     * Holds no state, so this one instance serves every queued Msg of this command.
     */
    private final IRunnableTwoParams<IEmailSyncMgr, Msg> _commandRunner = new IRunnableTwoParams<IEmailSyncMgr, Msg>() {

        @Override
        public void run(IEmailSyncMgr commandReceiver, Msg commandData) {
            commandReceiver.fetchEmailHeaders(commandData.mSyncTypeAndAccountData);
        }
    };

    /**
     * Specifies the {@link SystemMsg} that carries the params required for this command.
     *
     */
    public static class Msg extends SystemMsg {
        /**
         * The null initializer is always overwritten by the constructor; the field stays null only
         * if null is passed in.
         */
        private SyncCommand mSyncTypeAndAccountData = null;

        /**
         * Ctor: Instantiate a new object.
         *
         * @param syncTypeAndAccountData
         */
        public Msg(SyncCommand syncTypeAndAccountData) {
            // Keeps the caller's reference, so later changes to the SyncCommand are seen when the
            // Msg is polled.
            this.mSyncTypeAndAccountData = syncTypeAndAccountData;
        }
    }

    /* (non-Javadoc)
     * @see com.valvoza.booklib.commands.ICommandFactoryHelper#getCommandId()
     */
    @Override
    public String getCommandId() {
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
