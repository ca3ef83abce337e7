/*
 * Coordinates a spoken reading session over a list of conversations. It loads the list through
 * AutoReadingConversationsListPager and, when startLoadConversationData is called, loads the
 * conversation at the list's current row into an AutoReadingConversationPager through
 * InitConversationPagerTask. It hands both to the state machine in
 * AutoReadingTextToSpeachFlowController through the IConversationDataManager methods. Callers
 * construct it, then call startLoading and initTextToSpeachController, and use navigation and
 * getters only after loading, since many of them read the pagers without null checks. Button
 * handlers forward actions to the flow controller, while the state machine reports mode and pause
 * changes back here, which are stored and relayed to Callback.
 */
package com.valvoza.ui.texttospeach.service;

import android.content.Context;
import android.os.Handler;

import com.valvoza.emailcommon.texttospeach.TextToSpeechController;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.Utility;
import com.valvoza.ui.texttospeach.service.model.AutoReadingConversationModel;
import com.valvoza.ui.texttospeach.service.model.AutoReadingModeAMModel;
import com.valvoza.ui.texttospeach.service.model.AutoReadingModeContext;
import com.valvoza.ui.texttospeach.statemachine.AMData;
import com.valvoza.ui.texttospeach.statemachine.IConversationDataManager;
import com.valvoza.ui.texttospeach.statemachine.TTSModeFactory;

import java.util.HashMap;
import java.util.Map;

public class AutoReadingController implements InitConversationPagerTask.Callback, IConversationDataManager {
    /**
     * onConversationLoaded is always posted to the main thread; the other three are invoked
     * directly on whichever thread reports the change.
     */
    public interface Callback {
        void onConversationLoaded();
        void onInitialized(boolean b);
        public void onActionButtonChanged(int modeId, boolean isPaused);
        void onModeChanged(int modeId);
    }

    private Context mContext;
    private AutoReadingModeContext mReadingModeContext;
    private Callback mCallback;
    
    private AutoReadingConversationPager mConversationPager;
    private AutoReadingConversationsListPager mConversationsListPager;
    private AutoReadingTextToSpeachFlowController mTextToSpeachFlowController;


    /**
     * Shared by the list loading task and every InitConversationPagerTask, so stopLoading can
     * cancel all of them with one call.
     */
    private EmailAsyncTask.Tracker mTracker = new EmailAsyncTask.Tracker();
    /**
     * Stays -1 until the state machine reports a mode through onModeChanged; -1 has no map entry,
     * so it reads as paused.
     */
    private int mCurrentMode = -1;
	private TTSAnalyticsManager mTTSAnalyticsManager;
    /**
     * Set by PAGER_CALLBACK and true only when the list query produced a cursor.
     */
    private boolean mIsConversationListLoaded = false; 
    private boolean mIsInitialized  = false;
    
    /**
     * Maps a mode id to its paused flag. Reading and actions modes start as paused, and ids
     * without an entry also count as paused.
     */
    private final Map<Integer, Boolean> mModeIdToContextData; 
    
    public AutoReadingController(Context context, AutoReadingModeContext readingModeContext, Callback callback){
        mContext = context;
        mReadingModeContext = readingModeContext;
        mCallback = callback;
        // Created eagerly, but its state machine is only built by init() once text-to-speech
        // initialization succeeds.
        mTextToSpeachFlowController = new AutoReadingTextToSpeachFlowController(context, this);
        mTTSAnalyticsManager = new TTSAnalyticsManager(mContext);
        // The analytics session opened here is closed only in shutdown.
        mTTSAnalyticsManager.startSession();
        mModeIdToContextData = new HashMap<Integer, Boolean>();
        mModeIdToContextData.put(TTSModeFactory.READING_MODE,true);
        mModeIdToContextData.put(TTSModeFactory.ACTIONS_MODE,true);
    }
    
    public void startLoading() {
        // PAGER_CALLBACK is a field initializer, which runs before the constructor body, so it is
        // already set when passed here.
        mConversationsListPager = new AutoReadingConversationsListPager(mContext, mTracker, mReadingModeContext, PAGER_CALLBACK);
        mConversationsListPager.startLoading();
    }
    
    public void initTextToSpeachController() {
    	mTTSAnalyticsManager.reportSessionEvent(TTSSessionAnalytics.SessionReportId.EnterReadingMode);
        TextToSpeechController.getInstance(mContext).initIfNeeded(new TextToSpeechController.InitializedCallback() {

            @Override
            public void onInitialized(boolean isSuccess) {
                if (isSuccess){
                    // The state machine is built before the callback is notified, so the UI can
                    // send actions as soon as onInitialized arrives.
                    mTextToSpeachFlowController.init();
                    onTTSInitialized(true);
                }else {
                    onTTSInitialized(false);
                }
                // Assigned after the callback runs, so isInitialized() still returns false inside
                // Callback.onInitialized.
                mIsInitialized = isSuccess;
            }
        });
    }
    
    public boolean isInitialized(){
    	return mIsInitialized;
    }
    

    /**
     * startLoading must have been called first, since the list pager is used without a null check.
     */
    public void stopLoading() {
        mTracker.cancellAllInterrupt();
        mConversationsListPager.stopLoading();
    }
    
    public void moveFirstConversation() {
        mConversationsListPager.moveFirst();
    }
    
    public boolean moveNextConversation() {
        // the end of the conversation read already moved the list on: the next one is there
        if (!mConversationsListPager.isAfterLast() && getConversationId() != -1
                && mConversationsListPager.getCurrentConversationId() != getConversationId()) {
            return true;
        }
        // Reached when nothing is loaded (-1) or when the cursor still points at the loaded
        // conversation. For example, with conversation 12 loaded and the cursor on 12, the cursor
        // advances; with the cursor already on 15, true was returned above without moving.
        boolean canMove = mConversationsListPager.moveNext();
        if (!canMove){
            return false;
        }
        return true;
    }
    
    public boolean movePrevConversation() {
        // Gives false when the cursor is missing or already before the first row; moving back from
        // the first row also gives false and leaves the cursor before the first.
        boolean canMove = mConversationsListPager.movePrev();
        if (!canMove){
            return false;
        }
        return true;
    }
    
    public boolean moveNextAm() {
        // A failed move parks the conversation pager past its last item, so isAfterLastAm turns
        // true.
        boolean canMove = mConversationPager.moveNext();
        if (canMove){
           postOnConversationLoaded();
        }
        return canMove;
    }
    
    public boolean movePrevAm() {
        // A failed move parks the position at -1.
        boolean canMove = mConversationPager.movePrev();
        if (canMove){
            postOnConversationLoaded();
        }
        return canMove;
    }

    private void postOnConversationLoaded() {
        if (mCallback != null){
          Handler handler = Utility.getMainThreadHandler();
          // Posting keeps the UI callback on the main thread whatever thread moved the pager.
          handler.post(new Runnable() {
            public void run() {
              mCallback.onConversationLoaded();
            }
          });
        }
    }
    
    public AutoReadingModeAMModel getCurrentAm(){
        return mConversationPager.getCurrentAm();
    }
    
    public AutoReadingConversationModel getCurrentConversationModel(){
        return mConversationPager.getCurrentConversation();
    }
    

    public void onStartClicked() {
        // Start maps to the state machine's resume action.
        mTextToSpeachFlowController.onResume(); 
    }
    
    public void onStopClicked() {
        mTextToSpeachFlowController.onStop();
    }
    
    public void onPauseClicked(){
        mTextToSpeachFlowController.onPause();
    }

    public void onLeftClicked() {
        // Direction actions are dropped while the current mode is paused; this includes the
        // initial mode -1.
        if (!isCurrentModePaused()){
            mTextToSpeachFlowController.onLeft();
        }
    }


    public void onRightClicked() {
        if (!isCurrentModePaused()){
            mTextToSpeachFlowController.onRight();
        }
    }
    
    public void onUpClicked() {
        if (!isCurrentModePaused()){
            mTextToSpeachFlowController.onUp();
        }
    }


    public void onDownClicked() {
        if (!isCurrentModePaused()){
            mTextToSpeachFlowController.onDown();
        }
    }
    
    private boolean isCurrentModePaused() {
        Boolean result = getModeIsPaused(mCurrentMode); 
        if (result == null){
            return true;
        }else{
            return result;
        }
    }
    
    public int getCurrentMode() {
        return mCurrentMode;
    }
    
    private void initCurrentModel() {
        // Reads the cursor's current row, so the list must be positioned on a row. The loaded
        // pager arrives in onConversationLoaded.
        long currentCovnersationId = mConversationsListPager.getCurrentConversationId();
        long accountId = mConversationsListPager.getCurrentAccountId();
        long messageId = mConversationsListPager.getCurrentMessageId();
        
        InitConversationPagerTask conversationModelTask = new InitConversationPagerTask(mTracker, mContext, accountId, currentCovnersationId, messageId, this);
        conversationModelTask.cancelPreviousAndExecuteParallel();
    }
    
    
    public void shutdown() {
        // Pending loads are cancelled first, because the flow controller is nulled below and
        // onConversationLoaded uses it. After shutdown, none of the button handlers may be called.
        stopLoading();
        mTextToSpeachFlowController.onShutdown(); 
        TextToSpeechController.getInstance(mContext).shutdown();
        mTextToSpeachFlowController = null;
        mTTSAnalyticsManager.stopConversationSession();
        mTTSAnalyticsManager.reportSessionEvent(TTSSessionAnalytics.SessionReportId.ExitReadingMode);
        mTTSAnalyticsManager.stopSession();
    }


    
    @Override
    public void onConversationLoaded(AutoReadingConversationPager result) {
        // The pager is stored before the state machine handles the loaded action, so the getters
        // it calls already see the new conversation.
        mConversationPager=result;
        mTextToSpeachFlowController.onConversationLoaded();
        
        postOnConversationLoaded();  
    }

    @Override
    public String getConversationSubject() {
        // Null until the first conversation has loaded.
        if(mConversationPager != null) {
            return mConversationPager.getCurrentConversation().mSubject;
        }
        else {
            return null;
        }
        
    }

    @Override
    public AMData getCurrentAmData() {
        
        // Needs a loaded pager with its position inside the array, because getCurrentAm indexes it
        // directly.
        AutoReadingModeAMModel amModel = mConversationPager.getCurrentAm();
        if (amModel == null){
            return null; 
        }
        return new AMData(amModel.mSender, amModel.mDateTime, amModel.mPosition, amModel.mPlaintText, amModel.mDateTimeStr );
    }

    @Override
    public void resetConversation() {
        mConversationPager.moveFirst();
        postOnConversationLoaded();
    }

    @Override
    public void resetConversationsList() {
        moveFirstConversation();
    }

    @Override
    public boolean getNextAm() {
        return moveNextAm();
    }


    @Override
    public boolean getNextConversation() {
        return moveNextConversation();
    }


    @Override
    public boolean getPrevConversation() {
        
       return movePrevConversation();
    }


    @Override
    public Context getContext() {
        return mContext;
    }


    @Override
    public boolean isPaused() {
        Boolean paused = mModeIdToContextData.get(mCurrentMode); 
        if (paused == null){
            return true ;
        }else{
            return paused;
        }
    }


    @Override
    public void setActionButtonStatus(int modeId, boolean isPaused) {
        mModeIdToContextData.put(modeId, isPaused);
        // mCallback must be non-null here, unlike in postOnConversationLoaded.
        mCallback.onActionButtonChanged(modeId, isPaused);
    }


    @Override
    public void onTTSInitialized(boolean isInitialized) {
        // called AutoReadingController callback
        mCallback.onInitialized(isInitialized);
    }
    
    
  
    private AutoReadingConversationsListPager.Callback PAGER_CALLBACK = new AutoReadingConversationsListPager.Callback() {

        @Override
        public void onLoaded(boolean isInitialized) {
            // onLoaded receives false when the background query threw, leaving no cursor.
            mIsConversationListLoaded = isInitialized; 
        }
    };


    @Override
    public AutoReadingModeContext getReadingModeContext() {
        return mReadingModeContext;
    }

    @Override
    public long getConversationId() {
        // -1 means no conversation is loaded yet; moveNextConversation relies on this value.
        if (mConversationPager == null || mConversationPager.getCurrentConversation() == null){
           return -1; 
        }
        return mConversationPager.getCurrentConversation().mId;
    }
    
    @Override
    public long getCurrentAccountId(){
        if (mConversationPager == null || mConversationPager.getCurrentConversation() == null){
            return -1; 
         }
         return mConversationPager.getCurrentConversation().mAccountId;
    }

    @Override
    public int getConverastionsAmsCount() {
        if (mConversationPager == null || mConversationPager.getCurrentConversation() == null){
            return -1; 
         }
        // Gives 1 for a conversation built from a single message.
        return mConversationPager.getCurrentConversation().mAMs.length;
    }


    @Override
    public void onModeChanged(int modeId) {
    	// Stored before notifying, so the pause checks read the entry for the new mode.
    	mCurrentMode = modeId;
    	mCallback.onModeChanged(modeId);
    }
    
    public Boolean getModeIsPaused(int modeId) {
        // The result is never null because a missing entry becomes true.
        Boolean result = mModeIdToContextData.get(modeId);
        if (result == null){
            return true;
        }else{
            return result;
        }
    }

    @Override
    public TTSAnalyticsManager getAnalyticsManager() {
        return mTTSAnalyticsManager;
    }
    

    public void reportSessionEvent(int reportId) {
        if (mTTSAnalyticsManager != null){
            mTTSAnalyticsManager.reportSessionEvent(TTSSessionAnalytics.SessionReportId.get(reportId));
        }
    }

    @Override
    public boolean isConversaionListLoaded() {
        return mIsConversationListLoaded;
    }

    @Override
    public void startLoadConversationData() {
       // Loads the conversation at the list cursor's current row.
       initCurrentModel();
        
    }

    @Override
    public boolean isAfterLastAm() {
        return mConversationPager.isAfterLastAm();
    }

    @Override
    public boolean isBeforeFirstConversation() {
        return mConversationsListPager.isBeforeFirst();
    }

    @Override
    public boolean isAfterLastConversation() {
        return mConversationsListPager.isAfterLast();
    }

    @Override
    public boolean isConversaionListEmpty() {
        // Also true before startLoading, while the query runs, and after it failed.
        if (mConversationsListPager == null){
            return true;
        }
        else return mConversationsListPager.isEmpty();
    }

}
