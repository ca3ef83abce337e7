package com.valvoza.email.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.valvoza.email.Controller;
import com.valvoza.email.R;
import com.valvoza.email.activity.Listners.SubjectTextViewClickListener;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.report.context.BaseFragment;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.Utility;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Base of the message views (the conversation view and the original-message view). It loads the
 * message given by the "messageId" argument, then its body and attachments, and hands each to the
 * subclass through the hooks below. The progress bar shows only when loading takes longer than
 * PROGRESS_DELAY_MS.
 */
public abstract class MessageViewFragmentBase extends BaseFragment implements View.OnClickListener {

    private static Logger LOG = Logger.getLogger(MessageViewFragmentBase.class);

    private static final String ARG_MESSAGE_ID = "messageId";
    private static final String ARG_CONVERSATION_ID = "conversationId";
    private static final long PROGRESS_DELAY_MS = 500;

    /**
     * What the host does for the message view.
     */
    public interface Callback {
        /** Show the message in the other view (the original one), for the reason (ChangeViewReason). */
        public void onChangeView(long conversationId, long messageId, byte reason);

        /** The message or one of its parts could not be loaded. */
        public void onLoadMessageError(String errorMessage);
    }

    protected Context mContext;
    protected final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();
    protected long mAccountId = -1;
    protected long mConversationId = -1;
    protected long mCurrentMailboxId = -1;
    protected byte mChangeViewReason;
    protected boolean mIsOfflineSearchMode;
    protected boolean mIsMarkConversationAsUnread;
    protected boolean mIsMessageCanBeArchived;
    /** The subject header; the subclass inflates it and calls initializeSubjectView. */
    protected View mMessageSubjectView;
    protected View mLoadingProgress;
    /** Set once the delayed progress bar was shown. */
    protected final AtomicBoolean mDisplayLoadingProgress = new AtomicBoolean(false);
    /** Opened when the content is shown, which cancels a scheduled progress bar. */
    protected final ConditionVariable mLoadingStartConditionVariable = new ConditionVariable();
    protected long mLoadingStartTime;
    /** The attachments of the message, once loaded (see ignoreAttachments). */
    protected EmailContent.Attachment[] mAttachments;

    private Controller mController;
    private Callback mCallback = MessageViewFragment.EmptyCallback.INSTANCE;
    private EmailContent.Message mMessage;
    private boolean mMessageLoading;
    private boolean mIgnoreAttachments;
    private TextView mSubjectView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        mController = Controller.getInstance(mContext);
        Bundle args = getArguments();
        if (args != null) {
            mConversationId = args.getLong(ARG_CONVERSATION_ID, -1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMessage == null && !mMessageLoading) {
            mMessageLoading = true;
            resetView();
            new LoadMessageTask(getActivity()).executeParallel();
        }
    }

    @Override
    public void onDestroy() {
        mTaskTracker.cancellAllInterrupt();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.message_view_fragment_option, menu);
    }

    public long getMessageId() {
        return getArguments().getLong(ARG_MESSAGE_ID);
    }

    public long getConversationId() {
        return mConversationId;
    }

    public long getAccountId() {
        return mAccountId;
    }

    public EmailContent.Message getMessage() {
        return mMessage;
    }

    public boolean isMessageOpen() {
        return mMessage != null;
    }

    protected Controller getController() {
        return mController;
    }

    public Callback getCallback() {
        return mCallback;
    }

    public void setCallback(Callback callback) {
        mCallback = (callback == null) ? MessageViewFragment.EmptyCallback.INSTANCE : callback;
    }

    /**
     * With true the attachments of the message are not loaded (the subclass shows them itself).
     */
    protected void ignoreAttachments(boolean ignore) {
        mIgnoreAttachments = ignore;
    }

    /** The icon of the read/unread action: it offers the state the conversation is not in. */
    protected int getDrawbleIconForReadUnRead() {
        return mIsMarkConversationAsUnread ? R.drawable.ic_menu_mark_read : R.drawable.ic_menu_mark_unread;
    }

    protected int getTextForReadUnRead() {
        return mIsMarkConversationAsUnread ? R.string.action_mark_read : R.string.action_mark_unread;
    }

    /**
     * Finds the subject text view in mMessageSubjectView.
     */
    protected void initializeSubjectView(View parent) {
        mSubjectView = (TextView) UiUtilities.getView(mMessageSubjectView, R.id.subject);
    }

    /**
     * Shows the progress bar if the content is not shown within PROGRESS_DELAY_MS from now.
     */
    protected void scheduleProgressBar() {
        mLoadingStartTime = System.currentTimeMillis();
        mDisplayLoadingProgress.set(false);
        mLoadingStartConditionVariable.close();
        makeVisible(mLoadingProgress, false);
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                if (!mLoadingStartConditionVariable.block(PROGRESS_DELAY_MS)
                        && mDisplayLoadingProgress.compareAndSet(false, true)) {
                    Utility.getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDisplayLoadingProgress.get()) {
                                makeVisible(mLoadingProgress, true);
                            }
                        }
                    });
                }
            }
        });
    }

    protected static void makeVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the content, or hides it and (with showProgressWhenHidden) shows the progress bar.
     */
    protected void showContent(boolean showContent, boolean showProgressWhenHidden) {
        if (showContent || !showProgressWhenHidden) {
            mDisplayLoadingProgress.set(false);
            mLoadingStartConditionVariable.open();
        }
        makeVisible(mLoadingProgress, !showContent && showProgressWhenHidden);
    }

    /** Reads the message to show, off the UI thread; null when it cannot be read. */
    protected abstract EmailContent.Message openMessageSync(Activity activity);

    /** Reads the shown message again, off the UI thread. */
    protected EmailContent.Message reloadMessageSync(Activity activity) {
        return openMessageSync(activity);
    }

    /**
     * The message was read: shows its subject and header and starts loading its body and (unless
     * ignored) its attachments.
     */
    protected void onMessageLoaded(EmailContent.Message message) {
        if (mSubjectView != null) {
            mSubjectView.setText(message.mSubject);
            mSubjectView.setOnClickListener(new SubjectTextViewClickListener(getActivity(), message.mSubject));
        }
        updateHeaderView(message);
        queryContactStatus();
        new LoadBodyTask(message).executeParallel();
        if (!mIgnoreAttachments) {
            new LoadAttachmentsTask(message.mId).executeParallel();
        }
    }

    /** The message of the mailbox is shown. */
    protected void onMessageShown(long messageId, Mailbox mailbox) {
    }

    /** The attachments were loaded into mAttachments. */
    protected abstract void updateAttachmentTab();

    /** Looks up the sender in the contacts. */
    protected abstract void queryContactStatus();

    protected abstract void updateHeaderView(EmailContent.Message message);

    /** Clears the view before a message is loaded. */
    protected abstract void resetView();

    /** Shows the loaded body; autoShowPictures when remote images may be loaded. */
    protected abstract void reloadUiFromBody(String bodyText, String bodyHtml, boolean autoShowPictures);

    /** The body was shown. */
    protected abstract void onPostLoadBody();

    /** Draws the shown content again. */
    public void rerender() {
    }

    /**
     * Reads the message and its mailbox, then calls onMessageLoaded and onMessageShown.
     */
    private class LoadMessageTask extends EmailAsyncTask<Void, Void, EmailContent.Message> {
        private final Activity mActivity;
        private Mailbox mMailbox;
        private boolean mCanBeArchived;

        LoadMessageTask(Activity activity) {
            super(mTaskTracker);
            mActivity = activity;
        }

        @Override
        protected EmailContent.Message doInBackground(Void... params) {
            EmailContent.Message message = openMessageSync(mActivity);
            if (message != null) {
                mMailbox = Mailbox.restoreMailboxWithId(mContext, message.mMailboxKey);
                mCanBeArchived = Utility.shouldArchiveInsteadOfDelete(mContext, message.mAccountKey);
            }
            return message;
        }

        @Override
        protected void onSuccess(EmailContent.Message message) {
            mMessageLoading = false;
            if (message == null) {
                LOG.warn("LoadMessageTask - message " + getMessageId() + " not found");
                showContent(false, false);
                mCallback.onLoadMessageError(mContext.getString(R.string.error_loading_message_body));
                return;
            }
            mMessage = message;
            mAccountId = message.mAccountKey;
            if (mConversationId == -1) {
                mConversationId = message.mConversationId;
            }
            mIsMessageCanBeArchived = mCanBeArchived;
            onMessageLoaded(message);
            if (mMailbox != null) {
                onMessageShown(message.mId, mMailbox);
            }
        }
    }

    private class LoadBodyTask extends EmailAsyncTask<Void, Void, EmailContent.Body> {
        private final long mMessageId;
        private final String mSenderAddress;

        LoadBodyTask(EmailContent.Message message) {
            super(mTaskTracker);
            mMessageId = message.mId;
            Address sender = Address.unpackFirst(message.mFrom);
            mSenderAddress = sender == null ? null : sender.getAddress();
        }

        @Override
        protected EmailContent.Body doInBackground(Void... params) {
            return EmailContent.Body.restoreBodyWithMessageId(mContext, mMessageId);
        }

        @Override
        protected void onSuccess(EmailContent.Body body) {
            boolean autoShowPictures = mSenderAddress != null
                    && Preferences.getPreferences(mContext).shouldShowImagesFor(mSenderAddress);
            reloadUiFromBody(body == null ? null : body.mTextContent, body == null ? null : body.mHtmlContent,
                    autoShowPictures);
            showContent(true, false);
            onPostLoadBody();
        }
    }

    private class LoadAttachmentsTask extends EmailAsyncTask<Void, Void, EmailContent.Attachment[]> {
        private final long mMessageId;

        LoadAttachmentsTask(long messageId) {
            super(mTaskTracker);
            mMessageId = messageId;
        }

        @Override
        protected EmailContent.Attachment[] doInBackground(Void... params) {
            return EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, mMessageId);
        }

        @Override
        protected void onSuccess(EmailContent.Attachment[] attachments) {
            mAttachments = attachments;
            updateAttachmentTab();
        }
    }
}
