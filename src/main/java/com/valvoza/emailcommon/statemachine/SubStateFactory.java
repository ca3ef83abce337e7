/*
 * Factory for a three-step sub-machine, ENTER_STATE then CURRENT_STATE then EXIT_STATE, where the
 * enter step is a pass-through and subclasses supply the other two. It also holds the parent's
 * source state id for sub-states to read.
 */
package com.valvoza.emailcommon.statemachine;

public abstract class SubStateFactory implements IStateFactory {
    public static final int ENTER_STATE = 1;
    public static final int CURRENT_STATE = 2;
    public static final int EXIT_STATE = 3;
    /** we keep it, so we can pass it to states, as they will need to access it */
    protected SubStateMachineManager mManager;
    private int mParentSourceStateId;

    //============================================================
    // Public methods
    //============================================================


    public void setMachineManager(StateMachineManager manager){
        // The cast means only a SubStateMachineManager may be attached; any other manager throws
        // ClassCastException.
        mManager = (SubStateMachineManager)manager;
    }

    @Override
    public int getFirstStateId() {
        return ENTER_STATE;
    }

    @Override
    public IState getFirstState() {
        return getState(ENTER_STATE);
    }


    @Override
    public IState getState(int stateId) {
        switch (stateId){

            case ENTER_STATE:
                return getEnterState(stateId);
            case CURRENT_STATE:
                return getCurrentState(stateId);
            case EXIT_STATE:
                return getExitState(stateId);
            default:
                // Any id other than 1, 2 or 3 lands here.
                throw new IllegalArgumentException("Unknown stateId " + stateId);
        }
    }

    protected void setParentSourceStateId(int stateId) {
        mParentSourceStateId = stateId;
    }

    public int getParentSourceStateId() {
        return mParentSourceStateId;
    }

    public IState getEnterState(int stateId) {
        // A new instance on each call, so every restart of the sub-machine gets fresh state data.
        return new PassthroughSubStateBase(ENTER_STATE, mManager);
    }

    public abstract IState getCurrentState(int stateId);

    public abstract IState getExitState(int stateId);
}
