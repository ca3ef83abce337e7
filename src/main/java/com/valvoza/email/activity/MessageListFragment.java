package com.valvoza.email.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fortysevendeg.android.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.valvoza.email.MessageListContext;
import com.valvoza.email.R;
import com.valvoza.email.RefreshManager;
import com.valvoza.email.activity.model.SelectedConversationItem;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.ads.AdsConversationsCursorFactory;
import com.valvoza.emailcommon.ads.CommercePosition;
import com.valvoza.emailcommon.outbrain.SphereManager;
import com.valvoza.emailcommon.outbrain.model.Category;
import com.valvoza.emailcommon.outbrain.model.Recommendation;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.ConversationsCursor;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.IgnoredConversationsCursorFactory;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.report.context.BaseFragment;
import com.valvoza.emailcommon.utility.Utility;
import com.valvoza.ui.activity.UndoPopup;
import com.valvoza.ui.activity.UndoPopupManager;
import com.valvoza.ui.activity.UndoableAction;
import com.valvoza.ui.activity.UndoableActionParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The conversation list of a {@link MessageListContext}: a mailbox (or the combined view, or a
 * special mailbox) with its filter, the conversations of a group, or an offline search.
 *
 * <p>A row opens its conversation (a group row the group's list) through the {@link Callback}.
 * Long press or the avatar selects rows; the selection is deleted, archived, moved or marked
 * read from the action mode. A swipe opens the row over its delete, archive and move buttons, or
 * deletes the conversation, as the settings say for the side. Delete, archive and move ask first when the settings say so, hide
 * the conversations at once and run after the undo popup is gone.
 */
public class MessageListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        IMessageListActionsListner, AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener,
        MoveMessageToDialog.Callback, UndoPopup.Callback, RecommendationsBannerHelper.IRecommendationBannerCallback {
    private static final Logger LOG = Logger.getLogger(MessageListFragment.class);

    private static final String ARG_LIST_CONTEXT = "listContext";
    private static final int LOADER_ID_CONVERSATIONS = 1;

    /** No header above the list. */
    protected static final int HEADER_MODE_NONE = 0;
    /** The recommendation banner above the list. */
    protected static final int HEADER_MODE_RECOMMENDATION_BANNER = 1;
    /** No footer below the list. */
    protected static final int FOOTER_MODE_NONE = 0;
    /** A footer that checks the mailbox for new mail. */
    protected static final int FOOTER_MODE_REFRESH = 1;

    /**
     * What the host does for the list.
     */
    public interface Callback {
        /** The user opened a conversation. */
        void onConversationOpen(long accountId, long mailboxId, long conversationId, long messageId);

        /** The user opened a group row; the context lists the group's conversations. */
        void onGroupOpen(MessageListContext groupListContext);

        /** The group list has no conversation left. */
        void onGroupConversationListEmpty();

        /** The user opened a recommendation of the list. */
        void onRecommendationOpen(Recommendation recommendation);

        /** The user asked for the recommendations list. */
        void onRecommendationsDiscover();
    }

    private static final class EmptyCallback implements Callback {
        static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onConversationOpen(long accountId, long mailboxId, long conversationId, long messageId) {
        }

        @Override
        public void onGroupOpen(MessageListContext groupListContext) {
        }

        @Override
        public void onGroupConversationListEmpty() {
        }

        @Override
        public void onRecommendationOpen(Recommendation recommendation) {
        }

        @Override
        public void onRecommendationsDiscover() {
        }
    }

    protected MessageListContext mListContext;
    protected ConversationsAdapter mListAdapter;
    protected Callback mCallback = EmptyCallback.INSTANCE;

    private ListView mListView;
    private TextView mEmptyView;
    private View mHeaderView;
    private UndoPopupManager mUndoPopupManager;
    private ActionMode mActionMode;

    /** Conversations deleted, archived or moved whose change is not in the provider yet. */
    private final IgnoredConversationsCursorFactory mIgnoredConversations = new IgnoredConversationsCursorFactory();
    private final AdsConversationsCursorFactory mAdsConversations = new AdsConversationsCursorFactory();
    private final HashMap<Long, SelectedConversationItem> mSelectedConversations = new HashMap<Long, SelectedConversationItem>();

    public static MessageListFragment newInstance(MessageListContext listContext) {
        return newInstanceBase(listContext, new MessageListFragment());
    }

    /**
     * Gives the fragment (of this class or a subclass) its list context.
     */
    public static MessageListFragment newInstanceBase(MessageListContext listContext, MessageListFragment fragment) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_LIST_CONTEXT, listContext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host asks for the list context as soon as the fragment is added, before its view exists.
        initializeArgCache();
    }

    @Override
    public void onDetach() {
        mCallback = EmptyCallback.INSTANCE;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_list_fragment, container, false);
        initializeArgCache();
        initializeViewContainers(view);
        return view;
    }

    /**
     * Reads the list context from the arguments.
     */
    protected void initializeArgCache() {
        mListContext = getArguments().getParcelable(ARG_LIST_CONTEXT);
    }

    /**
     * Sets up the list (android:id/list) of the view, its empty view, header, footer and adapter.
     */
    protected void initializeViewContainers(View view) {
        mListView = UiUtilities.getView(view, android.R.id.list);
        mEmptyView = UiUtilities.getView(view, android.R.id.empty);
        mListView.setEmptyView(mEmptyView);
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        if (determineHeaderMode() == HEADER_MODE_RECOMMENDATION_BANNER) {
            mHeaderView = inflater.inflate(R.layout.recommendation_conversation_list_item, mListView, false);
            bindRecommendationsBanner();
            mListView.addHeaderView(mHeaderView, null, false);
        }
        if (determineFooterMode() == FOOTER_MODE_REFRESH) {
            View footer = inflater.inflate(R.layout.message_list_footer, mListView, false);
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RefreshManager.getInstance(getActivity()).refreshMessageListUiDriven(mListContext.getAccountId(),
                            mListContext.getMailboxId(), true);
                }
            });
            mListView.addFooterView(footer, null, false);
        }
        mListAdapter = new ConversationsAdapter(getActivity(), this, new ConversationsAdapter.RecommendationBinder() {
            @Override
            public void bindRecommendation(View rowView, ConversationsAdapter.RecommendationItemViewHolder holder) {
                RecommendationsBannerHelper.bindRecommendationsItem(getActivity(), rowView, holder,
                        SphereManager.getInstance(getActivity()).getBestRecommendation(
                                SphereManager.BestRecommendationType.ConversationList),
                        MessageListFragment.this);
                // the row opens its recommendation, as the banner does
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOutbrainItemClick(((ConversationsAdapter.RecommendationItemViewHolder) v.getTag()).mRecommendation);
                    }
                });
            }
        });
        mListAdapter.setMailboxId(mListContext.getMailboxId());
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(this);
        if (mListView instanceof SwipeListView) {
            ((SwipeListView) mListView).setSwipeListViewListener(mSwipeListener);
        }
        mUndoPopupManager = new UndoPopupManager(getActivity(), mListView, this);
    }

    private void bindRecommendationsBanner() {
        RecommendationsBannerHelper.bindRecommendationsBanner(getActivity(), mHeaderView,
                SphereManager.getInstance(getActivity()).getBestRecommendation(
                        SphereManager.BestRecommendationType.ConversationList), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_ID_CONVERSATIONS, null, this);
        if (Preferences.getPreferences(getActivity()).isSphereAdsEnabled()) {
            SphereManager sphere = SphereManager.getInstance(getActivity());
            sphere.registerCallback(mRecommendationsListener);
            if (!sphere.isRecommendationLoaded(Category.ALL_CATEGORY_ID)) {
                sphere.loadRecommendations(Category.ALL_CATEGORY_ID);
            }
        }
    }

    @Override
    public void onDestroyView() {
        SphereManager.getInstance(getActivity()).unregisterCallback(mRecommendationsListener);
        mUndoPopupManager.hidePopup();
        super.onDestroyView();
    }

    /**
     * The recommendation row and banner read the "all" recommendations: when they arrive (on a
     * loader thread), the banner is bound again, or the list reloads to take the row.
     */
    private final SphereManager.CacheUpdatedCallback mRecommendationsListener = new SphereManager.CacheUpdatedCallback() {
        @Override
        public void onRecommendationsCacheUpdated(String categoryId) {
            if (!Category.ALL_CATEGORY_ID.equals(categoryId)) {
                return;
            }
            Utility.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    if (mHeaderView != null) {
                        bindRecommendationsBanner();
                    } else {
                        reload();
                    }
                }
            });
        }

        @Override
        public void onCategoriesCacheUpdated() {
        }

        @Override
        public void onSiteCacheUpdated() {
        }
    };

    public MessageListContext getListContext() {
        return mListContext;
    }

    /**
     * Whether the list shows the header above it (a recommendation banner, when the settings put
     * the recommendations there and there is one).
     */
    protected int determineHeaderMode() {
        Preferences prefs = Preferences.getPreferences(getActivity());
        if (prefs.isSphereAdsEnabled() && prefs.getCommercePosition() == CommercePosition.Banner) {
            return HEADER_MODE_RECOMMENDATION_BANNER;
        }
        return HEADER_MODE_NONE;
    }

    /**
     * A mailbox of one account gets a footer that checks it for new mail.
     */
    protected int determineFooterMode() {
        if (!mListContext.isSearch() && mListContext.getMailboxId() >= 0
                && mListContext.getAccountId() != Account.ACCOUNT_ID_COMBINED_VIEW) {
            return FOOTER_MODE_REFRESH;
        }
        return FOOTER_MODE_NONE;
    }

    /**
     * @return whether the list holds a recommendation row
     */
    protected boolean isAdsDisplayed() {
        return mListAdapter.getAdsPosition() >= 0;
    }

    /**
     * @return whether the loaded cursor is shown; false leaves the list as it was
     */
    protected boolean isValidCursor(Cursor cursor) {
        return cursor != null;
    }

    /**
     * Called after a load is in the list.
     */
    protected void onCursorLoadFinished() {
        mEmptyView.setText(R.string.message_list_no_messages);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LogMF.debug(LOG, "onCreateLoader() - {0}", mListContext);
        Preferences prefs = Preferences.getPreferences(getActivity());
        boolean showAds = prefs.isSphereAdsEnabled() && prefs.getCommercePosition() == CommercePosition.List;
        mAdsConversations.setAdsViewLoaded(showAds && SphereManager.getInstance(getActivity())
                .getBestRecommendation(SphereManager.BestRecommendationType.ConversationList) != null);
        return new ConversationsLoader(getActivity(), mListContext, mIgnoredConversations, mAdsConversations, showAds);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (!isValidCursor(cursor)) {
            return;
        }
        mListAdapter.swapCursor(cursor);
        onCursorLoadFinished();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mListAdapter.swapCursor(null);
    }

    /**
     * Loads the conversations of the list context, without the ones whose deletion is pending,
     * filtered, and with the recommendation row.
     */
    static class ConversationsLoader extends CursorLoader {
        private final MessageListContext mListContext;
        private final IgnoredConversationsCursorFactory mIgnoredConversations;
        private final AdsConversationsCursorFactory mAdsConversations;
        private final boolean mShowAds;

        ConversationsLoader(Context context, MessageListContext listContext,
                IgnoredConversationsCursorFactory ignoredConversations, AdsConversationsCursorFactory adsConversations,
                boolean showAds) {
            super(context, listContext.getConversationListUri(), Conversation.CONTENT_PROJECTION, null, null, null);
            mListContext = listContext;
            mIgnoredConversations = ignoredConversations;
            mAdsConversations = adsConversations;
            mShowAds = showAds;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = super.loadInBackground();
            if (cursor == null) {
                return null;
            }
            mIgnoredConversations.cleanIgnoredItems(cursor);
            Context context = getContext();
            long accountId = mListContext.getAccountId();
            long mailboxId = mListContext.getMailboxId();
            Account account = accountId == Account.ACCOUNT_ID_COMBINED_VIEW ? null
                    : Account.restoreAccountWithId(context, accountId);
            Mailbox mailbox = mailboxId < 0 ? null : Mailbox.restoreMailboxWithId(context, mailboxId);
            boolean isEas = account != null && account.isEasAccount(context);
            boolean refreshable = mailbox != null && !mListContext.isSearch();
            return new ConversationsCursor(cursor, mIgnoredConversations, true, account, mailbox, isEas, refreshable,
                    Account.getAllAccountIds(context).length, mListContext.getFilter(), mShowAds, mAdsConversations,
                    context);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!(view instanceof MessageListItem)) {
            return;
        }
        MessageListItem item = (MessageListItem) view;
        if (item.mConversationType == Conversation.CONVERSATION_TYPE_GROUP) {
            mCallback.onGroupOpen(MessageListContext.forGroup(mListContext.getAccountId(), mListContext.getMailboxId(),
                    item.mConversationId, item.mSubject));
        } else {
            mCallback.onConversationOpen(item.mAccountId, mListContext.getMailboxId(), item.mConversationId,
                    item.mMessageId);
        }
    }

    @Override
    public boolean isSelected(long conversationId) {
        return mSelectedConversations.containsKey(conversationId);
    }

    @Override
    public void toggleSelected(View v, long conversationId, long mailboxId, int position) {
        int listPosition = position + mListView.getHeaderViewsCount();
        mListView.setItemChecked(listPosition, !mListView.isItemChecked(listPosition));
    }

    /**
     * Marks the conversation a favourite or not, through its messages in the provider.
     */
    @Override
    public void updateFavorite(View view, final long conversationId, final boolean flagFavorite, long mailboxId) {
        final Context context = getActivity().getApplicationContext();
        final long accountId = ((MessageListItem) view).mAccountId;
        com.valvoza.emailcommon.utility.EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put("flagFavorite", flagFavorite);
                long[] messageIds = ActivityHelper.getMessageIds(context, accountId, -1, new long[] { conversationId },
                        false);
                for (long messageId : messageIds) {
                    context.getContentResolver().update(android.content.ContentUris.withAppendedId(
                            EmailContent.Message.CONTENT_URI, messageId), cv, null, null);
                }
            }
        });
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        Cursor c = (Cursor) mListView.getItemAtPosition(position);
        if (c == null) {
            return;
        }
        long conversationId = c.getLong(Conversation.CONTENT_ID_COLUMN);
        if (checked) {
            mSelectedConversations.put(conversationId, new SelectedConversationItem(getActivity(), conversationId,
                    c.getLong(Conversation.CONTENT_ACCOUNT_KEY_COLUMN), c.getInt(Conversation.CONTENT_CONVERSATION_TYPE_COLUMN)));
        } else {
            mSelectedConversations.remove(conversationId);
        }
        if (row != null) {
            row.setActivated(checked);
        }
        mode.setTitle(String.valueOf(mSelectedConversations.size()));
        mode.invalidate();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;
        mode.getMenuInflater().inflate(R.menu.message_list_selection, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean canArchive = !mSelectedConversations.isEmpty();
        for (SelectedConversationItem item : mSelectedConversations.values()) {
            canArchive &= item.isAccountSupportArchive();
        }
        menu.findItem(R.id.archive).setVisible(canArchive);
        menu.findItem(R.id.move).setVisible(mListContext.getMailboxId() >= 0);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        ArrayList<SelectedConversationItem> selected = SelectedConversationItem.toArray(mSelectedConversations);
        long[] ids = new long[selected.size()];
        int[] types = new int[selected.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = selected.get(i).getConversationId();
            types[i] = selected.get(i).getConversationType();
        }
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.mark_as_read:
            case R.id.mark_as_unread:
                ActivityHelper.setConversationsRead(getActivity(), ids, mListContext.getAccountId(),
                        mListContext.getMailboxId(), itemId == R.id.mark_as_read);
                break;
            case R.id.move:
                showMoveDialog(ids, types);
                break;
            case R.id.delete:
            case R.id.archive:
                confirmAndRun(itemId, ids, types, Mailbox.NO_MAILBOX);
                break;
            default:
                return false;
        }
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        mSelectedConversations.clear();
        mListAdapter.notifyDataSetChanged();
    }

    private void showMoveDialog(long[] ids, int[] types) {
        MoveMessageToDialog.newInstance(ids, types, mListContext.getMailboxId(), this)
                .show(getFragmentManager(), "MoveMessageToDialog");
    }

    /**
     * The swiped row: its back view's buttons act on its conversation; a side set to delete
     * deletes it, asking first unless it is set to delete at once.
     */
    private final BaseSwipeListViewListener mSwipeListener = new BaseSwipeListViewListener() {
        @Override
        public void onStartOpen(View view, View backView, int position, int action, boolean right) {
            if (!(view instanceof MessageListItem) || backView == null) {
                return;
            }
            final MessageListItem item = (MessageListItem) view;
            View.OnClickListener onAction = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SwipeListView) mListView).getTouchListener().closeOpenedItems();
                    long[] ids = { item.mConversationId };
                    int[] types = { item.mConversationType };
                    if (v.getId() == R.id.move) {
                        showMoveDialog(ids, types);
                    } else {
                        confirmAndRun(v.getId(), ids, types, Mailbox.NO_MAILBOX);
                    }
                }
            };
            for (int id : new int[] { R.id.delete, R.id.archive, R.id.move }) {
                backView.findViewById(id).setOnClickListener(onAction);
            }
            backView.findViewById(R.id.archive).setVisibility(
                    Utility.shouldArchiveInsteadOfDelete(getActivity(), item.mAccountId) ? View.VISIBLE : View.GONE);
            backView.findViewById(R.id.move).setVisibility(mListContext.getMailboxId() >= 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onOpened(View view, int position, boolean toRight) {
            Preferences prefs = Preferences.getPreferences(getActivity());
            int action = toRight ? prefs.getSwipeRightAction() : prefs.getSwipeLeftAction();
            if (action == Preferences.SWIPE_ACTION_SHOW_MENU || !(view instanceof MessageListItem)) {
                return;
            }
            ((SwipeListView) mListView).getTouchListener().closeOpenedItems();
            MessageListItem item = (MessageListItem) view;
            long[] ids = { item.mConversationId };
            int[] types = { item.mConversationType };
            if (action == Preferences.SWIPE_ACTION_FORCE_DELETE) {
                runUndoable(R.id.delete, ids, types, Mailbox.NO_MAILBOX);
            } else {
                confirmAndRun(R.id.delete, ids, types, Mailbox.NO_MAILBOX);
            }
        }
    };

    @Override
    public void onMoveToMailboxSelected(long newMailboxId, long[] conversationIds, int[] conversationTypes) {
        confirmAndRun(R.id.move, conversationIds, conversationTypes, newMailboxId);
    }

    /**
     * Asks first when the settings want a confirmation of the action, then runs it undoably.
     */
    private void confirmAndRun(final int actionItemId, final long[] ids, final int[] types, final long newMailboxId) {
        Preferences prefs = Preferences.getPreferences(getActivity());
        boolean confirm = actionItemId == R.id.delete ? prefs.getConfirmBeforeDelete()
                : actionItemId == R.id.archive ? prefs.getConfirmBeforeArchive() : prefs.getConfirmBeforeMove();
        if (!confirm) {
            runUndoable(actionItemId, ids, types, newMailboxId);
            return;
        }
        ConversationActionConfirmDialog dialog = ConversationActionConfirmDialog.newInstance(actionItemId, ids.length);
        dialog.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                runUndoable(actionItemId, ids, types, newMailboxId);
            }
        });
        dialog.show(getFragmentManager(), "ConversationActionConfirmDialog");
    }

    /**
     * Hides the conversations and shows the undo popup; the action runs when the popup goes
     * unless the user undid it.
     */
    private void runUndoable(final int actionItemId, final long[] ids, final int[] types, final long newMailboxId) {
        final Context context = getActivity().getApplicationContext();
        final long accountId = mListContext.getAccountId();
        final long mailboxId = mListContext.getMailboxId();
        int actionType = actionItemId == R.id.delete ? UndoableActionParams.UNDOABLE_ACTION_DELETE
                : actionItemId == R.id.archive ? UndoableActionParams.UNDOABLE_ACTION_ARCHIVE
                : UndoableActionParams.UNDOABLE_ACTION_MOVE;
        for (long id : ids) {
            mIgnoredConversations.addIgnoredConversation(id);
        }
        reload();
        mUndoPopupManager.showPopup(new UndoableAction(ids, actionType) {
            @Override
            public void run() {
                Map<Boolean, long[]> byGroup = splitByGroup(ids, types);
                for (Map.Entry<Boolean, long[]> entry : byGroup.entrySet()) {
                    if (actionItemId == R.id.delete) {
                        ActivityHelper.deleteConversations(context, entry.getValue(), accountId, mailboxId, entry.getKey());
                    } else if (actionItemId == R.id.archive) {
                        ActivityHelper.archiveConversations(context, entry.getValue(), accountId, mailboxId, entry.getKey());
                    } else {
                        ActivityHelper.moveConversations(context, accountId, newMailboxId, entry.getValue(), mailboxId,
                                entry.getKey());
                    }
                }
            }
        });
    }

    private static Map<Boolean, long[]> splitByGroup(long[] ids, int[] types) {
        ArrayList<Long> groups = new ArrayList<Long>();
        ArrayList<Long> others = new ArrayList<Long>();
        for (int i = 0; i < ids.length; i++) {
            (types[i] == Conversation.CONVERSATION_TYPE_GROUP ? groups : others).add(ids[i]);
        }
        HashMap<Boolean, long[]> result = new HashMap<Boolean, long[]>();
        if (!groups.isEmpty()) {
            result.put(true, toArray(groups));
        }
        if (!others.isEmpty()) {
            result.put(false, toArray(others));
        }
        return result;
    }

    private static long[] toArray(ArrayList<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    @Override
    public void onUndo(UndoableAction undoable) {
        for (long id : undoable.mParams.mConversationIds) {
            mIgnoredConversations.dontIgnoreConversation(id);
        }
        reload();
    }

    @Override
    public void onDismiss(UndoableAction undoable) {
    }

    private void reload() {
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_ID_CONVERSATIONS, null, this);
        }
    }

    @Override
    public void onOutbrainItemClick(Recommendation item) {
        if (item != null) {
            mCallback.onRecommendationOpen(item);
        }
    }

    @Override
    public void onOutbrainDiscoverClicked(Recommendation item) {
        mCallback.onRecommendationsDiscover();
    }

    @Override
    public String getBaseReportId() {
        return "conversation_list_SCR";
    }
}
