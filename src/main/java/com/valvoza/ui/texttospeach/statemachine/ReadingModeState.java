package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.IParentStateCallback;
import com.valvoza.emailcommon.statemachine.StateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;

/**
 * State that handles the reading flow of text to speach<br>
 * This state implements the reading flow that reads the TTS conversations one after the other
 * It contains an inner state machine, handed to the sub states through {@link #getSubstateFactory()}, that handles the following flow:
 * <ol>
 * <li><b>Init</b></li>
 * <li><b>Play Conversation</b>-&gt; play the selected conversation</li>
 * <li><b>Play AM</b></li>
 * <li><b>Wait For Conversation</b>-&gt; wait for the next conversation while loading it</li>
 * </ol>
 * Also it contains an event for when it should be leaving the reading mode and move to the actions mode
 */
public class ReadingModeState extends BaseTTSModeState {

    private TextToSpeachManager mReadingFlowTTS;
    private StateMachineManager mReadingFlowStateMachine;
    /**
     * Only action 23 from the inner reading-flow machine reaches this state's manager. Every other
     * action from that machine is dropped here.
     */
    private final IParentStateCallback LISTENER = new IParentStateCallback() {

        @Override
        public void executeSubStateAction(int action) {
            switch (action) {

                case Actions.ENTER_ACTIONS_MODE:
                    mManager.handleAction(action);
                    break;

                default:
                    break;
            }
        }
    };

    public ReadingModeState(int stateId, StateMachineManager stateMachineManager) {
        super(stateId, stateMachineManager, new ReadingModeSubStateFactory());
        BaseTTSFactory currentFactory = getStateFactory();
        // The inner reading flow gets its own TextToSpeachManager instance rather than sharing the
        // one held by the parent factory.
        mReadingFlowTTS = new TextToSpeachManager(currentFactory.mDataManager.getContext());
        mReadingFlowStateMachine = new StateMachineManager();
        mReadingFlowStateMachine.init(new TTSReadingModeStateFactory(mReadingFlowStateMachine,
                mReadingFlowTTS, currentFactory.mDataManager), TTSReadingModeStateFactory.INIT_STATE_ID,
                mManager.getExecutor(), true);
        // This cast relies on the ReadingModeSubStateFactory passed to super above. Until this
        // setter runs, the sub-states see a null reading-flow manager.
        ReadingModeSubStateFactory substateFactory = ((ReadingModeSubStateFactory) getSubstateFactory());
        substateFactory.setReadingFlowStateMachineManager(mReadingFlowStateMachine);
        mReadingFlowStateMachine.setCallback(LISTENER);
    }

    @Override
    public void handleSubstateAction(int action) {
        switch (action) {

            // Action 23 leaves reading mode, and the same action becomes the enter action of
            // ACTIONS_MODE.
            case Actions.ENTER_ACTIONS_MODE:
                //Send the parent state the action as is so it would move to the action state
                mManager.moveToState(TTSModeFactory.ACTIONS_MODE, action);
                break;

            default:
                super.handleSubstateAction(action);
                break;
        }
    }

}
