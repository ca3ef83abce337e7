package com.valvoza.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Conversation;

/**
 * One row of the conversation list: the senders, subject, snippet and time of the conversation,
 * its unread, favourite and attachment marks, and its message count. The avatar selects the row
 * and the star changes the favourite mark, through the list's {@link IMessageListActionsListner}.
 */
public class MessageListItem extends FrameLayout {

    /** The avatar setting, read once until {@link #resetDrawingCaches()}. */
    private static boolean sInit = false;
    private static boolean sShowAvatars;

    private TextView mAvatarView;
    private TextView mSendersView;
    private TextView mSubjectView;
    private TextView mSnippetView;
    private TextView mDateView;
    private TextView mCountView;
    private ImageView mFavoriteView;
    private ImageView mAttachmentView;

    private IMessageListActionsListner mListener;
    long mConversationId;
    long mMessageId;
    long mAccountId;
    int mConversationType;
    String mSubject;
    boolean mRead;
    boolean mFavorite;
    private long mMailboxId;
    private int mPosition;

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops the cached settings, so the rows drawn next read them again.
     */
    public static void resetDrawingCaches() {
        sInit = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mAvatarView = UiUtilities.getView(this, R.id.avatar);
        mSendersView = UiUtilities.getView(this, R.id.senders);
        mSubjectView = UiUtilities.getView(this, R.id.subject);
        mSnippetView = UiUtilities.getView(this, R.id.snippet);
        mDateView = UiUtilities.getView(this, R.id.date);
        mCountView = UiUtilities.getView(this, R.id.message_count);
        mFavoriteView = UiUtilities.getView(this, R.id.favorite);
        mAttachmentView = UiUtilities.getView(this, R.id.attachment);
        mAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.toggleSelected(MessageListItem.this, mConversationId, mMailboxId, mPosition);
            }
        });
        mFavoriteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.updateFavorite(MessageListItem.this, mConversationId, !mFavorite, mMailboxId);
            }
        });
    }

    /**
     * Shows the conversation at the cursor's position.
     */
    public void bind(Cursor cursor, long mailboxId, int position, IMessageListActionsListner listener) {
        if (!sInit) {
            sShowAvatars = Preferences.isAvatartsInConversationListEnabled();
            sInit = true;
        }
        mListener = listener;
        mMailboxId = mailboxId;
        mPosition = position;
        mConversationId = cursor.getLong(Conversation.CONTENT_ID_COLUMN);
        mMessageId = cursor.getLong(Conversation.CONTENT_MESSAGES_TABLE_ID_COLUMN);
        mAccountId = cursor.getLong(Conversation.CONTENT_ACCOUNT_KEY_COLUMN);
        mConversationType = cursor.getInt(Conversation.CONTENT_CONVERSATION_TYPE_COLUMN);
        mSubject = cursor.getString(Conversation.CONTENT_SUBJECT_COLUMN);
        mRead = cursor.getInt(Conversation.CONTENT_FLAG_READ_COLUMN) == 1;
        mFavorite = cursor.getInt(Conversation.CONTENT_FLAG_FAVORITE_COLUMN) == 1;
        String senders = cursor.getString(Conversation.CONTENT_DISPLAY_NAME_COLUMN);
        String snippet = cursor.getString(cursor.getColumnIndex("snippet"));
        int messageCount = cursor.getInt(cursor.getColumnIndex("messageCount"));
        long timeStamp = cursor.getLong(Conversation.CONTENT_TIMESTAMP_COLUMN);

        mAvatarView.setVisibility(sShowAvatars ? View.VISIBLE : View.GONE);
        mAvatarView.setText(TextUtils.isEmpty(senders) ? "" : senders.substring(0, 1).toUpperCase());
        mSendersView.setText(senders);
        mSubjectView.setText(mSubject);
        mSnippetView.setText(mConversationType == Conversation.CONVERSATION_TYPE_GROUP ? null : snippet);
        mDateView.setText(DateUtils.getRelativeTimeSpanString(getContext(), timeStamp));
        mCountView.setText(messageCount > 1 ? String.valueOf(messageCount) : null);
        int style = mRead ? Typeface.NORMAL : Typeface.BOLD;
        mSendersView.setTypeface(null, style);
        mSubjectView.setTypeface(null, style);
        mFavoriteView.setImageResource(mFavorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
        mAttachmentView.setVisibility(cursor.getInt(Conversation.CONTENT_FLAG_ATTACHMENT_COLUMN) == 1
                ? View.VISIBLE : View.GONE);
        setActivated(listener.isSelected(mConversationId));
    }
}
