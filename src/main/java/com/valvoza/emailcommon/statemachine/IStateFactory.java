package com.valvoza.emailcommon.statemachine;

/**
 * Interface used to return the correct state class to the state machine, in response to the stateId given
 */

public interface IStateFactory {

    int UNKNOWN_STATE_ID = -1;

    /**
     * The manager calls this during init, before it asks for any state.
     */
    void setMachineManager(StateMachineManager manager);

    /**
     * Get the first state ID of the machine, which will then start the machine
     */
	int getFirstStateId();

    /**
     * Get first state instance. Might lazy access.
     */
    IState getFirstState();

    IState getState(int stateId);
}
