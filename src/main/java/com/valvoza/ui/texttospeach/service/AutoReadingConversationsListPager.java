/*
 * Loads the conversations chosen by AutoReadingModeContext into a Cursor on a background task and
 * lets the caller step through its rows. It reads the conversation, message and account ids from
 * the current row. startLoading runs the query on an EmailAsyncTask registered with the shared
 * tracker. onSuccess stores the resulting cursor and reports through Callback.onLoaded whether one
 * was produced. Until then, or if the query failed, mCursor is null and each reader falls back:
 * ids and position give -1, isAfterLast, isBeforeFirst and isEmpty give true, and moves give
 * false. stopLoading closes the cursor.
 */
package com.valvoza.ui.texttospeach.service;

import android.content.Context;
import android.database.Cursor;

import com.valvoza.emailcommon.ads.AdsConversationsCursorFactory;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.ConversationsCursor;
import com.valvoza.emailcommon.provider.IgnoredConversationsCursorFactory;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.ui.texttospeach.service.model.AutoReadingModeContext;

import org.apache.log4j.Logger;

public class AutoReadingConversationsListPager {
    private static Logger LOG = Logger
            .getLogger(AutoReadingConversationsListPager.class);

    private Context mContext;
    private EmailAsyncTask.Tracker mTracker;
    private AutoReadingModeContext mReadingModeContext;
    /**
     * A freshly returned Android cursor sits before its first row, so a move must happen before
     * the id getters are used.
     */
    private Cursor mCursor;
    private Callback mCallback;
    
    
    public interface Callback {
        public void onLoaded(boolean isOk);
    }
    
    public AutoReadingConversationsListPager(Context context, EmailAsyncTask.Tracker tracker,
            AutoReadingModeContext readingModeContext,
            Callback callback) {
        mContext = context;
        mTracker = tracker;
        mReadingModeContext = readingModeContext;
        mCallback = callback;
    }

    public void startLoading() {
        AutoReadingConversationCursorTask loadingTask = new AutoReadingConversationCursorTask(
                mTracker);
        // Returns at once; mCursor stays null until onSuccess runs.
        loadingTask.executeParallel();
    }

    public void stopLoading() {
        if (mCursor != null) {
            mCursor.close();
        }
    }

    public long getCurrentConversationId() {
        if (mCursor == null) {
            return -1;
        }
        // Column positions here index the row built from Conversation.CONTENT_PROJECTION and must
        // follow that projection's order. This also applies to the two getters below.
        // Reads the current row, so the cursor must be positioned on a row.
        return mCursor.getLong(Conversation.CONTENT_ID_COLUMN);
    }

    public long getCurrentMessageId() {
        if (mCursor == null) {
            return -1;
        }
        return mCursor.getLong(Conversation.CONTENT_MESSAGES_TABLE_ID_COLUMN);
    }

    public long getCurrentAccountId() {
        if (mCursor == null) {
            return -1;
        }
        return mCursor.getLong(Conversation.CONTENT_ACCOUNT_KEY_COLUMN);
    }

    public int getCurretPosition() {
        if (mCursor == null) {
            return -1;
        }
        return mCursor.getPosition();
    }

    public boolean moveNext() {
        if (!canMoveNext()) {
            return false;
        }
        // From the last row, moveToNext returns false and leaves the cursor after the last, so the
        // next call stops at canMoveNext.
        return mCursor.moveToNext();
    }

    public boolean movePrev() {
        if (!canMovePrev()) {
            return false;
        }
        // From the first row, moveToPrevious returns false and leaves the cursor before the first
        // row.
        return mCursor.moveToPrevious();
    }
    
    
    public boolean isAfterLast() {
        if (mCursor == null) {
            return true;
        }
        return mCursor.isAfterLast();
    }
    
    public boolean isBeforeFirst(){
        if (mCursor == null) {
            return true;
        }
        return mCursor.isBeforeFirst(); 
    }

    public boolean moveFirst() {
        if (mCursor == null) {
            return false;
        }
        // Returns false when the cursor has no rows.
        return mCursor.moveToFirst();
    }

    public boolean canMoveNext() {
        if (mCursor == null) {
            return false;
        }
        return !mCursor.isAfterLast();
    }

    public boolean canMovePrev() {
        if (mCursor == null) {
            return false;
        }
        return !mCursor.isBeforeFirst();
    }
    
    public boolean isEmpty() {
        if (mCursor == null) {
            return true;
        }
        // Counts rows of the wrapped cursor that is stored in onSuccess.
        return mCursor.getCount() == 0;
    }

    private class AutoReadingConversationCursorTask extends EmailAsyncTask<Void, Void, Cursor> {

        public AutoReadingConversationCursorTask(Tracker tracker) {
            super(tracker);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // Any exception during the query is logged and turned into a null result, which
            // onSuccess reports as onLoaded(false).
            try {
                Cursor cursor = mContext.getContentResolver().query(
                        Conversation.buildConversationListUri(
                                mReadingModeContext.mAccountId,
                                mReadingModeContext.mMailboxId,
                                mReadingModeContext.mIsGroupingModeEnabled,
                                mReadingModeContext.mGroupConvId),
                        Conversation.CONTENT_PROJECTION, null, null, null);
                // The raw query cursor and the context's mailbox filter are handed to
                // ConversationsCursor; the wrapper, not the raw cursor, becomes mCursor.
                Cursor result = new ConversationsCursor(
                        cursor,
                        new IgnoredConversationsCursorFactory(),
                        false,
                        null,
                        null,
                        false,
                        false,
                        0,
                        mReadingModeContext.mMailboxFilter,
                        true,
                        new AdsConversationsCursorFactory(),
                        mContext);
                return result;
            } catch (Exception e) {
                LOG.error("AutoReadingConversationCursorTask - failed", e);
            }
            return null;
        }

        @Override
        protected void onSuccess(Cursor result) {
            super.onSuccess(result);
            mCursor = result;
            
            if (mCallback != null){
                mCallback.onLoaded(result != null); 
            }
        }

    }

   
}
