package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.IState;
import com.valvoza.emailcommon.statemachine.StateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;

import java.util.HashMap;
import java.util.Map;

/**
* Parent factory for the TTS mode<br>
* It handles the two states:
* reading mode that handles the reading of the conversations
* and the actions mode which handles doing actions on the conversations
*/
public class TTSModeFactory extends BaseTTSFactory{

   //Holds each stateId and it's state
   private Map<Integer, IState> mIdToState = new HashMap<Integer, IState>();

   public TTSModeFactory(StateMachineManager stateMachine, TextToSpeachManager textToSpeachManager,
           IConversationDataManager dataManager) {
       super(stateMachine, textToSpeachManager, dataManager);
   }

   /**
    * The two mode states are built lazily, once each, and cached, so repeated calls return the
    * same instance. Any id other than READING_MODE or ACTIONS_MODE throws
    * IllegalArgumentException.
    */
   @Override
   public IState getState(int id) {
       IState currentState = null;
       switch (id) {

           case READING_MODE:
               currentState = getLocalState(id);
               if (null == currentState) {
                   // The cache matters because each ReadingModeState constructor inits a new inner
                   // reading-flow machine; building one per call would restart that flow.
                   currentState = new ReadingModeState(id, mManager);
                   mIdToState.put(id, currentState);
               }
               break;

           case ACTIONS_MODE:
               currentState = getLocalState(id);
               if (null == currentState) {
                   currentState = new ActionsModeState(id, mManager);
                   mIdToState.put(id, currentState);
               }
               break;

           default:
               throw new IllegalArgumentException("Unknow stateId "+id);
       }
       return currentState;
   }

   private IState getLocalState(int id) {
       return mIdToState.get(id);
   }

   @Override
   public IState getFirstState() {
       return getState(getFirstStateId());
   }

   @Override
   public int getFirstStateId() {
       // Reading mode is the entry state of TTS mode.
       return READING_MODE;
   }
   /**
    * Handles the flow of reading the conversations
    */
   public static final int READING_MODE = 0;
   /**
    * Handles the flow of doing action in the conversations
    */
   public static final int ACTIONS_MODE = 1;
}
