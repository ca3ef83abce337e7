package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.IState;
import com.valvoza.emailcommon.statemachine.StateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;

/**
 * A state factory for the reading mode state in TTS<br>
 * As a state factory it creates the states of the reading flow
 * @see ReadingModeState
 */
public class TTSReadingModeStateFactory extends BaseTTSFactory {

    public TTSReadingModeStateFactory(StateMachineManager stateMachine,
            TextToSpeachManager textToSpeachManager, IConversationDataManager dataManager) {
        super(stateMachine, textToSpeachManager, dataManager);
    }

    @Override
    public IState getFirstState() {
       return getState(getFirstStateId());
    }

    @Override
    public int getFirstStateId() {
        // ReadingModeState also passes INIT_STATE_ID explicitly as the starting id when it inits
        // the inner machine.
        return INIT_STATE_ID;
    }

    /**
     * Unlike TTSModeFactory, every call builds a fresh state with nothing cached, so no state
     * fields survive leaving and re-entering a state. Unknown ids throw IllegalArgumentException.
     */
    @Override
    public IState getState(int stateId) {
        IState currentState = null;
        switch (stateId) {

        case INIT_STATE_ID:
            currentState = new InitState(INIT_STATE_ID, mManager);
            break;

        case PLAY_CONV_STATE_ID:
            currentState = new PlayConversationState(PLAY_CONV_STATE_ID, mManager);
            break;

        case PLAY_AM_STATE_ID:
            currentState = new PlayAmState(PLAY_AM_STATE_ID, mManager);
            break;

        case WAIT_FOR_CONV_STATE_ID:
            currentState = new WaitForConversationState(WAIT_FOR_CONV_STATE_ID, mManager);
            break;

        default:
            throw new IllegalArgumentException("Unknow stateId "+stateId);
        }
    
        return currentState;
    }

    /**
     * The first state of the reading flow
     */
    public static final int INIT_STATE_ID = 0;
    /**
     * The state in which the conversation is being played
     */
    public static final int PLAY_CONV_STATE_ID = 1;
    /**
     * A state where the AM is being played
     */
    public static final int PLAY_AM_STATE_ID = 2;
    /**
     * A state where the app waits for the next conversation to be loaded<br>
     * When there are no more conversations it moves on to its exit state
     */
    public static final int WAIT_FOR_CONV_STATE_ID = 3;

}
