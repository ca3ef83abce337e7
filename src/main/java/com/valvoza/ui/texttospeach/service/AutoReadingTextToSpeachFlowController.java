package com.valvoza.ui.texttospeach.service;

import android.content.Context;

import com.valvoza.emailcommon.statemachine.StateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;
import com.valvoza.ui.texttospeach.statemachine.IConversationDataManager;
import com.valvoza.ui.texttospeach.statemachine.TTSModeFactory;

/**
 * Turns UI commands into numbered state machine actions. The speech manager and state machine
 * exist only after init(), so every method except onShutdown and onConversationLoaded needs init
 * to have run.
 */
public class AutoReadingTextToSpeachFlowController {
    private TextToSpeachManager mTextToSpeachManager;
    private StateMachineManager mStateMachine;
    private Context mContext;
    private IConversationDataManager mDataManager;

    public AutoReadingTextToSpeachFlowController(Context context, IConversationDataManager dataManager) {
        mContext = context;
        mDataManager = dataManager;
    }
    
    public void init() {
        mTextToSpeachManager = new TextToSpeachManager(mContext);
        mStateMachine = new StateMachineManager();
        // The state machine starts in state 0, with modes supplied by TTSModeFactory over the
        // speech manager and the data manager.
        mStateMachine.init(new TTSModeFactory(mStateMachine, mTextToSpeachManager, mDataManager), 0); 
    }
    
    public void onResume() {
        mStateMachine.handleAction(9);
    }
    
    public void onStop() {
        mStateMachine.handleAction(10);
    }
    
    public void onShutdown() {
        if (mStateMachine != null) {
            // Action -1 is sent once and then the machine is dropped, so repeated shutdowns and
            // later onConversationLoaded calls do nothing.
            mStateMachine.handleAction(-1);
            mStateMachine = null;
        }
    }

    public void onPause() {
        mStateMachine.handleAction(8);
    }

    public void onLeft() {
        mStateMachine.handleAction(5);
        
    }

    public void onRight() {
        mStateMachine.handleAction(6);
    }
    
    public void onDown() {
        mStateMachine.handleAction(14);
        
    }

    public void onUp() {
        mStateMachine.handleAction(13);
    }

    public void onConversationLoaded() {
        if (mStateMachine != null) {
            // A conversation can finish loading before speech init or after shutdown, and the null
            // check makes that a no-op.
            mStateMachine.handleAction(4);
        }
    }
}
