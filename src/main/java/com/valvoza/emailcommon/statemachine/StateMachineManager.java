/*
 * Drives a state machine: init fetches the first state from the factory and enters it, moveToState
 * exits the current state and enters the one the factory returns, and handleAction hands an action
 * to the current state. Each of these requests goes through submitWrapper, which either queues it
 * on one executor or runs it at once on the caller's thread, and in both cases catches and logs
 * any Throwable. States reach back here to request moves, and a sub-machine can pass actions to
 * its parent through the callback.
 */
package com.valvoza.emailcommon.statemachine;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * The core implementation for a state machine, which is controlled by some external factor which
 * feeds the state machine with "actions" (events).
 * In addition to the internal logic, each state gets a reference to the manager object which
 * controls it, so he can guide the machine to other states
 */

public class StateMachineManager {



    //============================================================
    // Consts
    //============================================================
    public static final boolean DEBUG = true;
    private static final String LOG_TAG = "StateMachine";
    private static final Logger LOG = Logger.getLogger(StateMachineManager.class);


    //============================================================
    // Data
    //============================================================
    /** Our state factory - returns us the states instances  */
    private IStateFactory mStateFactory;
    /** Current state which we are after, i.e. we did enter it and did not exit it yet */
    private IState mCurrentState;
    /**
     * Null when the executor is turned off; getExecutor then returns null.
     */
    private ExecutorService mExecutor;
    /**
     * True only when this manager created the executor, which limits shutdown to executors it
     * owns.
     */
    private boolean mIsExecutorOwner;
    private boolean mShouldUseExecutor;
    /** optional callback, which might be implemented by parent in the state machine hierarchy */
    private IParentStateCallback mParentCallback;

    //============================================================
    // C'tor
    //============================================================
    public void init(IStateFactory stateFactory, final int action){
        init(stateFactory, action, true);
    }

    public void init(IStateFactory stateFactory, final int action, boolean shouldUseExecutor){
        init(stateFactory, action, null, shouldUseExecutor);
    }
    public void init(IStateFactory stateFactory, final int action, ExecutorService executorService, boolean shouldUseExecutor){
        mShouldUseExecutor = shouldUseExecutor;
        // A supplied executor is used as given and is not shut down here; without one, a new
        // single-thread executor runs the tasks one at a time in submission order.
        if(mShouldUseExecutor) {
            if (executorService == null) {
                mIsExecutorOwner = true;
                mExecutor = Executors.newSingleThreadExecutor();
            } else {
                mExecutor = executorService;
            }
        }
        mStateFactory = stateFactory;
        // Attached before the first state is requested, since factories such as SubStateFactory
        // build their states with this manager.
        mStateFactory.setMachineManager(this);
        // With the executor on, init returns before the first state is entered.
        submitWrapper(new Runnable() {
            @Override
            public void run() {
                initWorker(action);
            }
        });
    }

    public ExecutorService getExecutor() {
        return mExecutor;
    }

    //============================================================
    // Public methods
    //============================================================
    public void  moveToState(final int nextState, final int action){
        // When a state calls this from inside its own handler with the executor on, the move is
        // queued and runs after that handler returns; without the executor it runs nested inside
        // it.
        submitWrapper(new Runnable() {
            @Override
            public void run() {
                moveToStateWorker(nextState, action);
            }
        });
    }

    public void handleAction(final int action){
        submitWrapper(new Runnable() {
            @Override
            public void run() {
                handleActionWorker(action);
            }
        });
    }

    public void shutdown(){
        if(mExecutor!=null && mIsExecutorOwner){
            mExecutor.shutdown();
        }
    }


    //============================================================
    // Private/Protected methods
    //============================================================

    protected void submitWrapper(final Runnable runable){
        // mExecutor is non-null here because init sets it whenever this flag is true.
        if(mShouldUseExecutor){
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {

                    safeExecute(runable);
                }
            });
        }else{
            safeExecute(runable);
        }

    }

    private void safeExecute(Runnable runable) {
        {
            // Any Throwable from a state callback is printed and logged here and not passed on to
            // the caller.
            try {
                runable.run();
            }catch (Throwable th) {
                th.printStackTrace();
                LOG.error("submitWrapper failed ()", th);
            }
        }
    }

    /**
     *
     * @return the current state machine's state factory
     */
    public IStateFactory getStateFactory() {
        return mStateFactory;
    }

    /**
     * The actual state machine implementation. Workers of the state machine
     * @param nextState
     * @param action
     */
    protected void moveToStateWorker(int nextState, int action) {
        long threadId = Thread.currentThread().getId();
        log("Thread id = " + threadId);
        // Looked up before the exit callbacks, so a factory that throws for an unknown id leaves
        // the current state neither exited nor replaced.
        IState newState = mStateFactory.getState(nextState);
        // mCurrentState must already be set by initWorker.
        log("BeforeExitState() - " + action+ " state: " + mCurrentState.getName());
        mCurrentState.onExitState(action);
        mCurrentState.onExitFinished(action);
        log("AfterExitState() - " + action+ " state: " + mCurrentState.getName());

        // Read before mCurrentState is replaced so the new state learns where it came from.
        int sourceStateId = mCurrentState.getStateId();
        String sourceStateNames = mCurrentState.getName();
        mCurrentState = newState;
        log("BeforeEnterState() - from " + sourceStateNames + " to " + mCurrentState.getName() + " Action:" + action);
        newState.onEnterState(sourceStateId, action);
        newState.onEnterFinished(sourceStateId, action);
        log("AfterEnterState() - from " + sourceStateNames + " to " + mCurrentState.getName() + " Action:" + action);
    }

    protected void handleActionWorker(int action){
        long threadId = Thread.currentThread().getId();
        log("Thread id = " + threadId);
        log("BeforeHandleAction() - " + action+ " state: " + mCurrentState.getName());
        // Kept so the closing log names the state that handled the action, even if handling moved
        // the machine inline.
        IState stateBeforeHandling = mCurrentState;
        mCurrentState.handleAction(action);
        log("AfterHandleAction() - " + action+ " state: " + stateBeforeHandling.getName());
    }

    protected void initWorker(int action) {
        long threadId = Thread.currentThread().getId();
        log("Thread id = " + threadId);
        mCurrentState = mStateFactory.getFirstState();
        log("init() - " + action+ " state: " + mCurrentState.getName());
        IState firstState = mCurrentState;
        // The first state gets its own id as the source, as there is no previous state; with id 1,
        // both arguments are 1.
        firstState.onEnterState(firstState.getStateId(), action);
        firstState.onEnterFinished(firstState.getStateId(), action);
    }

    protected void log(String msg) {
        if (DEBUG) {
            Log.d(LOG_TAG, msg);
        }
    }

    public void setCallback(IParentStateCallback callback) {
        mParentCallback = callback;
    }

    public void callParentMachineAction(int action) {
        // With no callback set, the action is dropped without notice.
        if(mParentCallback!=null){
            mParentCallback.executeSubStateAction(action);
        }
    }
}
