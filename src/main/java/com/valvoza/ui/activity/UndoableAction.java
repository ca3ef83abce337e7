package com.valvoza.ui.activity;

/**
 * A runnable action that can be canceled.
 * runIfNotCanceled() runs the action only if it wasn't canceled.
 */
public abstract class UndoableAction implements Runnable {


    public UndoableAction(long[] conversationIds, int actionType) {
        mParams = new UndoableActionParams(conversationIds, actionType);
    }

    /**
     * Public so that UndoPopup can read the id count and action type for its text.
     */
    public UndoableActionParams mParams;

    protected boolean mIsCanceled = false; 
    
    /**
     * Cancelling is one-way: nothing here resets mIsCanceled.
     */
    public void cancel() {
        mIsCanceled = true;
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }
    
    /**
     * Each call runs the action again while it is not cancelled.
     */
    public void runIfNotCanceled() {
        if (!mIsCanceled) {
            // If the action wasn't canceled by the user
            run();
        }
    }

}
