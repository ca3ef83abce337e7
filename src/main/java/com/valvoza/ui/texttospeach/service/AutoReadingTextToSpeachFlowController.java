/*
 * Turns user and data events into actions for a StateMachineManager, whose modes come from a
 * TTSModeFactory built with a TextToSpeachManager and the given IConversationDataManager. init
 * must run before onResume, onStop, onPause and the four direction handlers, because they use the
 * state machine without a null check. onShutdown and onConversationLoaded instead do nothing while
 * no state machine exists. After onShutdown only those two stay callable until init runs again.
 */
package com.valvoza.ui.texttospeach.service;

import android.content.Context;

import com.valvoza.emailcommon.statemachine.StateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;
import com.valvoza.ui.texttospeach.statemachine.Actions;
import com.valvoza.ui.texttospeach.statemachine.IConversationDataManager;
import com.valvoza.ui.texttospeach.statemachine.TTSModeFactory;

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
        // The machine starts by handling INIT_ACTION with the modes supplied by the factory.
        mStateMachine.init(new TTSModeFactory(mStateMachine, mTextToSpeachManager, mDataManager), Actions.INIT_ACTION); 
    }
    
    public void onResume() {
        mStateMachine.handleAction(Actions.RESUME_ACTION);
    }
    
    public void onStop() {
        mStateMachine.handleAction(Actions.STOP_ACTION);
    }
    
    public void onShutdown() {
        if (mStateMachine != null) {
            mStateMachine.handleAction(Actions.SHUTDOWN_ACTION);
            // Dropped after shutdown, so a second onShutdown call does nothing.
            mStateMachine = null;
        }
    }

    public void onPause() {
        mStateMachine.handleAction(Actions.PAUSE_ACTION);
    }

    public void onLeft() {
        mStateMachine.handleAction(Actions.LEFT_ACTION);
        
    }

    public void onRight() {
        mStateMachine.handleAction(Actions.RIGHT_ACTION);
    }
    
    public void onDown() {
        mStateMachine.handleAction(Actions.DOWN_ACTION);
        
    }

    public void onUp() {
        mStateMachine.handleAction(Actions.UP_ACTION);
    }

    public void onConversationLoaded() {
        // A conversation can finish loading before text-to-speech initialization succeeds; in that
        // case the action is skipped.
        if (mStateMachine != null) {
            mStateMachine.handleAction(Actions.CONV_LOADED_ACTION);
        }
    }
}
