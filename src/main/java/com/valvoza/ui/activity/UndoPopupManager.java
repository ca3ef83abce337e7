/*
 * Keeps at most one undo popup over a parent view, with every popup sharing one Callback. Showing
 * a new popup, or calling hidePopup, first force-hides any popup still on screen; that commits the
 * earlier action and fires onDismiss before the next one appears.
 */
package com.valvoza.ui.activity;

import android.content.Context;
import android.view.View;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class UndoPopupManager {

    private static Logger LOG = Logger.getLogger(UndoPopupManager.class);
    
    private Context mContext;
    private View mParentView;
    private UndoPopup mCurrentPopup;
    private UndoPopup.Callback mCallback;
    
    public UndoPopupManager(Context context, View parentView, UndoPopup.Callback callback) {
        mContext = context;
        mParentView = parentView;
        mCallback = callback;
    }

    /**
     * A previous popup that already timed out or was undone is no longer shown, so it is simply
     * replaced without another forceHide.
     */
    public void showPopup(UndoableAction undoable) {
        
        //If we're showing on top of another undoable popup
        if (mCurrentPopup != null && mCurrentPopup.isShown())
            mCurrentPopup.forceHide();
        
        LogMF.info(LOG, "About to display a undoable popup for: params = {0}",
                undoable.mParams);
        
        mCurrentPopup = new UndoPopup(mContext, undoable, mParentView, mCallback);
        mCurrentPopup.show();
    }
    
    public void hidePopup(){
        //If a popup is currently shown
        if (mCurrentPopup != null && mCurrentPopup.isShown())
            mCurrentPopup.forceHide();
    }
    
    public boolean isPopupShown() {
        if (mCurrentPopup == null)
            return false;
        
        return mCurrentPopup.isShown();
    }

}
