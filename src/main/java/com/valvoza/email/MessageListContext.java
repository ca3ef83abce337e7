package com.valvoza.email;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.valvoza.email.activity.model.MessageGroupMode;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.Mailbox;

/**
 * What a conversation list shows: the account (or the combined view), the mailbox (or a special
 * one, below zero), the filter, the group it is limited to, and the offline search.
 */
public class MessageListContext implements Parcelable {

    public final long mAccountId;
    private final long mMailboxId;
    private final Mailbox.Filter mFilter;
    private final MessageGroupMode mMessageGroupMode;
    /** The offline search text, or null when the list is no search. */
    private final String mSearchText;
    private final Conversation.SearchType mSearchType;

    private MessageListContext(long accountId, long mailboxId, Mailbox.Filter filter,
            MessageGroupMode groupMode, String searchText, Conversation.SearchType searchType) {
        mAccountId = accountId;
        mMailboxId = mailboxId;
        mFilter = filter == null ? Mailbox.Filter.NONE : filter;
        mMessageGroupMode = groupMode;
        mSearchText = searchText;
        mSearchType = searchType;
    }

    /**
     * A mailbox's list, with the groups shown as group rows.
     */
    public static MessageListContext forMailbox(long accountId, long mailboxId, Mailbox.Filter filter) {
        return new MessageListContext(accountId, mailboxId, filter, new MessageGroupMode(true), null, null);
    }

    /**
     * The conversations of one group.
     */
    public static MessageListContext forGroup(long accountId, long mailboxId, long groupConversationId,
            String groupSubject) {
        return new MessageListContext(accountId, mailboxId, Mailbox.Filter.NONE,
                new MessageGroupMode(true, groupConversationId, groupSubject), null, null);
    }

    /**
     * The conversations of the account's messages that the offline search finds.
     */
    public static MessageListContext forSearch(long accountId, long mailboxId, String searchText,
            Conversation.SearchType searchType) {
        return new MessageListContext(accountId, mailboxId, Mailbox.Filter.NONE, new MessageGroupMode(false),
                searchText, searchType);
    }

    public long getAccountId() {
        return mAccountId;
    }

    public long getMailboxId() {
        return mMailboxId;
    }

    public Mailbox.Filter getFilter() {
        return mFilter;
    }

    public boolean isMessageGroupModeEnabled() {
        return mMessageGroupMode.isEnabled();
    }

    public MessageGroupMode getMessageGroupMode() {
        return mMessageGroupMode;
    }

    public boolean isSearch() {
        return mSearchText != null;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public Conversation.SearchType getSearchType() {
        return mSearchType;
    }

    /**
     * The provider uri of the list's conversations.
     */
    public Uri getConversationListUri() {
        if (isSearch()) {
            return Conversation.buildSearchOfflineUri(mAccountId, mMailboxId, mSearchType, mSearchText,
                    isMessageGroupModeEnabled(), mMessageGroupMode.getGroupConversationIdFilter());
        }
        return Conversation.buildConversationListUri(mAccountId, mMailboxId, isMessageGroupModeEnabled(),
                mMessageGroupMode.getGroupConversationIdFilter());
    }

    @Override
    public String toString() {
        return "[account " + mAccountId + ", mailbox " + mMailboxId + ", filter " + mFilter + ", group "
                + mMessageGroupMode.getGroupConversationIdFilter() + ", search " + mSearchText + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mAccountId);
        out.writeLong(mMailboxId);
        out.writeParcelable(mFilter, flags);
        out.writeParcelable(mMessageGroupMode, flags);
        out.writeString(mSearchText);
        out.writeInt(mSearchType == null ? -1 : mSearchType.ordinal());
    }

    public static final Parcelable.Creator<MessageListContext> CREATOR = new Parcelable.Creator<MessageListContext>() {
        @Override
        public MessageListContext createFromParcel(Parcel in) {
            long accountId = in.readLong();
            long mailboxId = in.readLong();
            Mailbox.Filter filter = in.readParcelable(Mailbox.Filter.class.getClassLoader());
            MessageGroupMode groupMode = in.readParcelable(MessageGroupMode.class.getClassLoader());
            String searchText = in.readString();
            int searchType = in.readInt();
            return new MessageListContext(accountId, mailboxId, filter, groupMode, searchText,
                    searchType == -1 ? null : Conversation.SearchType.values()[searchType]);
        }

        @Override
        public MessageListContext[] newArray(int size) {
            return new MessageListContext[size];
        }
    };
}
