package com.valvoza.email.activity;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.Context;
import android.os.Bundle;

import com.valvoza.email.R;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The action bar of the inbox host in each of its modes: the list (titled with the mailbox and
 * its account), the search, a conversation, a group, a web page and the recommendations.
 */
public class ActionBarController {
    private static final Logger LOG = Logger.getLogger(ActionBarController.class);

    private static final String BUNDLE_KEY_SEARCH_TERM = "ActionBarController.SEARCH_TERM";

    /**
     * What the action bar asks of its host.
     */
    public interface Callback {
        /** The title of the list changed to the mailbox's and account's names. */
        void onMailboxTitleLoaded(String mailboxName, String accountName);
    }

    private final Context mContext;
    private final LoaderManager mLoaderManager;
    private final ActionBar mActionBar;
    private final Callback mCallback;
    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();
    private String mSearchTerm;

    public ActionBarController(Context context, LoaderManager loaderManager, ActionBar actionBar, Callback callback) {
        mContext = context;
        mLoaderManager = loaderManager;
        mActionBar = actionBar;
        mCallback = callback;
    }

    public void onActivityDestroy() {
        mTaskTracker.cancellAllInterrupt();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_KEY_SEARCH_TERM, mSearchTerm);
    }

    public void onRestoreInstanceState(Bundle savedState) {
        mSearchTerm = savedState.getString(BUNDLE_KEY_SEARCH_TERM);
    }

    /**
     * The list: the drawer indicator, and the mailbox and account names as title and subtitle.
     */
    public void enableMessageListViewMode(long accountId, long mailboxId, Mailbox.Filter filter) {
        LogMF.debug(LOG, "enableMessageListViewMode() - account {0}, mailbox {1}", accountId, mailboxId);
        mSearchTerm = null;
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        new LoadMailboxInfoTask(mContext, mTaskTracker) {
            @Override
            protected void onSuccess(MailBoxInfo info) {
                if (info == null) {
                    return;
                }
                mActionBar.setTitle(info.mMailboxDisplayName);
                mActionBar.setSubtitle(info.mAccountDisplayName);
                mCallback.onMailboxTitleLoaded(info.mMailboxDisplayName, info.mAccountDisplayName);
            }
        }.cancelPreviousAndExecuteParallel(accountId, mailboxId, filter == null ? Mailbox.Filter.NONE : filter);
    }

    public void enableSearchViewMode(String queryTerm, boolean searchOffline, Conversation.SearchType searchType) {
        mSearchTerm = queryTerm;
        setUpMode(mContext.getString(R.string.search_title_fmt, queryTerm));
    }

    public void enableMessageViewMode() {
        setUpMode(null);
    }

    public void enableConversationViewMode(long accountId, long mailboxId) {
        setUpMode(null);
    }

    public void enableCustomWebViewMode() {
        setUpMode(null);
    }

    public void enableRecommendationsViewMode() {
        setUpMode(mContext.getString(R.string.recommendations_title));
    }

    public String getSearchTerm() {
        return mSearchTerm;
    }

    /**
     * The "up" arrow back to the list, with the title (or the list's title when null).
     */
    private void setUpMode(String title) {
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        if (title != null) {
            mActionBar.setTitle(title);
            mActionBar.setSubtitle(null);
        }
    }
}
