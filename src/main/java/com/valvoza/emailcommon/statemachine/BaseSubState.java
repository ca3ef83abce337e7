package com.valvoza.emailcommon.statemachine;

public abstract class BaseSubState extends BaseState {

    /**
     * This is the same manager passed to the superclass, typed as SubStateMachineManager.
     */
    protected SubStateMachineManager mManager;
    /** State which was source of the parent new state, i.e. who called the parent machine when it entered it */
    protected int mParentSourceStateId;

    public BaseSubState(int stateId, SubStateMachineManager manager) {
        super(stateId, manager);
        mManager = manager;
    }

    /**
     * The default method which moves to the next state in the state machine of this state
     */
    protected void moveToNextState(int action){
        int currentStateId = getStateId();
        if(currentStateId == IStateFactory.UNKNOWN_STATE_ID){
            throw new IllegalStateException("Can't get current state id");
        }
        // Leaving EXIT_STATE does not move within the sub-machine; the action goes up to the
        // parent callback instead.
        if (currentStateId == SubStateFactory.EXIT_STATE){
            mManager.callParentMachineAction(action);
        }else{
            // The order is fixed: ENTER_STATE (1) goes to CURRENT_STATE (2), then to EXIT_STATE
            // (3). Any other id throws.
            int nextState = getNextState(currentStateId);
            mManager.moveToState(nextState, action);
        }
    }

    protected void moveToFirstState(int action){
        int firstState = ((SubStateFactory)mManager.getStateFactory()).getFirstStateId();
        mManager.moveToState(firstState, action);

    }

    /**
     * For now used by substates, to restart the same state when they exit but need to begin all over again
     * @param action
     */
    protected void restartCurrentState(int action) {
        // The factory returns a new instance for the id, so the state's fields start fresh rather
        // than being reused.
        mManager.moveToState(getStateId(), action);
    }

    private int getNextState(int currentStateId) {
        switch (currentStateId){
            case SubStateFactory.ENTER_STATE:
                return SubStateFactory.CURRENT_STATE;
            case SubStateFactory.CURRENT_STATE:
                return SubStateFactory.EXIT_STATE;
            default:
                throw new IllegalStateException("Can't get next state id. Current stateId = " + currentStateId);
        }
    }

}
