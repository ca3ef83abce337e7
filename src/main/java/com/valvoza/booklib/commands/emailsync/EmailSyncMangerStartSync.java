package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

/**
 * This command is sent when a sync of emails from the server to the local db should start. Note
 * that the results are reported back through system messages.
 *
 */
public class EmailSyncMangerStartSync implements ICommandFactoryHelper<IEmailSyncMgr, EmailSyncMangerStartSync.Msg> {

    /**
     * The id is "com.valvoza.booklib.commands.emailsync.EmailSyncMangerStartSync$Msg", so renaming
     * either class changes it.
     */
    private static final String COMMAND_ID = Msg.class.getName();
    private final IRunnableTwoParams<IEmailSyncMgr, Msg> _commandRunner = new IRunnableTwoParams<IEmailSyncMgr, Msg>() {

        @Override
        public void run(IEmailSyncMgr commandReceiver, Msg commandData) {
            // Only starts the sync. The outcome arrives later through further system messages, not
            // as a return value.
            commandReceiver.startSync(commandData.mSyncTypeAndAccountData);
        }
    };

    /**
     * Specifies the {@link SystemMsg} that carries the param required for this command.
     *
     */
    public static class Msg extends SystemMsg {
        private SyncCommand mSyncTypeAndAccountData = null;

        public Msg(SyncCommand syncTypeAndAccountData) {
            // The reference is kept as given, and null is accepted.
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
