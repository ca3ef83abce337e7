/*
 * Sub-state that, right after recording its entry, asks its manager to advance, so it never waits
 * for an action.
 */
package com.valvoza.emailcommon.statemachine;

public class PassthroughSubStateBase extends BaseSubState {

    public PassthroughSubStateBase(int stateId, SubStateMachineManager manager) {
        super(stateId, manager);
    }

    @Override
    public void onEnterState(int sourceStateId, int action) {
        super.onEnterState(sourceStateId, action);
        moveToNextState(action);
    }
}
