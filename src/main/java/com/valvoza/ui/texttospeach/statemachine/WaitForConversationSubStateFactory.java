package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.IState;

/**
* Handles the wait state for the next TTS but also the exit state for the different possible actions
 *
 */
public class WaitForConversationSubStateFactory extends BaseTTSSubStateFactory {

    /**
     * The current sub-state waits for loading, and the exit sub-state starts the new session on
     * action 4. Each call returns a new instance.
     */
    @Override
    public IState getCurrentState(int id) {
        return new WaitForConversationCurrentSubState(id, mManager);
    }

    @Override
    public IState getExitState(int id) {
        return new WaitForConversationExitSubState(id, mManager);
    }

}
