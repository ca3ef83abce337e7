package com.valvoza.emailcommon.texttospeach;

import android.content.Context;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Facade for the TTS engine to support multi speeches support per TTS instance, and 
 * Facilitate utterance by 2 or more Strings arrays instead of seperate speeches.
 *
 */
public class TextToSpeachManager {

    private TextToSpeechController mTTSController;
    /**
     * Static, so ids stay unique across every manager sharing the singleton controller. The
     * controller passes each callback to all listeners, and the id is how a manager finds its own
     * speech.
     */
    private static long sCounter = 0;
    /**
     * Only the latest speech is driven; callbacks carrying any other id are ignored.
     */
    private String mCurrentSpeachId;
    private HashMap<String, SpeechData> mSpeeches;

    /**
     * {@link TextToSpeachManager} utilized by Android device Text to Speach utility
     * But keeps all data related to a specific speach in an instance of {@link SpeechData}, 
     * stored in the {@link TextToSpeachManager#mSpeeches mSpeeches} dictionary under a unique speech id.
     *
     * @param context The context to create the TTS controller with.
     */
    public TextToSpeachManager(Context context) {
        this.mTTSController = TextToSpeechController.getInstance(context);
        // Registered on the shared controller, so destroy() must be called to drop this manager's
        // listener.
        this.mTTSController.registerListener(TTS_LISTENER);
        this.mSpeeches = new HashMap<String,SpeechData>();
    }
    /**
     * Speak given utterance, and invoke the given callback after the utterance done on TTS worklofw.
     */
    public void speak(String utterance, final int userId, final OnSpeakFinishedCallback callback){
        String[] utterances = new String[1];
        utterances[0] = utterance;
        speak(utterances, userId, callback);
    }
    
    /**
     * Speak each String in utterances array, then invoke the given callback after the last String of the utterance done on TTS worklofw.
     */
    public void speak(String[] utterances, final int userId, final OnSpeakFinishedCallback callback) {
        // Creates new speech id..
        mCurrentSpeachId = createSpeachId();
        // The current id is already replaced here, so even a call with no speakable text makes the
        // earlier speech's later callbacks be ignored.
        ArrayList<String> stringsList = new ArrayList<String>();
        // split all utterances..
        for (int i = 0; i < utterances.length; i++) {
            // Null entries are skipped rather than failing the whole call.
            if (utterances[i] == null) {
                continue;
            }
            // Split into sentences on line breaks (with or without a preceding dot)
            String[] splitted = utterances[i].split("\\.\\n|\\.\\r\\n|\\n");
            for (String string : splitted) {
                // Trim also strips the "\r" left when a bare "\r\n" is split on "\n". For example,
                // "Hi.\nBye\r\n" yields "Hi" and "Bye". A dot is dropped only when it sits
                // directly before the break.
                string = string.trim();
                if (!Strings.isNullOrEmpty(string)) {
                    stringsList.add(string);
                }
            }
        }

        // validate string
        if (stringsList.size() == 0) {
            // Nothing is stored and no onStart is sent. The callback gets onDone(userId, false) at
            // once, so it must be non-null.
            callback.onDone(userId, false);
            return;
        }

        // Save string
        String[] resArray = new String[stringsList.size()];
        SpeechData speachData = new SpeechData(userId, mCurrentSpeachId,
                stringsList.toArray(resArray), callback);
        // Kept in the map so onDone can step through the pieces one at a time.
        this.mSpeeches.put(mCurrentSpeachId, speachData);
        speak(speachData);
    }
    
    /**
     * Wrapper for {@link #speak(String[], int, OnSpeakFinishedCallback)} with List<String>
     */
    public void speak(List<String> utterances, final int userId, final OnSpeakFinishedCallback callback) {
        // An empty array lets toArray allocate one of the right size.
        String[] array = {};
        array = utterances.toArray(array);
        speak(array, userId,callback);
    }
    
    /*
     * Speaks given speach data instance. resumes very from the current index.
     */
    private void speak(SpeechData speachData){
        // Requires index < mUtterances.length. onDone checks this before calling, and resume
        // reuses the index, so a paused piece is spoken again from its start.
        int textIndex = speachData.mCurrentUtteranceIndex;
        mTTSController.speak(speachData.mUtterances[textIndex], speachData.mId);
    }

    /**
     * Stops TTS process.
     */
    public void stop() {
        // Only marks the speech. The entry is removed when the next onDone for this id arrives.
        SpeechData curSpeach = this.mSpeeches.get(mCurrentSpeachId);
        if (curSpeach != null){
            curSpeach.mIsStopped = true;
        }
        // Stops every utterance on the shared engine, not just this manager's.
        mTTSController.stopAll();
    }

    /**
     * resume TTS process for Given {@link #mCurrentSpeachId current speech Id} which paused. 
     * @return true for success resume
     */
    public boolean resume() {
        TextToSpeechController.log("resume currentId = " + mCurrentSpeachId);
        // Null after a speech finishes in onDone, so resuming a completed speech returns false.
        if (mCurrentSpeachId == null) {
            return false;
        }
        SpeechData speachData = this.mSpeeches.get(mCurrentSpeachId);
        if (speachData == null) {
            return false;
        }
        speachData.mIsPaused = false;
        speak(speachData);
        return true;
    }

    /**
     * Pause TTS        for Given {@link #mCurrentSpeachId current speech Id}
     */
    public void pause() {
        TextToSpeechController.log("pause currentId = " + mCurrentSpeachId);
        SpeechData curSpeach = this.mSpeeches.get(mCurrentSpeachId);
        if (curSpeach == null) {
            return;
        }
        // The flag is set before stopAll so the onDone caused by stopping returns early without
        // advancing the index.
        curSpeach.mIsPaused = true;

        mTTSController.stopAll();
        
    }

    /**
     * Unregisters from the TTS controller workflow callbacks.
     */
    public void destroy() {
        if (this.mTTSController != null){
            this.mTTSController.unregisterListener(TTS_LISTENER);
        }
    }
    /*
     * create new Speach id with Counter member increment..
     */
    private String createSpeachId(){
        // Post-increment: the first id is "0", then "1", and so on.
        return String.valueOf(sCounter++);
    }
    
    /**
     * Will consume on TTS workloads callbacks, and delegate it to registered clients.
     */
    private TextToSpeechController.WorkflowCallback TTS_LISTENER = new TextToSpeechController.WorkflowCallback() {

        @Override
        public void onStart(String id) {
            SpeechData speachData = mSpeeches.get(id);
            // Drops late callbacks, for example from an earlier speech flushed by a newer one.
            if (speachData == null || !id.equals(mCurrentSpeachId)) {
                // suspicious callback - maybe intended for another speach..
                return;
            }
            // if we start new queue - notify client...
            if (speachData.mCurrentUtteranceIndex == 0 && speachData.mExternalCallback != null){
                // Sent only for the first piece (index 0), so resuming mid-speech does not repeat
                // onStart.
                speachData.mExternalCallback.onStart(speachData.mUserId);
            }
        }

        @Override
        public void onError(String id) {
            String currentId = TextToSpeachManager.this.mCurrentSpeachId;
            SpeechData speachData = mSpeeches.get(id);
            if (speachData == null || !id.equals(currentId)) {
                //  suspicious callback - maybe intended for another speach..
                return;
            }
            if (speachData.mExternalCallback != null) {
                speachData.mExternalCallback.onError(speachData.mUserId);
            }
            // An error ends the speech. The id is kept but the entry is gone, so resume() then
            // returns false.
            TextToSpeachManager.this.mSpeeches.remove(currentId);
        }

        @Override
        public void onDone(String id) {
            String currentId = TextToSpeachManager.this.mCurrentSpeachId;
            SpeechData speechData = TextToSpeachManager.this.mSpeeches.get(id);
            TextToSpeechController.log("OnDone: id = " + id + " current = " + TextToSpeachManager.this.mCurrentSpeachId);
            if (speechData == null || !id.equals(currentId)) {
                // suspicious callback - maybe intended for 
                // another speach..
                return;
            }
            // The index is not advanced and the entry is kept, so resume() re-speaks the same
            // piece.
            if (speechData.mIsPaused) {
                // Paused. just return. 
                // will continue speaking this speach when resume will be called.
                return;
            }

            // If speach is not paused --> we know we can speak the next 
            // string in speach index. we are ensuring this .. if not stopped.
            String[] aboutToSpeak = speechData.mUtterances;
            // mIsStopped is checked first so a stopped speech never advances; the pre-increment is
            // the advance itself. With 3 pieces, the onDone for index 2 makes it 3, which is not <
            // 3, so the speech finishes.
            if (!speechData.mIsStopped && ++speechData.mCurrentUtteranceIndex < aboutToSpeak.length) {
                // --> We have sentence... just speak it.
                TextToSpeachManager.this.speak(speechData);
                return;
            }

            // reached to the end of current speach sentences queue...  
            // Remove from speeches map, and notify external code.
            TextToSpeachManager.this.mSpeeches.remove(currentId);
            // Clearing the id makes later callbacks for this speech, and resume(), do nothing.
            TextToSpeachManager.this.mCurrentSpeachId = null;
            // The interrupted flag passed below is true only after stop(); a paused speech has
            // already returned above.
            TextToSpeechController.log("finished reading cuurentId = " + currentId);
            // Notify register callback that current speech stopped.
            if (speechData.mExternalCallback != null) {
                speechData.mExternalCallback.onDone(speechData.mUserId, speechData.mIsPaused || speechData.mIsStopped);
            }
        }
    };
    /**
     * External callback which will notify about read finished/paused/Error Cases
     */
    public interface OnSpeakFinishedCallback {
        public void onError(int userId);
        /**
         * interrupted is true when the speech ended through stop() rather than by reaching its
         * last piece.
         */
        public void onDone(int userId, boolean interrupted);
        public void onStart(int userId);
    }
    
    /**
     * Holds all data relevant for the specific speach.. 
     * has id, array of strings and the current utteranceIndex that client is on it's way to speek..
     */
    public static class SpeechData {
        public boolean mIsPaused;
        public boolean mIsStopped;
        public int mUserId;
        /**
         * Index into mUtterances of the piece being spoken; only onDone advances it.
         */
        public int mCurrentUtteranceIndex = 0;
        public String mId;
        public String[] mUtterances;
        public OnSpeakFinishedCallback mExternalCallback;

        public SpeechData(int userId, String speachId, String[] utternaces, OnSpeakFinishedCallback callback) {
            super();
            this.mUserId = userId;
            this.mId = speachId;
            this.mUtterances = utternaces;
            this.mExternalCallback = callback;
        }
    }
}
