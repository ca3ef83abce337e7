/*
 * Contract for states; managers call onEnterState then onEnterFinished on entry, and onExitState
 * then onExitFinished on exit.
 */
package com.valvoza.emailcommon.statemachine;

/**
 * An interface which each state must implement
 */

public interface IState {
    int SHUTDOWN_ACTION = -1;

    void onEnterState(int sourceStateId, int action);

    void onEnterFinished(int sourceStateId, int action);

    void onExitState(int action);

    void onExitFinished(int action);

    void handleAction(int action);

    int getStateId();

    String getName();
}
