/*
 * Shows a bottom popup with an undo button for a deferred conversation action and settles that
 * action in one of three ways. If the user taps undo, the action is canceled and Callback.onUndo
 * runs. If ten seconds pass or forceHide is called, runIfNotCanceled executes the action and
 * Callback.onDismiss runs. Each path dismisses the popup and, where needed, removes the pending
 * timeout message so the timeout cannot fire afterwards. Only the four-argument constructor builds
 * the popup window and its text.
 */
package com.valvoza.ui.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvoza.ui.R;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class UndoPopup {

    public static final String KEY_UNDOABLE_PARAMS = "UIControllerBase.UndoableParams";
    private static final int AUTO_HIDE_DELAY = 10000;
    /**
     * The single message kind on mHandler; posting and removing by this id is how the auto-hide
     * timeout is scheduled and canceled.
     */
    private static final int mMessageId = 1;
    
    private static Logger LOG = Logger.getLogger(UndoPopup.class);

    private Context mContext;
    private UndoableAction mUndoable;

    private View mView;
    @SuppressWarnings("unused")
    private TextView mTextView;
    private PopupWindow mUndoPopup;
    private Button mUndoButton;
    private float mDensity;
    private Handler mHandler;
    
    private Callback mCallback;
    
    public interface Callback { 
        public void onDismiss(UndoableAction undoable);
        public void onUndo(UndoableAction undoable);
    }

    public UndoPopup(Context context, UndoableAction undoable, View view, Callback callback) {
        mContext = context;
        mUndoable = undoable;
        mView = view;
        mCallback = callback;
        // The Handler binds to the looper of the constructing thread, so the timeout callback runs
        // on that thread.
        mHandler = new Handler(new DelayedHideHandlerCallback());
        init();
    }
    
    /**
     * Skips init and leaves the undoable unset, so no popup window exists and isShown returns
     * false.
     */
    public UndoPopup(Context context, View view, Callback callback) {
        mContext = context;
        mView = view;
        mCallback = callback;
        mHandler = new Handler(new DelayedHideHandlerCallback());
    }
    
    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.undo_popup, null);

        mUndoButton = (Button) v.findViewById(R.id.undo);
        mUndoButton.setOnClickListener(new UndoButtonHandler());

        mTextView = (TextView) v.findViewById(R.id.text);

        //add text according to the undoable action type
        setText();


        mUndoPopup = new PopupWindow(v);
        mUndoPopup.setAnimationStyle(R.style.fade_animation);
        mDensity = mView.getResources().getDisplayMetrics().density;
        // Same width buckets as the custom toast: a screen width in dp under 300, 350 or 500, or
        // anything wider, picks 280, 300, 330 or 450 dp; a width of 411 dp, for example, picks
        // 330.
        int xdensity = (int) (mView.getContext().getResources()
                .getDisplayMetrics().widthPixels / mDensity);
        if (xdensity < 300)
            mUndoPopup.setWidth((int) (280 * mDensity));
        else if (xdensity < 350)
            mUndoPopup.setWidth((int) (300 * mDensity));
        else if (xdensity < 500)
            mUndoPopup.setWidth((int) (330 * mDensity));
        else
            mUndoPopup.setWidth((int) (450 * mDensity));
        mUndoPopup.setHeight((int) (56 * mDensity));
    }

    private void setText() {
        // The number of affected conversations prefixes the action string, so deleting three gives
        // "3 " followed by the deleted text; an action type outside the three cases leaves
        // whatever text the layout holds.
        int count = mUndoable.mParams.mConversationIds.length;
        int action = mUndoable.mParams.mActionType;
        switch (action) {

            case UndoableActionParams.UNDOABLE_ACTION_DELETE:
                mTextView.setText(String.format("%d %s", count, mContext.getString(R.string.undo_deleted)));
                break;
            case UndoableActionParams.UNDOABLE_ACTION_ARCHIVE:
                mTextView.setText(String.format("%d %s", count, mContext.getString(R.string.undo_archived)));
                break;
            case UndoableActionParams.UNDOABLE_ACTION_MOVE:
                mTextView.setText(String.format("%d %s", count, mContext.getString(R.string.undo_moved)));
                break;
        }
    }
    
    public boolean isShown() {
        // Reports false when no window was built, as with the three-argument constructor.
        if (mUndoPopup == null)
            return false;
        
        return mUndoPopup.isShowing();
    }

    public void show(){
        // The timeout is queued before the popup appears; after AUTO_HIDE_DELAY, 10000 ms, the
        // handler callback commits the action.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(mMessageId), AUTO_HIDE_DELAY);
        mUndoPopup.showAtLocation(mView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (mDensity * 15));
    }
    
    public void forceHide() {
        
        LogMF.info(LOG, "About to force the action and hide the undoable popup for: params = {0}",
                mUndoable.mParams);
        
        mUndoPopup.dismiss();
        
        // handler should remove all it's message
        mHandler.removeMessages(mMessageId);
        // Running the action only after the timeout message is removed keeps the timeout path from
        // executing it or calling onDismiss a second time.
        mUndoable.runIfNotCanceled();
        mCallback.onDismiss(mUndoable);
    }
    
    private class UndoButtonHandler implements View.OnClickListener {

        public UndoButtonHandler() {
        }

        @Override
        public void onClick(View v) {
                
            LogMF.info(LOG, "User undo the action: params = {0}",
                    mUndoable.mParams);
            
            // Marking the action canceled makes any later runIfNotCanceled skip it.
            mUndoable.cancel();
            mHandler.removeMessages(mMessageId);
            mUndoPopup.dismiss();   
            
            mCallback.onUndo(mUndoable);
        }
    }

    private class DelayedHideHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            LogMF.info(LOG, "Action handler timeout: params = {0}",
                    mUndoable.mParams);
            
            // Commits the action unless it was canceled, then dismisses the popup and reports
            // through onDismiss.
            mUndoable.runIfNotCanceled();
            mUndoPopup.dismiss();
            
            mCallback.onDismiss(mUndoable);
            // Returning true marks the message as handled.
            return true;
        }

        
    }
}
