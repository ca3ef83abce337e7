package com.valvoza.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvoza.ui.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The undo popup as the inbox uses it after delete, archive or move: the action waits while the
 * popup shows; undo drops it, the timeout or the next action commits it.
 */
@RunWith(RobolectricTestRunner.class)
public class UndoPopupManagerTest {
    private final List<String> mEvents = new ArrayList<String>();
    private UndoPopupManager mManager;

    private final UndoPopup.Callback mCallback = new UndoPopup.Callback() {
        @Override
        public void onDismiss(UndoableAction undoable) {
            mEvents.add("dismiss " + undoable.mParams.mConversationIds[0]);
        }

        @Override
        public void onUndo(UndoableAction undoable) {
            mEvents.add("undo " + undoable.mParams.mConversationIds[0]);
        }
    };

    private UndoableAction action(long firstId, int type) {
        return new UndoableAction(new long[] {firstId, firstId + 1}, type) {
            @Override
            public void run() {
                mEvents.add("run " + mParams.mConversationIds[0]);
            }
        };
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout list = new FrameLayout(activity);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        mManager = new UndoPopupManager(activity, list, mCallback);
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void undoDropsTheAction() {
        mManager.showPopup(action(10, UndoableActionParams.UNDOABLE_ACTION_DELETE));
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        assertTrue(mManager.isPopupShown());
        assertEquals("2 deleted",
                ((TextView) popup.getContentView().findViewById(R.id.text)).getText().toString());

        popup.getContentView().findViewById(R.id.undo).performClick();
        assertFalse(popup.isShowing());
        assertFalse(mManager.isPopupShown());
        // the timeout was removed with it: no dismiss after the undo
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("[undo 10]", mEvents.toString());
    }

    @Test
    public void timeoutCommitsTheAction() {
        mManager.showPopup(action(20, UndoableActionParams.UNDOABLE_ACTION_ARCHIVE));
        PopupWindow popup = latestPopup();
        assertEquals("2 archived",
                ((TextView) popup.getContentView().findViewById(R.id.text)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(mEvents.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[run 20, dismiss 20]", mEvents.toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void nextActionOrLeavingCommitsTheShownOne() {
        mManager.showPopup(action(30, UndoableActionParams.UNDOABLE_ACTION_MOVE));
        PopupWindow first = latestPopup();
        mManager.showPopup(action(40, UndoableActionParams.UNDOABLE_ACTION_DELETE));
        PopupWindow second = latestPopup();
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals("[run 30, dismiss 30]", mEvents.toString());

        // the list goes away (MessageListFragment.onDestroyView)
        mManager.hidePopup();
        assertFalse(second.isShowing());
        assertEquals("[run 30, dismiss 30, run 40, dismiss 40]", mEvents.toString());
        // the first popup's timer was removed with it: nothing runs twice
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("[run 30, dismiss 30, run 40, dismiss 40]", mEvents.toString());
    }
}
