/*
 * Base for states: it records the lifecycle status, the action and source state of the latest
 * entry, and the entry time, as the manager calls onEnterState, onEnterFinished, onExitState and
 * onExitFinished in that order. Subclasses override handleAction; the default one throws, so any
 * action reaching a state that does not override it fails.
 */
package com.valvoza.emailcommon.statemachine;

public abstract class BaseState implements IState {
    //============================================================
    // Inner classes
    //============================================================
    public enum StateStatus{
        Entering,
        Active,
        Exiting,
        Dead
    }

    //============================================================
    // Data
    //============================================================
    /** our parent state machine mManager */
    protected StateMachineManager mManager;
    private int mStateId;
    /**
     * Null until the first onEnterState; after that Entering, Active, Exiting and Dead follow the
     * manager's call order.
     */
    protected StateStatus mStateStatus;
    /** Action which is associated with current state, at last enter time */
    protected int mEnterAction;
    protected int mSourceStateId;
    private long mEnteredOnTimestamp;

    //============================================================
    // C'Tor
    //============================================================
    public BaseState(int stateId, StateMachineManager manager) {
        mStateId = stateId;
        mManager = manager;
    }

    //============================================================
    // Public methods
    //============================================================
    @Override
    public void onEnterState(int sourceStateId, int action) {
        mStateStatus = StateStatus.Entering;
        mEnterAction = action;
        mSourceStateId = sourceStateId;
        // Wall-clock milliseconds; it stays 0 until the first entry.
        mEnteredOnTimestamp = System.currentTimeMillis();
    }

    public long getEnterTimestamp() {
        return mEnteredOnTimestamp;
    }

    public long getTimePassedInCurrentState(){
        // For example, entered at 1000 and asked at 4500, this gives 3500.
        return System.currentTimeMillis() - mEnteredOnTimestamp;
    }
    @Override
    public void onEnterFinished(int sourceStateId, int action) {
        mStateStatus = StateStatus.Active;
    }

    @Override
    public void onExitState(int action) {
        mStateStatus = StateStatus.Exiting;
    }

    @Override
    public void onExitFinished(int action) {
        mStateStatus = StateStatus.Dead;
    }

    @Override
    public void handleAction(int action) {
        // Under the manager this exception is caught and logged by safeExecute, so the caller gets
        // no exception and the current state is not replaced.
        throw new IllegalStateException("Can't handle currect action: " + action);
    }

    @Override
    public String getName(){
        return getClass().getSimpleName();
    }

    @Override
    public int getStateId(){
        return mStateId;
    }
}
