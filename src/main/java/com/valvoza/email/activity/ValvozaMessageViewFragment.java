/*
 * Shows a conversation on top of the message view base class. It adds conversation actions:
 * delete, archive, move, mark unread, change view, meeting responses and a reply/forward popup.
 * Arguments carry the message id, conversation id, change-view reason and current mailbox id; the
 * message id is read lazily and cached. When the fragment stops, the whole conversation is marked
 * read unless the user marked it unread or the display-as-original flag is set. Messages marked
 * unread one at a time are tracked in a set and left out of that. Actions go to the controller or
 * ActivityHelper and notify the callback, which falls back to an empty implementation instead of
 * null.
 */
package com.valvoza.email.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.valvoza.email.Email;
import com.valvoza.email.R;
import com.valvoza.email.engine.model.ChangeViewReason;
import com.valvoza.emailcommon.mail.PackedString;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.provider.SelectionParmas;
import com.valvoza.emailcommon.service.EmailServiceConstants;
import com.valvoza.emailcommon.utility.Utility;

import java.util.HashSet;

import org.apache.log4j.Logger;

public class ValvozaMessageViewFragment extends ValvozaMessageViewFragmentBase implements MoveMessageToDialog.Callback, PopupMenu.OnMenuItemClickListener {

    private final static String ARG_MESSAGE_ID = "messageId";

    private static Logger LOG = Logger.getLogger(ValvozaMessageViewFragment.class);
    private static final String ARG_MAILBOX_ID = "currentMailboxId";

    boolean mDefaultReplyAll;
    /**
     * False from view creation until onMessageShown sets it from the mailbox type.
     */
    boolean mEnableReplyForwardButtons;
    /**
     * Null means the id has not yet been read from the arguments.
     */
    private Long mImmutableMessageId = null;
    /**
     * Last response sent for the shown invite; repeated taps of the same answer are not resent,
     * and resetView clears it.
     */
    private int mPreviousMeetingResponse = EmailServiceConstants.MEETING_REQUEST_NOT_RESPONDED;
    /**
     * Never null, because setCallback substitutes the empty callback.
     */
    private MessageViewFragment.Callback mCallback = MessageViewFragment.EmptyCallback.INSTANCE;
    /**
     * Ids of messages in this conversation that the user marked unread one by one; marking the
     * conversation read leaves them out.
     */
    private final HashSet<Long> mUnreadMarkedMessageIds = new HashSet<Long>();

    /**
     * Create a new instance with initialization parameters.
     *
     * Note that any necessary arguments are set before returning.
     */
    public static ValvozaMessageViewFragment newInstance(
            long messageId, long convId, byte changeViewReasonId, long currentMailboxId) {
        // Only -1 is rejected; 0 and other values are accepted.
        if(messageId == -1L) {
            throw new IllegalArgumentException();
        }

        final ValvozaMessageViewFragment instance = new ValvozaMessageViewFragment();
        final Bundle args = new Bundle();
        args.putLong(ARG_MESSAGE_ID, messageId);
        args.putByte("changeViewReasonId", changeViewReasonId);
        args.putLong("conversationId", convId);
        args.putLong(ARG_MAILBOX_ID, currentMailboxId);
        instance.setArguments(args);
        return instance;
    }

    private void initializeArgCache() {
        if (mImmutableMessageId != null) {
            return;  // Already initialized
        }
        final Bundle args = getArguments();
        // Bundle.getLong returns 0 if the key is missing.
        mImmutableMessageId = args.getLong(ARG_MESSAGE_ID);

    }

    @Override
    public long getMessageId() {
        initializeArgCache();
        return mImmutableMessageId;
    }




    @Override
    public long getConversationId() {
        return mConversationId;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Read on every onCreate, so a recreated fragment takes the reason and mailbox from its
        // arguments again.
        mChangeViewReason = getArguments().getByte("changeViewReasonId");
        mCurrentMailboxId = getArguments().getLong(ARG_MAILBOX_ID);
    }


    @Override
    public void onStart() {
        super.onStart();
        LOG.debug("onStart() - valvoza message/conversation view started (conversation view).");
    }

    @Override
    public void onStop() {
        // Runs before super.onStop, so the read state is synced while the base fragment is still
        // started.
        if(!mIsMarkConversationAsUnread && !m_needToDisplayAsOriginal) {
            syncConversationAsRead(true);
        }
        super.onStop();
        if (LOG.isDebugEnabled()) {
            LOG.debug("onStop() - valvoza message/conversation view stopped (conversation view).");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Reply and forward stay off until onMessageShown knows the mailbox type.
        enableReplyForwardButtons(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ignoreAttachments(true);
    }

    private void enableReplyForwardButtons(boolean enabled) {
        mEnableReplyForwardButtons = enabled;
    }

    public void setCallback(MessageViewFragment.Callback callback) {
        // The same non-null callback is given to the base class, so both notify the same listener.
        mCallback = (callback == null) ? MessageViewFragment.EmptyCallback.INSTANCE : callback;
        super.setCallback(mCallback);
    }

    @Override
    protected void resetView() {
        super.resetView();
        // A newly shown message starts as not responded, so its first answer is always sent.
        mPreviousMeetingResponse = EmailServiceConstants.MEETING_REQUEST_NOT_RESPONDED;
    }

    @Override
    protected void onMessageShown(long messageId, Mailbox mailbox) {
        super.onMessageShown(messageId, mailbox);
        enableReplyForwardButtons(Mailbox.isMailboxTypeReplyAndForwardable(mailbox.mType));
    }

    /**
     * Does nothing when no message is open. The selection covers the account and this one
     * conversation. When marking read with unread-marked ids present, those messages are excluded.
     * Marking unread, or an empty set, applies to the whole conversation. Example: with set {42}
     * and isRead true, everything except 42 becomes read; with isRead false, the whole
     * conversation becomes unread.
     */
    public void syncConversationAsRead(boolean isRead){
        if(!isMessageOpen()) {
            return;
        }
        final SelectionParmas sp = new SelectionParmas(mAccountId, 0, new long[] {mConversationId});
        if(!mUnreadMarkedMessageIds.isEmpty() && isRead == true ) {
            if(LOG.isInfoEnabled()) {
                LOG.info("Set conversation(ignore some messages) " + mConversationId + " as read/unRead : " + isRead ); 
            }
            getController().setConversationReadIgnoreSomeMessages(sp, isRead, mUnreadMarkedMessageIds);
        }else{
            if(LOG.isInfoEnabled()) {
                LOG.info("Set conversation " + mConversationId + " as read/unRead : " + isRead ); 
            }
            getController().setConversationRead(sp, isRead, false);
        }
    }

    /**
     * Respond to an invite
     * @param response the meeting response code (1 accept, 2 maybe, 3 decline)
     * @param toastResId the toast to show when complete.
     */
    private void onRespondToInvite(int response, int toastResId) {
        if(!isMessageOpen()) {
            return;
        }
        EmailContent.Message message = getMessage();
        // Tapping accept twice sends one response; the second tap only shows the toast and calls
        // the callback.
        if (mPreviousMeetingResponse != response) {
            getController().sendMeetingResponse(message.mId, response);
            mPreviousMeetingResponse = response;
        }
        Utility.showToast(getActivity(), toastResId);
        mCallback.onRespondedToInvite(response);
    }

    /**
     * Handles a click on a calendar event link by passing the event start time to the callback.
     */
    private void onInviteLinkClicked() {
        if(!isMessageOpen()) {
            return;
        }
        EmailContent.Message message = getMessage();
        // DTSTART is the iCalendar start property; if it is missing, the link is only logged and
        // the callback is not called.
        PackedString info = new PackedString(message.mMeetingInfo);
        String startTime = info.get("DTSTART");
        if (startTime != null) {
            long epochTimeMillis = Utility.parseEmailDateTimeToMillis(startTime);
            mCallback.onCalendarLinkClicked(epochTimeMillis);
        } else {
            Email.log("meetingInfo without DTSTART " + message.mMeetingInfo);
        }
    }

    @Override
    public void onClick(View view) {
        // With no message open, every click is ignored, including those the base class would
        // handle.
        if(!isMessageOpen()) {
            return;
        }
        switch(view.getId()) {
            case R.id.invite_link:
                onInviteLinkClicked();
                return;
            case R.id.accept:
                onRespondToInvite(EmailServiceConstants.MEETING_REQUEST_ACCEPTED, R.string.message_view_invite_toast_yes);
                return;
            case R.id.maybe:
                onRespondToInvite(EmailServiceConstants.MEETING_REQUEST_TENTATIVE, R.string.message_view_invite_toast_maybe);
                return;
            case R.id.decline:
                onRespondToInvite(EmailServiceConstants.MEETING_REQUEST_DECLINED, R.string.message_view_invite_toast_no);
                return;
            default:
                super.onClick(view);
                return;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns false when no message is open or the item is not one of these three.
        if(isMessageOpen()) {
            switch(item.getItemId()) {
            case R.id.reply:
                mCallback.onReply();
                return true;
            case R.id.reply_all:
                mCallback.onReplyAll();
                return true;
            case R.id.forward:
                mCallback.onForward();
                return true;
            }
        }
        return false;
    }


    /**
     * Handle the options menu actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.delete:
            onDelete();
            return true;
        case R.id.archive:
            onArchive();
            return true;
        case R.id.move:
            onMove();
            return true;
        case R.id.mark_as_unread:
            // Acts as a toggle: pressing it while the conversation is marked unread marks it read
            // again.
            markConversationAsUnRead(!mIsMarkConversationAsUnread);
            return true;
        case R.id.chnage_view:
            if(LOG.isInfoEnabled()){
                LOG.info("onChangeView() - user press on change view option");
            }
            mCallback.onChangeView(getConversationId(), getMessageId(), ChangeViewReason.USER_SELECTION);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Update the read/unread item and the visibility of the menu actions.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // Without the mark_as_unread item, nothing else is changed; when it exists, archive and
        // delete are looked up without null checks.
        if (menu.findItem(R.id.mark_as_unread) == null){
            return;
        }
    
        MenuItem markAsReadUnread = menu.findItem(R.id.mark_as_unread);
        markAsReadUnread.setIcon(getDrawbleIconForReadUnRead());
        markAsReadUnread.setTitle(getTextForReadUnRead());
        
        // Archive needs an archivable message and is hidden during offline search, like delete and
        // move.
        menu.findItem(R.id.archive).setVisible(mIsMessageCanBeArchived && !mIsOfflineSearchMode);
        menu.findItem(R.id.delete).setVisible(!mIsOfflineSearchMode);
        MenuItem moveItem =  menu.findItem(R.id.move);
        if (moveItem != null){
            moveItem.setVisible(!mIsOfflineSearchMode);
        }
    }

    @Override
    protected void onPostLoadBody() {
    }
    
    /**
     * Open MoveMessageToDialog.  It may result in actually moving the message.
     */
    private void onMove() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("onMove() - creating MoveMessageToDialog and showing it");
        }
        // One conversation is moved, with a one-element type array holding 0.
        MoveMessageToDialog dialog = MoveMessageToDialog.newInstance(new long[] {mConversationId}, new int[1], mCurrentMailboxId, this);
        dialog.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onMoveToMailboxSelected(long newMailboxId, long[] conversationIds, int[] conversationTypes) {
        // The host is told before the conversation leaves the mailbox, in each of move, delete and
        // archive.
        mCallback.onBeforeMessageGone();
        ActivityHelper.moveConversations(mContext, mAccountId, newMailboxId, conversationIds, mCurrentMailboxId, false);
    }

    /**
     * Handle delete action
     */
    private void onDelete() {
        mCallback.onBeforeMessageGone();
        ActivityHelper.deleteConversation(mContext, mConversationId, mAccountId, mCurrentMailboxId, false);
    }
    
    private void onArchive() {
        mCallback.onBeforeMessageGone();
        ActivityHelper.archiveConversation(mContext, mConversationId, mAccountId, mCurrentMailboxId, false);
    }
    
    @Override
    protected void updateHeaderView(EmailContent.Message message) {
    }
    
    private void markConversationAsUnRead(boolean markAsUnRead) {
        // The flag also stops onStop from marking the conversation read again.
        mIsMarkConversationAsUnread = markAsUnRead;
        LOG.debug(new StringBuilder("onMarkAsUnread: set mConversationRead to ").append(!markAsUnRead).toString());
        // The adapter state is set first, then the store is synced, then the list is told to
        // redraw.
        mMessagesListAdapter.setConversationRead(!markAsUnRead);
        syncConversationAsRead(!markAsUnRead);
        mMessagesListAdapter.m_dataModelChangeCallback.onChange();
        if(markAsUnRead) {
            // The callback is notified only when marking unread, not when marking read.
            mCallback.onMessageSetUnread();
        }
    }

    @Override
    public void onMarkConversationEmailAsRead(long messageId, boolean isRead) {
        // Keeps the exclusion set used by syncConversationAsRead in step with per-message read
        // changes.
        if(isRead) {
            mUnreadMarkedMessageIds.remove(messageId);
        }else{
            mUnreadMarkedMessageIds.add(messageId);
        }
    }

    @Override
    public String getBaseReportId() {
        return "conv_view_SCR";
    }

}
