/*
 * Lets a sub-machine pass an action up to its owning state.
 */
package com.valvoza.emailcommon.statemachine;

public interface IParentStateCallback {
    void executeSubStateAction(int action);
}
