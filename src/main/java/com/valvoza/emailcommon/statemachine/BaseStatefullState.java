/*
 * State that owns a nested machine: each entry restarts the nested machine at its first state,
 * actions given to this state are forwarded to the nested machine, and actions the nested machine
 * sends up come back through executeSubStateAction. The nested machine runs without its own
 * executor, so its work happens on whichever thread calls into it.
 */
package com.valvoza.emailcommon.statemachine;

/**
 * Base class for states which have inner state, which is actually another state machine
 * PAY ATTENTION: Currently only supporting 1 inner machine per state
 */
public abstract class BaseStatefullState extends BaseState implements IParentStateCallback {
    //============================================================
    // Data
    //============================================================
    private SubStateMachineManager mSubStateMachineManager;
    private SubStateFactory mSubStateFactory;

    //============================================================
    // C'Tor
    //============================================================
    public BaseStatefullState(int stateId, StateMachineManager manager, SubStateFactory subStateFactory) {
        super(stateId, manager);
        init(subStateFactory);
    }

    //============================================================
    // Public methods
    //============================================================
    private void init(SubStateFactory subStateFactory) {
        mSubStateFactory = subStateFactory;
        // The new manager keeps this state as its parent callback, which is how
        // callParentMachineAction reaches executeSubStateAction.
        mSubStateMachineManager = new SubStateMachineManager(this);

    }

    public SubStateFactory getSubstateFactory() {
        return mSubStateFactory;
    }

    public void handleAction(int action){
        mSubStateMachineManager.handleAction(action);
    };

    @Override
    public void onEnterState(int sourceStateId, int action) {
        super.onEnterState(sourceStateId, action);
        // Must come before init, so the factory holds the parent's source id before any sub-state
        // is built.
        mSubStateFactory.setParentSourceStateId(sourceStateId);
        mSubStateMachineManager.init(mSubStateFactory, action, false);
    }

    @Override
    public void executeSubStateAction(final int action) {
        // Posted through the parent manager rather than run directly, so with an executor it is
        // queued behind the parent's current task instead of nesting inside the sub-machine's
        // call.
        mManager.submitWrapper(new Runnable() {
            @Override
            public void run() {
                handleSubstateAction(action);
            }
        });
    }

    /**
     * Child state handle actions
     * This action passed from substate by callback
     * @param action -
     */
    public void handleSubstateAction(int action) {
        try {
            throw new IllegalStateException("Can't handle child action " + action);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
