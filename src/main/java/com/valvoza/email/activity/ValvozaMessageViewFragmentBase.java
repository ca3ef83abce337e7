package com.valvoza.email.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.email.Email;
import com.valvoza.email.R;
import com.valvoza.email.activity.tasks.CheckConversationAttachmentsEmaiAsyncTask;
import com.valvoza.email.activity.tasks.LoadConversationAttachmentsEmailAsyncTask;
import com.valvoza.email.engine.activity.ConversationActionCallback;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.ChangeViewReason;
import com.valvoza.email.engine.model.util.RenderEngineConversationUtil;
import com.valvoza.email.engine.service.EngineDbLoadService;
import com.valvoza.emailcommon.Logging;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.HighPriorityEmail;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.pool.PooledFactory;
import com.valvoza.engine.data.EmailKeyGenerator;
import com.valvoza.engine.db.DBManager;
import com.valvoza.ui.activity.callbacks.IMessagesPopupBuilderCallback;
import com.valvoza.ui.activity.model.RenderedTextForConversation;
import com.valvoza.ui.text.html.URLImageDownloadManager;
import com.valvoza.ui.text.html.UrlImageInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

import pl.polidea.view.ListWithZoomViewItems;

/**
 * Base fragment for the Valvoza conversation view.
 */
public abstract class ValvozaMessageViewFragmentBase extends MessageViewFragmentBase implements ConversationActionCallback {

    private static Logger LOG = Logger.getLogger(ValvozaMessageViewFragmentBase.class);

    /**
     * The wait is at most MAX_SLEEP_CYCLES blocks of SLEEP_INTERVAL ms, so 10000 × 100 ms =
     * 1,000,000 ms, about 16.7 minutes, if the condition never opens.
     */
    private static final int SLEEP_INTERVAL = 100;
    private static final int MAX_SLEEP_CYCLES = 10000;


    /** Adapter of the atomic messages list **/
    protected SynMessagesListAdapter mMessagesListAdapter;

    private ListWithZoomViewItems mMessagesListView;

    private View m_conversationView;

    // data for the IEmailEx data model of email object.
    private IEmailEx mEmailData = null;

    private IConversationEx mConversationData = null;

    private IAtomicMessageEx[] mAtomicMessages = null;
    protected boolean m_needToDisplayAsOriginal = false;

    /** whether the message can be moved **/
    protected boolean mSupportsMove;

    /** container for the popup message layout **/
    private View mPopupLayout;

    /** count of messages in conversation **/
    private TextView mAmCountTextView;
    private ImageView mAmCountImageHolder;
    
    private boolean mIsFirstConversationViewReported;

    // list that held all the messages attachments
    private List<MessageAttachmentsInfo> mMessagesAttachmentsList;
    private HashSet<UrlImageInfo> mUrlImagesAttachmensList;

    // lets use separate conditioned variable, that will be open only when engine db loded.
    private final ConditionVariable m_waitEngineLoadCondition = new ConditionVariable();

    /** Tracker of the async tasks started by the messages list adapter **/
    protected final EmailAsyncTask.Tracker m_amsTaskTracker = new EmailAsyncTask.Tracker();
    
    /** cash the account email address for rendeing the message details **/
    private String mAccountEmailAddress = null;

    private URLImageDownloadManager.UrlImageLoadedCallback mUrlImageLoadedCallback = new URLImageDownloadManager.UrlImageLoadedCallback() {
        @Override
        public void onUrlImageLoaded(UrlImageInfo attachmentInfo) {
            try {
                LogMF.debug(LOG, "URL attachment is loaded for: am = [{0}], url = [{1}]", attachmentInfo.mAmId, attachmentInfo.mUrl);
                final int amId = attachmentInfo.mAmId;
                // The atomic message may no longer be in the adapter. In that case there is
                // nothing to redraw.
                AtomicMessageViewModel amvm = mMessagesListAdapter.getAtomicMessageById(amId);
                if (amvm == null) {
                    LogMF.debug(LOG, "The AM is not displayed already. No need to invalidate", null);
                    return;
                }
                // The model is marked first so the redraw triggered by onChange renders again with
                // the loaded image.
                amvm.setRerenderIsNeeded();
                // Lets notify the list that the data was changed, so rendering and drawing will happen again
                mMessagesListAdapter.m_dataModelChangeCallback.onChange();
            } catch (Exception e) {
                // All failures are only logged, so an image callback can never break the caller's
                // thread.
                LogMF.warn(LOG, e, "onUrlImageLoaded callback failed", null);
            }
        }
    };

    private CheckConversationAttachmentsEmaiAsyncTask.ILoadConversationAttachmentsCallback mLoadAttachmentsCallback = new CheckConversationAttachmentsEmaiAsyncTask.ILoadConversationAttachmentsCallback() {
        @Override
        public void onComplete(List<MessageAttachmentsInfo> messageAttachmentsList) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("mLoadAttachmentsCallback.onComplete() was called..");
            }

            HashSet<UrlImageInfo> urlImagesToDownload = getCoversationUrlImages();
            LogMF.debug(LOG, "Found [{0}] embedded attachments and [{1}] url attachments", Integer.valueOf(messageAttachmentsList.size()),
                    Integer.valueOf(urlImagesToDownload.size()));

            // With nothing to load there is no popup, and the stored lists keep any earlier
            // values.
            if (messageAttachmentsList.size() == 0 && urlImagesToDownload.size() == 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("mLoadAttachmentsCallback.onComplete(): No attachments to load. Return.");
                }
                return;
            }
            // These lists are kept for onAccept, which starts the load only after the user accepts
            // the popup shown next.
            mMessagesAttachmentsList = messageAttachmentsList;
            mUrlImagesAttachmensList = urlImagesToDownload;
            // Lets popup the message to the user about loading attachments
            popupAttachmentLoadingMessageToUser();

        }
    };

    private IMessagesPopupBuilderCallback mPopupBuilderCallback = new IMessagesPopupBuilderCallback() {
        @Override
        public void onClose() {
            if (LOG.isDebugEnabled()) {
                LOG.debug("popupBuildercallback.onClose()");
            }
        }

        @Override
        public void onAccept() {
            if (LOG.isDebugEnabled()) {
                LOG.debug("popupBuildercallback.onAccept()");
            }
            loadAttachmentsForConversationAtOnce();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Logging.DEBUG_LIFECYCLE && Email.DEBUG) {
            Log.d("Email", this + " onCreate");
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("onCreate()");
        }

        // Closed here so a loader thread blocks in waitEngineLoaded. It is opened again in
        // onDestroy or as soon as the DB is seen loaded.
        m_waitEngineLoadCondition.close();
        super.onCreate(savedInstanceState);
        
        mIsFirstConversationViewReported = Preferences.getPreferences(getActivity()).isFirstConversationViewReported();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Logging.DEBUG_LIFECYCLE && Email.DEBUG) {
            Log.d("Email", this + " onCreateView");
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("onCreateView()");
        }
        m_conversationView = inflater.inflate(R.layout.conversation_view_fragment, container, false);

        mMessagesListView = (ListWithZoomViewItems) UiUtilities.getView(m_conversationView, R.id.valvoza_atomic_messages_list);

        // Inflate the header view and add it to the valvoza atomic messages list view.
        mMessageSubjectView = inflater.inflate(R.layout.conversation_view_header, null);
        mAmCountTextView = (TextView) mMessageSubjectView.findViewById(R.id.conversation_count_holder);
        mAmCountImageHolder = (ImageView) mMessageSubjectView.findViewById(R.id.conversation_count_holder_image);
        // The header is added here, before the adapter is attached in showConversationView. Older
        // ListView versions reject addHeaderView after setAdapter.
        mMessagesListView.addHeaderView(mMessageSubjectView, null, false);
        // Initialize the header sub-views
        initializeSubjectView(mMessagesListView);

        // The progress bar is different for the conversation view.
        mLoadingProgress = UiUtilities.getView(m_conversationView, R.id.valvoza_loading_progress);
        scheduleProgressBar();

        mMessagesListAdapter = new SynMessagesListAdapter(mContext, inflater);
        // The factory may be set either before or after the view is created. This call covers the
        // "before" case, and setAtomicMessageViewFactory covers the "after" case.
        if (mAtomicMessageViewFactory!=null) {
            mMessagesListAdapter.setAtomicMessageViewFactory(mAtomicMessageViewFactory);
        }
        mMessagesListAdapter.setTaskTracker(m_amsTaskTracker);
        mMessagesListAdapter.setCallback(getCallback());
        mMessagesListAdapter.setFragment(this);
        mMessagesListAdapter.setConversationActionCallback(this);

        mMessagesListAdapter.setConversationActionCallback(this);
        mPopupLayout = UiUtilities.getView(m_conversationView, R.id.message_popup_layout);
        // The adapter starts with the list's current zoom. The listener then keeps it in step on
        // every zoom change.
        float zoom = mMessagesListView.getZoom();
        mMessagesListAdapter.setZoom(zoom);
        mMessagesListView.setListner(new ListWithZoomViewItems.ZoomViewListener() {
            @Override
            public void onZoomTo(float zoom, float zoomx, float zoomy) {
                mMessagesListAdapter.setZoom(zoom);
            }
        });

        return m_conversationView;
    }

    @Override
    public void rerender() {
        mMessagesListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Open the message with the current message id.
     */
    @Override
    protected EmailContent.Message openMessageSync(Activity activity) {
        try {
            // Any failure becomes null rather than an exception.
            return EmailContent.Message.restoreMessageWithId(activity, getMessageId());
        } catch (Exception e) {
            LOG.error("openMessageSync() fail !!", e);
            return null;
        }
    }

    @Override
    public void onResume() {
        if (Logging.DEBUG_LIFECYCLE && Email.DEBUG) {
            Log.d("Email", this + " onResume");
        }

        super.onResume();
    }

    /*
     * No need to update attachment tab.. We don't show attachments in a separate
     * tab in Valvoza design.
     * (non-Javadoc)
     * @see com.valvoza.email.activity.MessageViewFragmentBase#updateAttachmentTab()
     */
    @Override
    protected void updateAttachmentTab() {
        // No-op
    }

    @Override
    public void onStart() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("onStart() ");
        }
        super.onStart();
        if (LOG.isTraceEnabled()) {
            LOG.trace("onStart() - create Service Connection");
        }
    }

    /**
     * Called when we stop being the active fragment.
     */
    @Override
    public void onStop() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("onStop()");
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("onStop() - stop list adapter");
        }
        // mMessagesListAdapter is created in onCreateView, so stop and destroy assume the view was
        // created.
        mMessagesListAdapter.stop();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("onDestroy()");
        }
        super.onDestroy();

        // Opening the condition releases a background loader that is still waiting for the engine
        // DB after the fragment is gone.
        m_waitEngineLoadCondition.open();
        if (LOG.isTraceEnabled()) {
            LOG.trace("onDestroy() - start lockServiceBound");
        }
        
        // The adapter may be null when no view was ever created.
        if (mMessagesListAdapter != null) {
            mMessagesListAdapter.cleanEmailData();
        }

        if (mAtomicMessageViewFactory != null) {
            mAtomicMessageViewFactory.markAllAsReleased();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMessagesListAdapter.destroy();
    }

    @Override
    protected void showContent(boolean showContent, boolean showProgressWhenHidden) {
        // 1. If showContent is false, it will always show the progressbar.
        // 2. If showProgressWhenHidden is false, it will never show the progressbar.
        final boolean showProgress = !showContent && showProgressWhenHidden;

        if (!showProgress) {
            // restart the schedule for next time show the progress
            boolean isProgressDisplayed = mDisplayLoadingProgress.compareAndSet(true, false);
            mLoadingStartConditionVariable.open();
            if (LOG.isDebugEnabled()) {
                LOG.debug("showContent() - isProgressDisplayed=" + isProgressDisplayed);
            }
        }
        makeVisible(mLoadingProgress, showProgress);
    }

    /*
     * We can ignore user's clicking on sender in conversation scenario.
     */
    protected void onClickSender() {
    }

    /*
     * We need to implement this method, but in conversation back stack we can't display "save contact status", so in conversation
     * track we don't check the contact status.
     * (non-Javadoc)
     * @see com.valvoza.email.activity.MessageViewFragmentBase#queryContactStatus()
     */
    @Override
    protected void queryContactStatus() {
    }

    /**
     * Clicks are not handled by this fragment.
     */
    @Override
    public void onClick(final View view) {
    }

    @Override
    protected EmailContent.Message reloadMessageSync(Activity activity) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("reloadMessageSync() -reload a new copy of the Message in case something has changed ");
        }
        // Reload a new copy of the Message in case something has changed
        return openMessageSync(activity);
    }

    /**
     * Called by the attachments check callback to popup a banner to the user for embedded attachments load.
     */
    private void popupAttachmentLoadingMessageToUser() {

        if (LOG.isDebugEnabled()) {
            LOG.debug("popupAttachmentLoaingMessageToUser() - popup banner for loading attachmnets and handle load logic.");
        }

        MessagesPopupBuilder messagePopupBuilder = new MessagesPopupBuilder(mPopupLayout);
        messagePopupBuilder.showMessagesPopup(R.drawable.message_popup_download_attachment,
                getResources().getString(R.string.poopup_download_message), mPopupBuilderCallback);
    }

    /**
     * Called in case user chooses to load all attachments of the conversation at once.
     */
    private void loadAttachmentsForConversationAtOnce() {
        LoadConversationAttachmentsEmailAsyncTask loadAttachmentsTask = new LoadConversationAttachmentsEmailAsyncTask(mTaskTracker,
                mContext, mAccountId, mMessagesAttachmentsList, mUrlImagesAttachmensList);
        loadAttachmentsTask.executeParallel(new Void[0]);
    }

    /**
     * This method shows the rendered conversation view and attached to the ListView in the ME.
     */
    private void showConversationView(RenderedTextForConversation m_renderdata) {
        // mEmailData is null after a failed load, and then nothing is attached to the list.
        if ((mMessagesListAdapter != null) && (mEmailData != null)) {
            // This loads the conversation - pre-rendered data is passed here from the Task
            mMessagesListAdapter.setConversationData(mConversationData, m_renderdata);

            // attach list to list view
            mMessagesListView.setAdapter(mMessagesListAdapter);

            // Check the conversation for attachments to load
            CheckConversationAttachmentsEmaiAsyncTask checkAttachmentsTask = new CheckConversationAttachmentsEmaiAsyncTask(
                    mTaskTracker, mLoadAttachmentsCallback, mContext, false);
            // The parameter order is conversation id, then account id.
            checkAttachmentsTask.executeParallel(new Long[]{mConversationId, mAccountId});
        }
    }

    /**
     * return hash set of all HTML images on the give conversation
     * 
     * @return
     */
    private HashSet<UrlImageInfo> getCoversationUrlImages() {
        HashSet<UrlImageInfo> urlImagesToDownload = new HashSet<UrlImageInfo>();
        // mAtomicMessages must have been loaded by prepareValvozaMessage before this runs.
        for (IAtomicMessageEx am:mAtomicMessages) {
            Set<String> imagesUri= null;
            try {
                imagesUri = am.getImageToSourceMapping().getPossibleSrcStrings();
            } catch (Exception e) {
                LOG.error("getImageToSourceMapping failed. Can't get image mapping", e);
                continue;
            }
            if (imagesUri == null) {
                continue;
            }
            for (String uri : imagesUri) {
                // Check that its URL
                if (uri == null || (!uri.contains("http://") && !uri.contains("https://"))) {
                    continue;
                }
                // URLs the download manager has already fetched, or is still fetching, are
                // skipped.
                boolean isDownloaded = URLImageDownloadManager.getInstance(mContext).isDownloadedOrPending(uri);
                if (!isDownloaded && !urlImagesToDownload.contains(uri)) {
                    urlImagesToDownload.add(new UrlImageInfo(uri, am.getId(), mUrlImageLoadedCallback));
                }
            }

        }
        return urlImagesToDownload;
    }
    
    /**
     * This class loads the Valvoza Message to the displayed on the ConversationView.
     */
    private class LoadValvozaMessageTask extends EmailAsyncTask<Void, Void, LoadingConversationResult> {

        private boolean m_isFedByEngine = false;

        private long m_accountId;

        private long m_emailId;

        private String m_userKey;

        private byte m_changeReason;
        
        private int m_digestStatus;

        /**
         * This class is responsible to load the Valvoza message to the conversation view *
         */
        public LoadValvozaMessageTask(EmailContent.Message message, byte changeReason) {
            // Loading runs on the base tracker. Tasks started by the list adapter use
            // m_amsTaskTracker instead.
            super(mTaskTracker);
            m_accountId = message.mAccountKey;
            m_emailId = message.mId;
            // Every value the background step needs is copied here, before the task runs, so
            // doInBackground never reads the message object.
            m_userKey = EmailKeyGenerator.createUserKey(message);
            m_changeReason = changeReason;
            // Only feed type 1 counts as fed by the engine.
            m_isFedByEngine = message.mEngineFeedType == 1;
            m_digestStatus = message.mEngineDigestResultStatus;
        }

        /**
         * Called when the task has been finished to show the Conversation View to the user.
         * 
         * param result - LoadingConversationResult , the result of loading the message from the engine DB.
         **/
        @Override
        protected void onSuccess(LoadingConversationResult result) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("onSuccess() - isEmail Ready =" + result.m_isEmailReady);
                // The load time is measured from mLoadingStartTime. It is computed and logged only
                // when debug logging is on.
                final long totalTime = System.currentTimeMillis() - mLoadingStartTime;
                LOG.info("Message loading time: " + totalTime);
            }
            m_needToDisplayAsOriginal = false;
            // check for result of prepare email
            if (result.m_isEmailReady == false) {
                // m_isEmailReady is true only after prepareValvozaMessage reaches the "best view"
                // path (reason 4) or the conversation load step (reason 0 or 2). Every earlier
                // failure lands here.
                m_needToDisplayAsOriginal = true;
                if (LOG.isInfoEnabled()) {
                    LOG.info("needToDisplayAsOriginal - email is not ready for display as valvoza - show as original");
                }
            } else if (m_changeReason == ChangeViewReason.USER_NAVIGATION
                       && result.m_failureReason == ChangeViewReason.BEST_VIEW_ORIGINAL) {
                m_needToDisplayAsOriginal = true;
                if (LOG.isInfoEnabled()) {
                    LOG.info("needToDisplayAsOriginal - email is best disaplyed as original - show as original");
                }
            } else if (m_changeReason != ChangeViewReason.USER_SELECTION
                       && m_changeReason != ChangeViewReason.USER_NAVIGATION
                       && result.m_failureReason != ChangeViewReason.NO_REASON
                       && result.m_failureReason != ChangeViewReason.BEST_VIEW_ORIGINAL) {
                m_needToDisplayAsOriginal = true;
                if (LOG.isInfoEnabled()) {
                    LogMF.info( LOG, "needToDisplayAsOriginal - failure reason is:{0} - show as original",  ChangeViewReason.toString(result.m_failureReason));
                }
            }
            
            if (!m_needToDisplayAsOriginal) {
                try {
                    // Yes, we can show it as Valvoza

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("LoadValvozaMessageTask() conversation will be displayed now ");
                    }
                    
                    // The first-view flag is read once in onCreate, and the stored preference is
                    // then set so later fragments skip this event.
                    if (!mIsFirstConversationViewReported) {
                        logEvent("INST_13.1_first_conv_view_dispalyed_GEN");
                        Preferences.getPreferences(getActivity()).setFirstConversationViewReported();
                    }
                    logEvent("conv_view_SCR_PAR", LoadingConversationResult.getResults(result));
                    showConversationView(result.m_renderdata);

                    // Same reset as in showContent, done here because the content becomes visible
                    // without going through showContent.
                    boolean isProgressDisplayed = mDisplayLoadingProgress.compareAndSet(true, false);
                    mLoadingStartConditionVariable.open();

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("LoadValvozaMessageTask-onSuccess() - isProgressDisplayed=" + isProgressDisplayed);
                    }

                    makeVisible(mLoadingProgress, false);

                    int amsCount = getAmsCount();
                    // The count badge appears only when there is more than one list item. A single
                    // message leaves it hidden.
                    if (amsCount > 1) {
                        mAmCountTextView.setText(String.valueOf(amsCount));
                        mAmCountTextView.setVisibility(View.VISIBLE);
                        mAmCountImageHolder.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    LOG.error("error while try to show conversation!!", e);
                    logError("ERR_conv_view","error while try to show conversation!!" + e.getLocalizedMessage(), this.getClass().toString());
                    //In case we fail to show conversation, lets display as original
                    showEmailAsOriginal(result);
                }
            } else {
                // No, some kind of error was found - show the email as original
                logEvent("disp_original_decision_made_GEN", LoadingConversationResult.getResults(result));
                showEmailAsOriginal(result);
            }

        }

        @Override
        protected LoadingConversationResult doInBackground(Void... params) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("LoadValvozaMessageTask () doInBackground message =" + m_emailId);
            }
            // get data task
            return prepareValvozaMessage(m_accountId, m_emailId, m_userKey, m_isFedByEngine, m_digestStatus);

        }
    }

    public static class LoadingConversationResult {

        // render data
        public RenderedTextForConversation m_renderdata;

        public boolean m_isEngineLoaded = false; // whether the engine DB (DBManager) is loaded

        public boolean m_isFedByEngine = false; // This field is true only if the digestion of the email was originated by Engine.

        public byte m_failureReason = ChangeViewReason.NO_REASON; // This is the reason for failing of the conversation
                                         // view.

        public boolean m_isEmailReady = false; // this email is digested by the engine - the data of why are in the Email contents.

        public boolean m_hasMoreMessagesInConversation = false;

        /**
         * Defaults to 1 and is overwritten only when the conversation loads.
         */
        public int m_messagesInConversation = 1;

        public int m_messagesInThread = 1;

        public int m_totalPreRenderedAms = 0;

        /**
         * A null result gives a null map rather than an empty one.
         */
        public static Map<String, String> getResults(LoadingConversationResult results) {
            // Result info
            if (results == null) {
                return null;
            }
            Map<String, String> mapResults = new HashMap<String, String>();
            mapResults.put("Engine loaded", String.valueOf(results.m_isEngineLoaded));
            mapResults.put("Fed by Engine", String.valueOf(results.m_isFedByEngine));
            mapResults.put("Email is ready", String.valueOf(results.m_isEmailReady));
            mapResults.put("Failure reason", ChangeViewReason.toString(results.m_failureReason));
            mapResults.put("Ams in conversaion", String.valueOf(results.m_messagesInConversation));
            mapResults.put("Ams in Thread", String.valueOf(results.m_messagesInThread));
            mapResults.put("Total pre rendered Ams", String.valueOf(results.m_totalPreRenderedAms));

            return mapResults;
        }

    }

    /**
     * Prepares the email and conversation data for display; runs in the background of LoadValvozaMessageTask.
     * 
     * @param accountId
     * @param emailId
     * @return
     */
    private LoadingConversationResult prepareValvozaMessage(long accountId, long emailId, String userKey, boolean fedByEngine,
            int digestStatus) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("prepareValvozaMessage () ");
        }
        // result
        final LoadingConversationResult result = new LoadingConversationResult();
        try {
            // -1 means no digest status, and the check keeps it out of fromInt. Only a
            // non-negative status equal to OK counts.
            boolean isExternalStatusOk = (digestStatus > -1 && ExternalResultsStatus.fromInt(digestStatus) == ExternalResultsStatus.OK);
            // There are three cases. Fed with an OK status waits for the engine DB. Not fed asks
            // for high-priority digestion without waiting. Fed with a non-OK status does neither.
            if (fedByEngine && isExternalStatusOk) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("prepareValvozaMessage() - Message was fed by Engine, and its external status is OK. Waiting for EngineDbLoadService to load.");
                }
                waitEngineLoaded();
            } else if (!fedByEngine) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("prepareValvozaMessage() - Message was sent to high priority email digestion. We do NOT wait for EngineDBLoadService.");
                }
                // If we don't wait for the DB, lets digest with the service an email with HPE.
                digestHighPriorityEmail(accountId, emailId);
            }

            // Even when nothing waited, a DB that is not initialized ends the load with reason 5
            // and m_isEngineLoaded false.
            if (!isEngineDbLoaded()) {
                LOG.warn("prepareValvozaMessage() - Engine DB (DBMAnager) was not loaded!!!");
                result.m_isEngineLoaded = false;
                result.m_failureReason = ChangeViewReason.TIMEOUT_ELAPSED;
                return result;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("prepareValvozaMessage() - EngineDBLoadServive is already loaded");
                }
                result.m_isEngineLoaded = true;
            }

            // Cleared before the lookup so data from a previous email is never reused.
            // getParsingFailureResult reads this field to build its log text.
            mEmailData = null;
            result.m_isFedByEngine = fedByEngine;
            boolean isEmailExistInDB = DBManager.getInstance().isEmailExist(accountId, userKey);
            // When the email is missing from the DB, mEmailData stays null, so the result below
            // carries reason 5 after the digestion request.
            if (!isEmailExistInDB) {
                // Send email to engine for digestion with a high priority.
                digestHighPriorityEmail(accountId, emailId);
            } else {
                // We have email in DB, let's check its status.
                if (!(digestStatus > -1 && ExternalResultsStatus.fromInt(digestStatus) == ExternalResultsStatus.OK)) {
                    // In case that the email has parsing failure, lets not display the conversation view, but just as original.
                    return getParsingFailureResult(digestStatus, result);
                }

                mEmailData = DBManager.getInstance().getEmail(accountId, userKey);   
            }

            if (mEmailData == null) {
                result.m_failureReason = ChangeViewReason.TIMEOUT_ELAPSED;
                return result;
            } else if (mEmailData.hasFailedParsing()) {
                // Check according to the parsing failure reason
                return getParsingFailureResult(mEmailData.getParsingFailureReason().toInt(), result);
            }

            int messagesInThread = mEmailData.getMessageCount();
            result.m_messagesInThread = messagesInThread;
            boolean hasImageOrTabe = mEmailData.hasImageTag() || mEmailData.hasTableTag();

            // A single-message email that has an image or table tag is answered with reason 4. The
            // conversation and atomic messages are not loaded on this path.
            if (hasImageOrTabe && messagesInThread < 2) {
                // if email is single and has image (logo) in the signature use the original..
                return getBestViewAsOriginalResult(result);
            }
            // Email found in DB is legal
            result.m_isEmailReady = true;

            // Loads the conversation from DB in order to render it
            mConversationData = mEmailData.getConversation();

            if (mConversationData != null) {
                long getAmsTime = System.currentTimeMillis();
                mAtomicMessages = mConversationData.getMessages();
                long getAmsTotalTime = System.currentTimeMillis() - getAmsTime;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("get atomic mesage total time is:" + getAmsTotalTime);
                }

                RenderedTextForConversation renderedData = RenderEngineConversationUtil.renderHtmlForSmallAtomicMessages(
                        mContext, 100, 450, mAtomicMessages, 5);
                result.m_renderdata = renderedData;
                result.m_totalPreRenderedAms = renderedData.getTotalRenderedCount();
                // Count how many messages in the conversation
                int totalMessagesInConv = mConversationData.getMessageCount();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Conversation total Ams count =[%d]", totalMessagesInConv));
                }
                // Always false on this path, and getBestViewAsOriginalResult sets it false as
                // well.
                result.m_hasMoreMessagesInConversation = false;
                result.m_messagesInConversation = totalMessagesInConv;
            } else {
                result.m_failureReason = ChangeViewReason.BADLY_FORMATED_EMAIL;
            }
            return result;
        } catch (Exception e) {
            LOG.error("prepareValvozaMessage()", e);
            //Let's set it to this reason of failre in order to decide to show the email as original.
            result.m_failureReason = ChangeViewReason.BADLY_FORMATED_EMAIL;
            return result;
        }
    }

    /*
     * Request the engine to digest this email with a high priority
     * @param accountId
     * @param emailId
     */
    private void digestHighPriorityEmail(long accountId, long emailId) {
        if (LOG.isInfoEnabled()) {
            LOG.info("digestHighPriorityEmail() -  Digest High priority Email with message id = " + emailId);
        }
        HighPriorityEmail highPEmail = HighPriorityEmail.restoreHighPriorityEmail(mContext);
        // A null result means the table has no entry, so a new one is created and saved.
        if (highPEmail == null) {
            // Table is empty, create new entry
            highPEmail = new HighPriorityEmail();
        }

        // save email to be sent with high priority digestion
        highPEmail.mEmailId = String.valueOf(emailId);
        highPEmail.mAccountKey = String.valueOf(accountId);
        // add high priority email to table
        Uri savedHighPEmailUri = highPEmail.save(mContext);
        if (savedHighPEmailUri != null) {
            LOG.info("highPEmail URI :" + savedHighPEmailUri.toString());
        }
    }
    
    

    /**
     * Maps a digest status to a failure reason. -1 gives reason 0, EMAIL_TOO_BIG gives 3, ignored
     * gives 7, and UNKNOWN_ERROR gives 2. Any other status leaves the reason already in the
     * result.
     */
    private LoadingConversationResult getParsingFailureResult(int digestStatus, LoadingConversationResult result) {
        if (digestStatus == -1) {
            result.m_failureReason = ChangeViewReason.NO_REASON;
        } else if (ExternalResultsStatus.fromInt(digestStatus) == ExternalResultsStatus.EMAIL_TOO_BIG) {
            String failure = null;
            if (mEmailData == null) {
                failure = "EMAIL_TOO_BIG";
            } else {
                failure = mEmailData.getParsingFailureReason().toString();
            }
            // The first placeholder logs the digest status value, not an email id.
            LogMF.warn(LOG, "email is too big id={0} ,msg:{1})", digestStatus, failure);
            result.m_failureReason = ChangeViewReason.EMAIL_IS_TOO_LONG;
        } else if (ExternalResultsStatus.fromInt(digestStatus) == ExternalResultsStatus.EMAIL_IS_IGNORED_BY_ENGINE) {
            LOG.info("email is IGNORED (probably commercial)");
            result.m_failureReason = ChangeViewReason.EMAIL_IS_IGNORED;
        } else if (ExternalResultsStatus.fromInt(digestStatus) == ExternalResultsStatus.UNKNOWN_ERROR) {
            LOG.warn("email is badly formatted ");
            result.m_failureReason = ChangeViewReason.BADLY_FORMATED_EMAIL;
        }

        return result;
    }

    private LoadingConversationResult getBestViewAsOriginalResult(LoadingConversationResult result) {
        // in any case we have only one message
        if (LOG.isDebugEnabled()) {
            LOG.debug("email is complex - show as original for better view.");
        }
        result.m_hasMoreMessagesInConversation = false;
        result.m_failureReason = ChangeViewReason.BEST_VIEW_ORIGINAL;
        result.m_isEmailReady = true;

        return result;
    }

    /**
     * We wait until engine DBMAnager is loaded. This method first starts the EngineDbLoadService and then polls until the
     * DBManager is initialized or the maximal number of wait cycles has passed.
     * 
     * @throws InterruptedException
     */
    private void waitEngineLoaded() throws InterruptedException {
        // The fast path returns without starting the service when the DB is already initialized.
        if (isEngineDbLoaded()){
            return;
        }

        if (LOG.isInfoEnabled()){
            LOG.info("waitEngineLoaded() start waitEngineLoadCondition ,blocking untill service is load");
        }
        long startWaitingTime = System.currentTimeMillis();
        // Make a service call first to make sure the EngineDbLoadService is started
        mContext.startService(EngineDbLoadService.getIntent(mContext));

        int sleepCycle = 0;
        // The loop ends as soon as the DB is initialized or the cycle limit is reached. The caller
        // then checks isEngineDbLoaded again itself.
        while (sleepCycle < MAX_SLEEP_CYCLES && !isEngineDbLoaded()) {
            // block returns early when the condition is opened, either by isEngineDbLoaded or by
            // onDestroy. Once it is open it returns at once, so any remaining cycles run without
            // the 100 ms pause.
            m_waitEngineLoadCondition.block(SLEEP_INTERVAL);
            // With 100 ms per cycle this warns about once a second: cycles 0, 10, 20 and so on.
            if (sleepCycle % 10 == 0) {
                LOG.warn("waitEngineLoaded()  waitEngineLoadCondition, still wait for DB loading !!");
            }
            sleepCycle++;
        }
        long endWaitingTime = System.currentTimeMillis() - startWaitingTime;
        if (LOG.isDebugEnabled()){
            LOG.debug("waitEngineLoaded() end waitEngineLoadCondition, total time ms: " + endWaitingTime);
        }
    }

    /**
     * Check if Engine DB is loaded - meaning that DBManager is loaded and initialized.
     * 
     * @return
     */
    private boolean isEngineDbLoaded() {

        if (DBManager.getInstance().isInitialize()) {
            // Opening the condition here wakes any thread blocked in waitEngineLoaded.
            m_waitEngineLoadCondition.open();
            return true;
        }
        LOG.warn("isEngineLoaded() - DBManager is not loaded yet !!");
        return false;

    }

    @Override
    protected void onMessageShown(long messageId, Mailbox mailbox) {
        Account account;
        // If the account cannot be restored, this returns before the move state is updated, so
        // mSupportsMove keeps its previous value.
        try {
            account = Account.restoreAccountWithId(mContext, getAccountId());
            mAccountEmailAddress = account.mEmailAddress;
            mMessagesListAdapter.setMyAccountEmailAddress(mAccountEmailAddress);
        } catch (Exception e) {
            LOG.error("onMessageShown() fail !!", e);
            return;
        }

        // We store the "move to" state here, for use by MessageCommand
        final boolean supportsMove = !mIsOfflineSearchMode && account.supportsMoveMessages(mContext)
                && mailbox.canHaveMessagesMoved();

        // The options menu is invalidated only when the move state actually changes.
        if (mSupportsMove != supportsMove) {
            mSupportsMove = supportsMove;
            Activity host = getActivity();
            if (host != null) {
                host.invalidateOptionsMenu();
            }
        }

    }

    @Override
    protected void onMessageLoaded(EmailContent.Message message) {
        super.onMessageLoaded(message);
        // Feed type 2 never goes to the engine. It is handed straight to the callback with reason
        // 9.
        if (message.mEngineFeedType == 2) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("onMessageLoaded() - message EngineFeedType is not to be digested, show as original");
            }
            getCallback().onChangeView(getConversationId(), getMessageId(), ChangeViewReason.EMAIL_SHOULD_NOT_BE_DIGESTED);
        } else {
            boolean oldCondition = message.mFlags == 1048576
                                   || message.mFlags == 262144
                                   || message.mFlags == 524288
                                   || ((message.mFlags & 3) == message.mFlags)
                                   || message.mFlags == 131072;

            // The mask is 3 + 131072 + 262144 + 524288 + 1048576 = 1966083, so it admits any mix
            // of the two low bits and those four single-bit values. A flags value of 0 passes, and
            // every value the old condition accepts also passes here.
            int newMask = 1966083;

            boolean newCondition = ((message.mFlags & newMask) == message.mFlags);

            if (oldCondition || newCondition) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("onMessageLoaded() - message type is email ,type= " + message.mFlags);
                }
                Log.d("EmailAsyncTask", "runAsyncParallel () - LoadValvozaMessageTask ");
                new LoadValvozaMessageTask(message, mChangeViewReason).executeParallel(new Void[0]);
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("onMessageLoaded() - message type is not email , show as original , type is= " + message.mFlags);
                }
                // Flags outside the mask are passed on with reason 0.
                getCallback().onChangeView(getConversationId(), getMessageId(), ChangeViewReason.NO_REASON);
            }
        }
    }

    protected void updateHeaderView(EmailContent.Message message) {
        // In valvoza we don't have one subject view per coversation
    }

    @Override
    protected void resetView() {
        // This view doe not use that method
    }

    @Override
    protected void reloadUiFromBody(String bodyText, String bodyHtml, boolean autoShowPictures) {
        // reload UI from body is not in use when we use Valvoza view..
    }

    @Override
    public void setCallback(MessageViewFragmentBase.Callback callback) {
        super.setCallback(callback);
        if (mMessagesListAdapter != null) {
            mMessagesListAdapter.setCallback(callback);
        }
    }

    private void showEmailAsOriginal(final LoadingConversationResult result) {

        boolean isProgressDisplayed = mDisplayLoadingProgress.compareAndSet(true, false);
        mLoadingStartConditionVariable.open();
        if (LOG.isDebugEnabled()) {
            LOG.debug("showEmailAsOriginal() - isProgressDisplayed=" + isProgressDisplayed);
        }

        makeVisible(mLoadingProgress, false);

        // Only reason 2 shows a toast. The other branches just log, and the first match wins, so a
        // reason-4 result never reaches the m_isFedByEngine check.
        if (result.m_failureReason == ChangeViewReason.BADLY_FORMATED_EMAIL) {
            LOG.warn("showEmailAsOriginal () email have parsing or unknown error ");
            String text = getString(R.string.email_could_not_be_displayed_in_valvoza);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(mContext, text, duration);
            toast.show();
        } else if (result.m_failureReason == ChangeViewReason.BEST_VIEW_ORIGINAL) {
            LOG.info("showEmailAsOriginal () email best display as original ");
        } else if (result.m_isFedByEngine) {
            LOG.info("showEmailAsOriginal () email is processing by engine");
        } else if (!result.m_isEngineLoaded) {
            LOG.warn("showEmailAsOriginal () email can not display as valvoza - the engine is not loaded yet!!");
        }
        // We need to notify the main controller (either tablet or phone UI) that we are
        // changing the flow to original view, allowing it to do any required cleanup operation.
        getCallback().onChangeView(getConversationId(), getMessageId(), result.m_failureReason);
    }

    /*
     * Sets the pool of views used by the messages list adapter.
     */
    public void setAtomicMessageViewFactory(
            PooledFactory<LinearLayout, SynMessagesListAdapter.AtomicMessageViewCreationParameters> atomicMessageViewFactory) {
        // Also called before onCreateView, when the adapter does not exist yet.
        mAtomicMessageViewFactory = atomicMessageViewFactory;
        // The adapter may not exist yet; in that case onCreateView applies the factory.
        if (mMessagesListAdapter != null) {
            mMessagesListAdapter.setAtomicMessageViewFactory(mAtomicMessageViewFactory);
        }
    }

    /** optional. the pool of views to be used when creating/recycling views for the list **/
    private PooledFactory<LinearLayout, SynMessagesListAdapter.AtomicMessageViewCreationParameters> mAtomicMessageViewFactory;
    
    /**
     * Get the number of AM in the conversation
     * @return
     */
    public int getAmsCount(){
        // Returns 0 before the view and adapter exist. The header is not counted.
        if (mMessagesListAdapter==null) {
            return 0;
        }
        return mMessagesListAdapter.getCount();
    }
}
