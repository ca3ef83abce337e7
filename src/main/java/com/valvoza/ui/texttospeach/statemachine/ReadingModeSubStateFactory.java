package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.IState;
import com.valvoza.emailcommon.statemachine.PassthroughSubStateBase;
import com.valvoza.emailcommon.statemachine.StateMachineManager;

/**
 * Sub-state factory for reading mode. The exit sub-state only passes actions through, and the
 * inner reading-flow manager is stored here for the current sub-state.
 */
public class ReadingModeSubStateFactory extends BaseTTSSubStateFactory {

    /**
     * Member that holds the {@link StateMachineManager} that manages the reading flow of the statemachine
     * The parent holds the reference to it and sets it to the sub state
     * It is needed for the current state that is playing conversations so it can send it actions
     * @see #setReadingFlowStateMachineManager(StateMachineManager)
     */
    private StateMachineManager mReadingStateMachine;

    @Override
    public IState getCurrentState(int id) {
        // Each call builds a new sub-state; nothing is cached in this factory.
        return new ReadingModeCurrentSubState(id, mManager);
    }

    @Override
    public IState getExitState(int id) {
        return new PassthroughSubStateBase(id, mManager);
    }

    /**
     * Set the {@link StateMachineManager} that manages the reading flow of the state machine
     * The parent holds the reference to it and sets it to the sub state
     * It is needed for the current state that is playing conversations so it can send it actions
     * @param readingFlowState
     */
    public void setReadingFlowStateMachineManager(StateMachineManager readingFlowState) {
        // ReadingModeState calls this once from its constructor. Before that call the getter
        // returns null.
        mReadingStateMachine = readingFlowState;
    }

    /**
     * @return the mReadingStateMachine
     */
    public StateMachineManager getReadingFlowStateMachineManager() {
        return mReadingStateMachine;
    }

}
