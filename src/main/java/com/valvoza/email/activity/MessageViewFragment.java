package com.valvoza.email.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valvoza.email.Controller;
import com.valvoza.email.ControllerResultUiThreadWrapper;
import com.valvoza.email.R;
import com.valvoza.email.activity.Listners.AttachmentControllerResult;
import com.valvoza.email.activity.view.AtomicMessageHeaderViewBuilder;
import com.valvoza.email.engine.activity.AtomicMessageActionCallback;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.AttachmentInfoModel;
import com.valvoza.email.engine.model.DataModelChangeCallback;
import com.valvoza.email.engine.model.tasks.LoadContactInfoTask;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.utility.Utility;
import com.valvoza.ui.utils.HtmlUtility;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * The original-message view: the message as it was received, with the header (sender, time,
 * recipients, actions and attachments) of the conversation view above its body.
 */
public abstract class MessageViewFragment extends MessageViewFragmentBase {

    private static Logger LOG = Logger.getLogger(MessageViewFragment.class);

    /**
     * What the host does for the message view's actions.
     */
    public interface Callback extends MessageViewFragmentBase.Callback, AtomicMessageActionCallback {
        public void onReply();
        public void onReplyAll();
        public void onForward();
        /** response: 1 accept, 2 maybe, 3 decline. */
        public void onRespondedToInvite(int response);
        public void onCalendarLinkClicked(long epochEventStartTime);
        public void onMessageSetUnread();
        /** The shown message is about to be deleted, archived or moved. */
        public void onBeforeMessageGone();
    }

    public static class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();

        @Override public void onChangeView(long conversationId, long messageId, byte reason) { }
        @Override public void onLoadMessageError(String errorMessage) { }
        @Override public void onDelete(long messageId) { }
        @Override public void onMarkRead(long messageId, boolean isRead) { }
        @Override public void onFavorite(boolean isFavorite, long messageId) { }
        @Override public void onReply(long messageId) { }
        @Override public void onReplyAll(long messageId) { }
        @Override public void onForward(long messageId) { }
        @Override public void onContactSettings(String emailAddress, String displayName) { }
        @Override public void onOpenOriginalMessage(long messageId) { }
        @Override public void onReply() { }
        @Override public void onReplyAll() { }
        @Override public void onForward() { }
        @Override public void onRespondedToInvite(int response) { }
        @Override public void onCalendarLinkClicked(long epochEventStartTime) { }
        @Override public void onMessageSetUnread() { }
        @Override public void onBeforeMessageGone() { }
    }

    private View mHeaderView;
    private WebView mMessageContentView;
    private AtomicMessageViewModel mHeaderModel;
    private final Hashtable<Long, AttachmentInfoModel> mAttachmentInfos = new Hashtable<Long, AttachmentInfoModel>();
    private AttachmentControllerResult mAttachmentResult;
    private ControllerResultUiThreadWrapper<AttachmentControllerResult> mControllerCallback;

    private final DataModelChangeCallback mHeaderChangeCallback = new DataModelChangeCallback() {
        @Override
        public void onChange() {
            buildHeader();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_view_fragment, container, false);
        mMessageSubjectView = UiUtilities.getView(view, R.id.message_view_subject);
        initializeSubjectView(view);
        mHeaderView = UiUtilities.getView(view, R.id.message_view_header);
        mMessageContentView = UiUtilities.getView(view, R.id.message_content);
        mLoadingProgress = UiUtilities.getView(view, R.id.loading_progress);
        scheduleProgressBar();

        mAttachmentResult = new AttachmentControllerResult(mAttachmentInfos,
                mHeaderChangeCallback, new AttachmentControllerResult.IEmbeddedAttachmentLoadedCallback() {
                    @Override
                    public void onEmbeddedAttachmentLoaded(AttachmentInfoModel attachment, long messageId, long accountId) {
                        buildHeader();
                    }
                });
        mAttachmentResult.setContext(mContext);
        mAttachmentResult.setCallback(getCallback());
        mControllerCallback = new ControllerResultUiThreadWrapper<AttachmentControllerResult>(
                Utility.getMainThreadHandler(), mAttachmentResult);
        Controller.getInstance(mContext).addResultCallback(mControllerCallback);
        return view;
    }

    @Override
    public void onDestroyView() {
        Controller.getInstance(mContext).removeResultCallback(mControllerCallback);
        super.onDestroyView();
    }

    public void setCallback(Callback callback) {
        super.setCallback(callback);
        if (mAttachmentResult != null) {
            mAttachmentResult.setCallback(getCallback());
        }
    }

    @Override
    protected EmailContent.Message openMessageSync(Activity activity) {
        return EmailContent.Message.restoreMessageWithId(activity, getMessageId());
    }

    @Override
    protected void resetView() {
        mHeaderModel = null;
        mAttachmentInfos.clear();
    }

    /**
     * Builds the header model of the message (sender, recipients, time, read and favourite).
     */
    @Override
    protected void updateHeaderView(EmailContent.Message message) {
        AtomicMessageViewModel model = new AtomicMessageViewModel();
        model.setMessage(message);
        model.setFromContact(message);
        model.setAddress(message);
        model.setPrimary(true);
        model.setPrimaryEmailId(String.valueOf(message.mId));
        model.setEmailRead(message.mFlagRead);
        model.setFavorite(message.mFlagFavorite);
        model.setReceivedTime(DateUtils.formatDateTime(mContext, message.mTimeStamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
        model.setRelativeTime(DateUtils.getRelativeTimeSpanString(mContext, message.mTimeStamp).toString());
        model.setAtomicMessageOpen(true);
        model.setHeaderKnobState(true);
        model.setConversationAttachmentTable(mAttachmentInfos);
        mHeaderModel = model;
        buildHeader();
    }

    private void buildHeader() {
        if (mHeaderModel == null || mHeaderView == null || getActivity() == null) {
            return;
        }
        AtomicMessageHeaderViewBuilder builder = new AtomicMessageHeaderViewBuilder(mHeaderView, mHeaderModel);
        builder.setIsOriginalMessage(true);
        builder.setFragment(this);
        builder.setLayoutInflater(getActivity().getLayoutInflater());
        builder.setMessageViewCallback(getCallback());
        builder.setDataModelChangeCallback(mHeaderChangeCallback);
        builder.setTaskTracker(mTaskTracker);
        builder.build();
    }

    /**
     * Puts the loaded attachments into the header's attachments drawer.
     */
    @Override
    protected void updateAttachmentTab() {
        if (mHeaderModel == null || mAttachments == null || mAttachments.length == 0) {
            return;
        }
        for (EmailContent.Attachment attachment : mAttachments) {
            mHeaderModel.addAttachment(mContext, attachment);
        }
        mHeaderModel.setHasAttachment(true);
        buildHeader();
    }

    @Override
    protected void queryContactStatus() {
        String address = mHeaderModel == null ? null : mHeaderModel.getFromAddress();
        new LoadContactInfoTask(mContext, mTaskTracker, address, mHeaderModel, mHeaderChangeCallback).executeParallel();
    }

    @Override
    protected void reloadUiFromBody(String bodyText, String bodyHtml, boolean autoShowPictures) {
        String html = bodyHtml;
        boolean runScripts = false;
        if (html == null) {
            html = bodyText == null ? "" : "<pre>" + TextUtils.htmlEncode(bodyText) + "</pre>";
        } else {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            int width = mMessageContentView.getWidth() > 0 ? mMessageContentView.getWidth() : metrics.widthPixels;
            String fitted = HtmlUtility.getFitHtmlToWebview(bodyHtml, metrics.densityDpi, 1.0f, (int) (width / metrics.density));
            if (fitted.length() > 0) {
                html = fitted;
                // cleaned and fitted (not the source given back): its scripts are the rescaling ones
                runScripts = !fitted.equals(bodyHtml);
            }
        }
        mMessageContentView.getSettings().setBlockNetworkImage(!autoShowPictures);
        // the fitted HTML's scripts rescale wide tables; the message's own scripts are not run
        mMessageContentView.getSettings().setJavaScriptEnabled(runScripts);
        mMessageContentView.loadDataWithBaseURL("email://", html, "text/html", "utf-8", null);
    }

    @Override
    protected void onPostLoadBody() {
        LOG.debug("onPostLoadBody()");
    }

    @Override
    public void onClick(View view) {
    }
}
