/*
 * Adds nothing to StateMachineManager; it behaves exactly like its superclass.
 */
package com.valvoza.emailcommon.statemachine;

public class InternalStateMachineManager extends StateMachineManager {
}
