package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

/**
 * This command is used to notify that we finished analyzing new incoming emails for a sync command.
 *
 */
public class AnalyzeNewEmailsFinished implements ICommandFactoryHelper<IEmailSyncMgr, AnalyzeNewEmailsFinished.Msg> {

    /**
     * The id is the binary name of the nested Msg class,
     * "com.valvoza.booklib.commands.emailsync.AnalyzeNewEmailsFinished$Msg", so renaming or moving
     * either class changes it.
     */
    private static final String COMMAND_ID = Msg.class.getName();
    /**
     * Holds no state, so this one instance serves every queued Msg of this command.
     */
    private final IRunnableTwoParams<IEmailSyncMgr, Msg> mCommandRunner = new IRunnableTwoParams<IEmailSyncMgr, AnalyzeNewEmailsFinished.Msg>() {

        @Override
        public void run(IEmailSyncMgr commandReceiver, Msg commandData) {
            commandReceiver.analyzeNewEmailsFinished(commandData.syncCommand);
        }
    };

    /**
     * Specifies the {@link SystemMsg} that carries the param required for this command.
     *
     */
    public static class Msg extends SystemMsg {
        /**
         * Stored by reference without a check, so a null reaches the receiver unchanged.
         */
        protected SyncCommand syncCommand;
        /**
         * Ctor:
         * @param syncCommand
         */
        public Msg(SyncCommand syncCommand) {
            this.syncCommand = syncCommand;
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
        return mCommandRunner;
    }
}
