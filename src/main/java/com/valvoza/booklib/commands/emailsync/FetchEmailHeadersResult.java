package com.valvoza.booklib.commands.emailsync;

import com.valvoza.booklib.commands.ICommandFactoryHelper;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.engines.emailsync.strategies.SyncStrategyCallbackStatusResult;
import com.valvoza.booklib.infra.IRunnableTwoParams;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.pubsub.SystemMsg;

/**
 * Command to notify the engine when all the strategies had finished fetching emails headers for an
 * account mailbox on a given session and the final result (basically, whether to continue or just
 * stop) was calculated, based on the individual results. The session data is available in
 * {@link SyncCommand} object and the result in {@link SyncStrategyCallbackStatusResult}.
 *
 */
public class FetchEmailHeadersResult implements ICommandFactoryHelper<IEmailSyncMgr, FetchEmailHeadersResult.Msg> {

    /**
     * The id is the nested Msg class name, so it is unique to this command and changes if Msg is
     * renamed or moved.
     */
    private static final String COMMAND_ID = Msg.class.getName();
    private final IRunnableTwoParams<IEmailSyncMgr, Msg> _commandRunner = new IRunnableTwoParams<IEmailSyncMgr, Msg>() {

        @Override
        public void run(IEmailSyncMgr commandReceiver, Msg commandData) {
            // The result goes first and the sync command second, matching the receiver method's
            // parameter order.
            commandReceiver.fetchEmailHeadersResult(commandData.mSyncStrategyReturnValues, commandData.mSyncCommand);
        }
    };

    /**
     * Specifies the {@link SystemMsg} that carries the params required for this command.
     *
     */
    public static class Msg extends SystemMsg {
        /**
         * Final and public, so the result can be read but never replaced once the Msg exists.
         */
        public final SyncStrategyCallbackStatusResult mSyncStrategyReturnValues;
        private SyncCommand mSyncCommand = null;

        /**
         * Ctor: Instantiate a new object.
         *
         * @param syncStrategyReturnValues
         * @param syncCommand
         */
        public Msg(SyncStrategyCallbackStatusResult syncStrategyReturnValues, SyncCommand syncCommand) {
            // Must not be null: toString calls name() on it and would throw NullPointerException.
            this.mSyncStrategyReturnValues = syncStrategyReturnValues;
            this.mSyncCommand = syncCommand;
        }

        @Override
        public String toString() {
            // Uses name() rather than toString(), so the log shows the constant exactly as
            // declared.
            return super.toString() + ";syncStrategyReturnValues=" + mSyncStrategyReturnValues.name();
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
