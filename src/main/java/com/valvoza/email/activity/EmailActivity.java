package com.valvoza.email.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.valvoza.email.Controller;
import com.valvoza.email.ControllerResultUiThreadWrapper;
import com.valvoza.email.FolderProperties;
import com.valvoza.email.MessageListContext;
import com.valvoza.email.MessagingController;
import com.valvoza.email.R;
import com.valvoza.email.RefreshManager;
import com.valvoza.email.RemoteBlockingHelper;
import com.valvoza.email.activity.compose.ComposeActivity;
import com.valvoza.email.activity.pushmessages.PushDialogManager;
import com.valvoza.email.activity.rate.RateMeDialogManager;
import com.valvoza.email.activity.tasks.CheckEnhanceViewReadyToDisplayAsyncTask;
import com.valvoza.email.activity.tasks.CheckOutboxNeedRefreshTask;
import com.valvoza.email.activity.tasks.CheckSyncEnabledTask;
import com.valvoza.email.activity.tasks.DailyReportTaskManager;
import com.valvoza.email.activity.tasks.LaunchUserVoiceBaseTask;
import com.valvoza.email.activity.setup.AccountSettings;
import com.valvoza.email.activity.view.DonationDialog;
import com.valvoza.email.activity.view.MailwiseAboutDialog;
import com.valvoza.email.activity.vip.VipContactPopup;
import com.valvoza.email.engine.model.ChangeViewReason;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.ads.CommercePosition;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.outbrain.SphereManager;
import com.valvoza.emailcommon.outbrain.model.Recommendation;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.report.ReportConstants;
import com.valvoza.emailcommon.report.context.BaseActivity;
import com.valvoza.emailcommon.share.ShareUtility;
import com.valvoza.emailcommon.share.SocialNetworks;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.Utility;
import com.valvoza.emailcommon.utility.pool.PooledFactory;
import com.valvoza.engine.data.EmailKeyGenerator;

import java.util.ArrayList;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The inbox host: the drawer with the account's mailboxes and filters, the action bar of the
 * current screen, and the conversation list of the account's inbox (or the mailbox, group,
 * search, web page or recommendations the user goes to, each on the back stack).
 */
public class EmailActivity extends BaseActivity implements NavigationDrawerInstallable, ActionBarController.Callback,
        MessageListFragment.Callback, FragmentInstallable {
    private static final Logger LOG = Logger.getLogger(EmailActivity.class);

    private static final String TAG_LIST = "list";
    private static final String BUNDLE_KEY_ACCOUNT_ID = "EmailActivity.ACCOUNT_ID";
    /** How many atomic message rows the conversation views keep for reuse. */
    private static final int ATOMIC_MESSAGE_VIEW_POOL_SIZE = 10;

    private NavigationActionBarController mNavigationController;
    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();
    private long mAccountId;
    private long mLastAccountIdError = -1;
    private long mLastMailboxIdError = -1;
    /** The conversation view last shown, until the list is back. */
    private ValvozaMessageViewFragment mShownConversationView;
    private final PooledFactory<LinearLayout, SynMessagesListAdapter.AtomicMessageViewCreationParameters> mAtomicMessageViewFactory =
            new PooledFactory<LinearLayout, SynMessagesListAdapter.AtomicMessageViewCreationParameters>(
                    SynMessagesListAdapter.atomicMessageViewFactoryMethod, ATOMIC_MESSAGE_VIEW_POOL_SIZE);

    /** The sync results of the Controller, on the UI thread. */
    private final Controller.Result mControllerResult = new ControllerResultUiThreadWrapper<Controller.Result>(
            new Handler(), new Controller.Result() {
                @Override
                public void updateMailboxCallback(MessagingException result, long accountId, long mailboxId,
                        int progress, int numNewMessages, ArrayList<Long> addedMessages) {
                    onSyncStatus(result, accountId, mailboxId, progress);
                }

                @Override
                public void updateMailboxListCallback(MessagingException result, long accountId, int progress) {
                    if (result == null && progress == 100 && accountId == mAccountId) {
                        // the drawer gets the new folders
                        initDrawer();
                        showInboxIfFound();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_activity);
        mNavigationController = new NavigationActionBarController(this, this);

        mAccountId = savedInstanceState != null ? savedInstanceState.getLong(BUNDLE_KEY_ACCOUNT_ID)
                : getIntent().getLongExtra(Welcome.EXTRA_ACCOUNT_ID, -1);
        if (mAccountId == -1) {
            mAccountId = Account.getDefaultAccountId(this);
        }
        initDrawer();
        // The recommendation rows, the recommendations list and the web view load through the
        // Sphere client, whose requests wait until it has its user.
        SphereManager.getInstance(getApplicationContext()).initIfNeeded();
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateNavigationState();
                // Back at the list after a conversation: the rate-me dialog or else the donation
                // reminder, by the number of its atomic messages.
                Fragment current = getFragmentManager().findFragmentById(R.id.fragment_container);
                if (current instanceof ValvozaMessageViewFragment) {
                    mShownConversationView = (ValvozaMessageViewFragment) current;
                } else if (current instanceof MessageListFragment && mShownConversationView != null) {
                    int amsCount = mShownConversationView.getAmsCount();
                    mShownConversationView = null;
                    if (RateMeDialogManager.shouldDisplayDialog(EmailActivity.this, mTaskTracker, amsCount)) {
                        RateMeDialogManager.displayDialog(EmailActivity.this, getFragmentManager());
                    } else if (DonationDialog.shouldSuggestDonation(EmailActivity.this, amsCount)) {
                        ContainerFragmentActivity.startContainerFragmentActivity(EmailActivity.this,
                                ContainerFragmentActivity.DONATION_REMINDER_POPUP);
                    }
                }
            }
        });

        if (savedInstanceState == null) {
            showInboxIfFound();
            openWebViewIfAsked(getIntent());
            PushDialogManager.displayPushDialogFromNotificationIntentIfExist(getIntent(), this);
        } else {
            mNavigationController.onRestoreInstanceState(savedInstanceState);
        }
        Controller.getInstance(this).addResultCallback(mControllerResult);
        if (getFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            // Opened right after its setup, the account has no folders yet: its inbox shows when
            // the folder list arrives.
            Controller.getInstance(this).updateMailboxList(mAccountId);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mNavigationController.onPostCreate();
        updateNavigationState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openWebViewIfAsked(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        new CheckSyncEnabledTask(this, mTaskTracker, mAccountId).executeParallel();
        long outboxId = Mailbox.findMailboxOfType(this, mAccountId, Mailbox.TYPE_OUTBOX);
        if (outboxId != Mailbox.NO_MAILBOX) {
            new CheckOutboxNeedRefreshTask(this, mTaskTracker, mAccountId, outboxId).executeParallel();
        }
        DailyReportTaskManager.getInstance().sendDailyReportIfNeeded(this);
        PushDialogManager.displayPushPopupIfNeeded(this, getFragmentManager());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(BUNDLE_KEY_ACCOUNT_ID, mAccountId);
        mNavigationController.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        Controller.getInstance(this).removeResultCallback(mControllerResult);
        mTaskTracker.cancellAllInterrupt();
        mNavigationController.onActivityDestroy();
        super.onDestroy();
    }

    /**
     * The drawer lists the account's mailboxes, its unread, VIP and starred views, and the
     * combined inbox of all accounts.
     */
    private void initDrawer() {
        final ArrayList<MessageListContext> contexts = new ArrayList<MessageListContext>();
        final ArrayList<String> names = new ArrayList<String>();
        FolderProperties folders = FolderProperties.getInstance(this);
        long inboxId = Mailbox.findMailboxOfType(this, mAccountId, Mailbox.TYPE_INBOX);
        Cursor c = getContentResolver().query(Mailbox.CONTENT_URI, Mailbox.CONTENT_PROJECTION, "accountKey=?",
                new String[] { String.valueOf(mAccountId) }, "type ASC, displayName ASC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Mailbox mailbox = EmailContent.getContent(c, Mailbox.class);
                    contexts.add(MessageListContext.forMailbox(mAccountId, mailbox.mId, Mailbox.Filter.NONE));
                    names.add(mailbox.mDisplayName);
                }
            } finally {
                c.close();
            }
        }
        contexts.add(MessageListContext.forMailbox(mAccountId, inboxId, Mailbox.Filter.UNREAD));
        names.add(folders.getCombinedMailboxName(inboxId, Mailbox.Filter.UNREAD));
        contexts.add(MessageListContext.forMailbox(mAccountId, inboxId, Mailbox.Filter.VIP));
        names.add(folders.getCombinedMailboxName(inboxId, Mailbox.Filter.VIP));
        contexts.add(MessageListContext.forMailbox(mAccountId, -4L, Mailbox.Filter.NONE));
        names.add(folders.getCombinedMailboxName(-4L, Mailbox.Filter.NONE));
        contexts.add(MessageListContext.forMailbox(Account.ACCOUNT_ID_COMBINED_VIEW, -2L, Mailbox.Filter.NONE));
        names.add(folders.getCombinedMailboxName(-2L, Mailbox.Filter.NONE));

        ListView drawerList = UiUtilities.getView(this, R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeDrawer();
                showList(contexts.get(position), false);
            }
        });
    }

    /**
     * Shows the account's inbox, unless the screen shows something or the account has no inbox
     * yet.
     */
    private void showInboxIfFound() {
        long inboxId = Mailbox.findMailboxOfType(this, mAccountId, Mailbox.TYPE_INBOX);
        if (inboxId == Mailbox.NO_MAILBOX || getFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            return;
        }
        showList(MessageListContext.forMailbox(mAccountId, inboxId, Mailbox.Filter.NONE), false);
    }

    /**
     * Shows the list; on the back stack (a group, a search) or in place of the current list.
     */
    private void showList(MessageListContext listContext, boolean addToBackStack) {
        LogMF.info(LOG, "showList() - {0}", listContext);
        FragmentManager fm = getFragmentManager();
        if (!addToBackStack) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (!addToBackStack && RemoteBlockingHelper.isViewBlockedForMessageListContext(listContext, this)) {
            fm.beginTransaction().replace(R.id.fragment_container,
                    ExchangeAccountIsBlockedFragment.newInstance(listContext.getAccountId()), TAG_LIST).commit();
            fm.executePendingTransactions();
            updateNavigationState();
            return;
        }
        MessageListFragment fragment = listContext.getMessageGroupMode().getGroupConversationIdFilter()
                != Conversation.INVALID_CONVERSATION_ID ? ConversationGroupViewFragment.newInstance(listContext)
                : MessageListFragment.newInstance(listContext);
        android.app.FragmentTransaction ft = fm.beginTransaction().replace(R.id.fragment_container, fragment, TAG_LIST);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
        fm.executePendingTransactions();
        updateNavigationState();
    }

    private void showOnBackStack(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null)
                .commit();
        getFragmentManager().executePendingTransactions();
    }

    private void openWebViewIfAsked(Intent intent) {
        String url = intent.getStringExtra(UiUtilities.EXTRA_WEB_VIEW_URL);
        if (url != null) {
            showOnBackStack(HelpWebViewFragment.newInstance(url));
        }
    }

    /**
     * Puts the drawer and action bar in the state of the fragment on screen.
     */
    private void updateNavigationState() {
        Fragment current = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof ConversationGroupViewFragment) {
            MessageListContext listContext = ((MessageListFragment) current).getListContext();
            mNavigationController.setConversationGroupListViewState(listContext.getAccountId(), listContext.getMailboxId());
        } else if (current instanceof MessageListFragment) {
            MessageListContext listContext = ((MessageListFragment) current).getListContext();
            if (listContext.isSearch()) {
                mNavigationController.setSearchViewState(listContext.getMailboxId(), listContext.getSearchText(), true,
                        listContext.getSearchType());
            } else {
                mNavigationController.setMessageListViewState(listContext.getAccountId(), listContext.getMailboxId(),
                        listContext.getFilter());
            }
        } else if (current instanceof RecommendationsListFragment) {
            mNavigationController.setRecommendationsViewState();
        } else if (current instanceof CustomWebViewFragment) {
            mNavigationController.setSphereWebViewState(((CustomWebViewFragment) current).getUrl());
        } else if (current instanceof MessageViewFragmentBase) {
            mNavigationController.setMessageViewState(((MessageViewFragmentBase) current).getMessageId());
        }
        invalidateOptionsMenu();
    }

    private MessageListContext getCurrentListContext() {
        Fragment current = getFragmentManager().findFragmentById(R.id.fragment_container);
        return current instanceof MessageListFragment ? ((MessageListFragment) current).getListContext() : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.email_activity_options, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchItem.collapseActionView();
                onSearchSubmit(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean hide = mNavigationController.shouldHideMenuItems();
        MessageListContext listContext = getCurrentListContext();
        menu.findItem(R.id.search).setVisible(!hide && listContext != null && !listContext.isSearch());
        menu.findItem(R.id.refresh).setVisible(!hide && listContext != null && listContext.getMailboxId() >= 0);
        Preferences prefs = Preferences.getPreferences(this);
        menu.findItem(R.id.recommendations).setVisible(!hide && listContext != null && !listContext.isSearch()
                && prefs.isSphereAdsEnabled() && prefs.getCommercePosition() == CommercePosition.Actionbar);
        boolean recommendationShown = getFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof SphereWebViewFragment;
        for (int id : new int[] { R.id.web_view_like, R.id.web_view_dislike, R.id.web_view_share, R.id.web_view_discover }) {
            menu.findItem(id).setVisible(recommendationShown);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mNavigationController.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.settings:
                AccountSettings.actionSettings(this, mAccountId);
                return true;
            case R.id.about:
                MailwiseAboutDialog.newInstance().show(getFragmentManager(), "MailwiseAboutDialog");
                return true;
            case R.id.refresh:
                MessageListContext listContext = getCurrentListContext();
                RefreshManager.getInstance(this).refreshMessageListUiDriven(listContext.getAccountId(),
                        listContext.getMailboxId(), true);
                return true;
            case R.id.compose:
                ComposeActivity.actionCompose(this, mAccountId);
                return true;
            case R.id.recommendations:
                logEvent(ReportConstants.SPHERE_CATEGORY, ReportConstants.SPHERE_CONV_LIST_TOP_BAR_ICON_CLICKED_ACTION, "");
                onRecommendationsDiscover();
                return true;
            case R.id.help:
                logEvent(ReportConstants.HELP_MENU_EVENT, ReportConstants.HELP_MENU_CLICKED);
                new LaunchUserVoiceBaseTask(this, mTaskTracker).executeParallel();
                return true;
            case R.id.share_us:
                // its submenu opens with the choices
                logEvent(ReportConstants.SHARE_US_EVENT, ReportConstants.SHARE_US_MENU_CLICKED);
                return true;
            case R.id.share_us_facebook:
                shareUs(SocialNetworks.Facebook, ReportConstants.SHARE_US_FACEBOOK_VALUE);
                return true;
            case R.id.share_us_twitter:
                shareUs(SocialNetworks.Twitter, ReportConstants.SHARE_US_TWITTER_VALUE);
                return true;
            case R.id.share_us_google_plus:
                shareUs(SocialNetworks.Google_Plus, ReportConstants.SHARE_US_GOOGLE_VALUE);
                return true;
            case R.id.share_us_other:
                shareUs(SocialNetworks.Other, ReportConstants.SHARE_US_OTHER_VALUE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shares the app through the network; the report gets the choice, or its failure. */
    private void shareUs(SocialNetworks network, final String reportValue) {
        ShareUtility.shareVia(this, network, new ShareUtility.ShareCallback() {
            @Override
            public void onShareCompleted(SocialNetworks socialNetwork) {
                logEvent(ReportConstants.SHARE_US_EVENT, ReportConstants.SHARE_US_OPTION, reportValue);
            }

            @Override
            public void onShareFailed(SocialNetworks socialNetwork) {
                logEvent(ReportConstants.SHARE_US_EVENT, ReportConstants.SHARE_US_FAIL_PAR, reportValue);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Fragment current = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof CustomWebViewFragment && ((CustomWebViewFragment) current).goBack()) {
            return;
        }
        if (mNavigationController.onBackPressed(true)) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Searches the messages of the current list's account offline.
     */
    private void onSearchSubmit(String query) {
        MessageListContext listContext = getCurrentListContext();
        long accountId = listContext == null ? mAccountId : listContext.getAccountId();
        long mailboxId = listContext == null ? Mailbox.NO_MAILBOX : listContext.getMailboxId();
        showList(MessageListContext.forSearch(accountId, mailboxId, query, Conversation.SearchType.ALL), true);
    }

    /**
     * Shows an error of the sync as the popup the HandleSyncStatusResultAsyncTask decides on.
     */
    private void onSyncStatus(MessagingException result, long accountId, long mailboxId, int progress) {
        MessageListContext listContext = getCurrentListContext();
        Mailbox shownMailbox = listContext == null || listContext.getMailboxId() < 0 ? null
                : Mailbox.restoreMailboxWithId(this, listContext.getMailboxId());
        boolean isMailboxFound = listContext != null;
        new HandleSyncStatusResultAsyncTask(this, mTaskTracker, result, accountId, mailboxId, shownMailbox,
                isMailboxFound, mLastAccountIdError, mLastMailboxIdError, progress, false) {
            @Override
            protected void onSuccess(HandleConnectionErrorResultWrapper wrapper) {
                super.onSuccess(wrapper);
                if (wrapper == null) {
                    return;
                }
                if (wrapper.mAction == HandleConnectionErrorResultWrapper.PopupAction.Show) {
                    mLastAccountIdError = mAccountId;
                    mLastMailboxIdError = mMailboxIdWithConnectionError;
                    Toast.makeText(EmailActivity.this, wrapper.mMessage, Toast.LENGTH_LONG).show();
                } else if (wrapper.mAction == HandleConnectionErrorResultWrapper.PopupAction.Hide) {
                    mLastAccountIdError = -1;
                    mLastMailboxIdError = -1;
                }
            }
        }.executeParallel();
    }

    @Override
    public void onMailboxTitleLoaded(String mailboxName, String accountName) {
    }

    @Override
    public void onConversationOpen(long accountId, final long mailboxId, final long conversationId, final long messageId) {
        LogMF.info(LOG, "onConversationOpen() - conversation {0}, message {1}", conversationId, messageId);
        // The conversation view, or the original message where that is the e-mail's better view.
        new CheckEnhanceViewReadyToDisplayAsyncTask(mTaskTracker, accountId, EmailKeyGenerator.createUserKey(
                EmailContent.Message.restoreMessageWithId(this, messageId)),
                new CheckEnhanceViewReadyToDisplayAsyncTask.ICheckEnhanceViewReadyToDisplayCallback() {
                    @Override
                    public void onComplete(boolean isReady) {
                        showOnBackStack(isReady ? ValvozaMessageViewFragment.newInstance(messageId, conversationId,
                                ChangeViewReason.NO_REASON, mailboxId) : SimpleEmailViewFragment.newInstance(messageId));
                    }
                }).executeParallel();
    }

    /**
     * The message views (new or restored) get the host's callback; the conversation view also the
     * pool of its atomic message rows.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ValvozaMessageViewFragment) {
            ((ValvozaMessageViewFragment) fragment).setCallback(mMessageViewCallback);
            ((ValvozaMessageViewFragment) fragment).setAtomicMessageViewFactory(mAtomicMessageViewFactory);
        } else if (fragment instanceof MessageViewFragment) {
            ((MessageViewFragment) fragment).setCallback(mMessageViewCallback);
        }
    }

    private long getShownMessageId() {
        return ((MessageViewFragmentBase) getFragmentManager().findFragmentById(R.id.fragment_container)).getMessageId();
    }

    private void updateMessageFlag(final long messageId, final String column, final boolean value) {
        final android.content.Context context = getApplicationContext();
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put(column, value);
                context.getContentResolver().update(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                        messageId), cv, null, null);
                EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, messageId);
                if (message != null) {
                    MessagingController.getInstance(context, Controller.getInstance(context))
                            .processPendingActions(message.mAccountKey);
                }
            }
        });
    }

    /** What the conversation view and the original-message view ask of their host. */
    private final MessageViewFragment.Callback mMessageViewCallback = new MessageViewFragment.Callback() {
        @Override
        public void onChangeView(long conversationId, long messageId, byte reason) {
            LogMF.info(LOG, "onChangeView() - message {0} shown as original: {1}", messageId,
                    ChangeViewReason.toString(reason));
            // The original message takes the conversation view's place.
            if (getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ValvozaMessageViewFragment) {
                // not left for the list: the original is shown next
                mShownConversationView = null;
                getFragmentManager().popBackStackImmediate();
            }
            showOnBackStack(SimpleEmailViewFragment.newInstance(messageId));
        }

        @Override
        public void onLoadMessageError(String errorMessage) {
            Utility.showToast(EmailActivity.this, errorMessage);
        }

        @Override
        public void onOpenOriginalMessage(long messageId) {
            showOnBackStack(SimpleEmailViewFragment.newInstance(messageId));
        }

        @Override
        public void onContactSettings(String emailAddress, String displayName) {
            ProFeaturesHelper.startVipContactPopup(EmailActivity.this, getFragmentManager(), displayName, emailAddress,
                    new VipContactPopup.Callback() {
                        @Override
                        public void onVipContactChanged() {
                            Fragment current = getFragmentManager().findFragmentById(R.id.fragment_container);
                            if (current instanceof MessageViewFragmentBase) {
                                ((MessageViewFragmentBase) current).rerender();
                            }
                        }
                    });
        }

        @Override
        public void onDelete(long messageId) {
            Controller.getInstance(EmailActivity.this).deleteMessage(messageId);
        }

        @Override
        public void onMarkRead(long messageId, boolean isRead) {
            updateMessageFlag(messageId, "flagRead", isRead);
        }

        @Override
        public void onFavorite(boolean isFavorite, long messageId) {
            updateMessageFlag(messageId, "flagFavorite", isFavorite);
        }

        @Override
        public void onReply(long messageId) {
            ComposeActivity.actionReply(EmailActivity.this, messageId, false);
        }

        @Override
        public void onReplyAll(long messageId) {
            ComposeActivity.actionReply(EmailActivity.this, messageId, true);
        }

        @Override
        public void onForward(long messageId) {
            ComposeActivity.actionForward(EmailActivity.this, messageId);
        }

        @Override
        public void onReply() {
            onReply(getShownMessageId());
        }

        @Override
        public void onReplyAll() {
            onReplyAll(getShownMessageId());
        }

        @Override
        public void onForward() {
            onForward(getShownMessageId());
        }

        @Override
        public void onCalendarLinkClicked(long epochEventStartTime) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("content://com.android.calendar/time/" + epochEventStartTime)));
        }

        // Answering the invite, marking the conversation unread or taking it away ends its view.
        @Override
        public void onRespondedToInvite(int response) {
            getFragmentManager().popBackStack();
        }

        @Override
        public void onMessageSetUnread() {
            getFragmentManager().popBackStack();
        }

        @Override
        public void onBeforeMessageGone() {
            getFragmentManager().popBackStack();
        }
    };

    @Override
    public void onGroupOpen(MessageListContext groupListContext) {
        showList(groupListContext, true);
    }

    @Override
    public void onGroupConversationListEmpty() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onRecommendationOpen(Recommendation recommendation) {
        showOnBackStack(SphereWebViewFragment.newInstance(recommendation));
    }

    @Override
    public void onRecommendationsDiscover() {
        showOnBackStack(RecommendationsListFragment.newInstance());
    }

    @Override
    public void onInstallFragment(Fragment fragment) {
        if (fragment instanceof RecommendationsListFragment) {
            ((RecommendationsListFragment) fragment).setCallback(new RecommendationsListFragment.Callback() {
                @Override
                public void openOutbrainItem(Recommendation item) {
                    onRecommendationOpen(item);
                }

                @Override
                public SphereManager getOutbrainManager() {
                    return SphereManager.getInstance(EmailActivity.this);
                }
            });
        }
        if (fragment instanceof SphereWebViewFragment) {
            ((SphereWebViewFragment) fragment).setCallback(new SphereWebViewFragment.Callback() {
                @Override
                public void onOutbrainDiscoverClickedInWebView() {
                    onRecommendationsDiscover();
                }

                @Override
                public void onOutbrainItemClickInWebView(Recommendation clickedRecommendation) {
                    onRecommendationOpen(clickedRecommendation);
                }
            });
        }
        updateNavigationState();
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
        if (fragment instanceof SphereWebViewFragment) {
            ((SphereWebViewFragment) fragment).setCallback(null);
        }
    }

    @Override
    public long getAccountId() {
        return mAccountId;
    }

    @Override
    public boolean isTTSEnabled() {
        return Preferences.isTTSEnabled();
    }

    @Override
    public void closeDrawer() {
        mNavigationController.closeDrawer();
    }

    @Override
    public void registerDrawerListener(INavigationDrawerListener listener) {
        mNavigationController.registerDrawerListener(listener);
    }

    @Override
    public void unregisterDrawerListener(INavigationDrawerListener listener) {
        mNavigationController.unregisterDrawerListener(listener);
    }

    @Override
    public String getBaseReportId() {
        return "email_activity_SCR";
    }
}
