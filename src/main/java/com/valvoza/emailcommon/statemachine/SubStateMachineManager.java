/*
 * A StateMachineManager that passes actions bound for the parent to the callback given at
 * construction.
 */
package com.valvoza.emailcommon.statemachine;

public class SubStateMachineManager extends StateMachineManager {

    public SubStateMachineManager(IParentStateCallback callback){
        setCallback(callback);
    }

}
