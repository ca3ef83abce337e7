/*
 * Fills an already-inflated message header view from an AtomicMessageViewModel. It sets the date
 * or a body snippet, the sender badge, name and VIP marker, the info and attachment drawers, and
 * the action, reply and favorite icons, then sizes the icon strip. The caller builds it with the
 * header view and model, then calls the setters (fragment, inflater, callbacks, task tracker)
 * before build(), because build reads the fragment's activity, the inflater and the callbacks.
 * Most click listeners only change flags on the model and call DataModelChangeCallback.onChange(),
 * so the redraw is left to whoever owns that callback. The info and attachment drawers go into the
 * separately set parent views when given, else into the header itself.
 */
package com.valvoza.email.activity.view;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.ContactStatusLoader;
import com.valvoza.email.activity.Listners.AtomicMessageButtonOnClickListner;
import com.valvoza.email.activity.Listners.AtomicMessageCollapseOrOpenListener;
import com.valvoza.email.activity.Listners.AttachmentInfoClickListner;
import com.valvoza.email.activity.Listners.AttachmentLoadCancelClickListner;
import com.valvoza.email.activity.Listners.AttachmentLoadClickListner;
import com.valvoza.email.activity.Listners.AttachmentOpenClickListner;
import com.valvoza.email.activity.Listners.ReplyActionClickListener;
import com.valvoza.email.activity.Listners.SaveAttachmentClickListner;
import com.valvoza.email.activity.MessageViewFragment;
import com.valvoza.email.activity.MessageViewFragmentBase;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.AttachmentInfoModel;
import com.valvoza.email.engine.model.DataModelChangeCallback;
import com.valvoza.email.engine.model.MessageViewAttachmentInfo;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.ErrorAnalyticsAgent;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.vip.VipContactStore;
import com.valvoza.ui.activity.utils.ContactsColorUtil;
import com.valvoza.ui.photomanager.LetterTileProvider;
import com.valvoza.ui.photomanager.view.ImageCanvas;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * AtomicMessage header implementation that holds details of the message like: from badge ,name,
 * attachments marker and date and some actions like reply and forward.<br>
 * Some data in this view are dynamic (can be changed when the parent message data changed) <br>
 * The holders are contain only data and in addition to that no logic to decide which item will show
 * are here , after all data are set in the model all the Logic is here to map the data to UI items.
 * 
 */
@SuppressLint("InflateParams")
public class AtomicMessageHeaderViewBuilder {

    private static Logger LOG = Logger.getLogger(AtomicMessageHeaderViewBuilder.class);
    /**
     * true if we need to consider this message as in the current
     * conversation thread
     */
    private boolean m_inCurrentThread = true;
    private boolean m_isAtomicMessageFocus = false;

    private ContactsColorUtil m_colorUtil;
    /**
     * Its activity gives the preferences and resources read in addReplyToView,
     * setHeaderIconVisability and setsHeaderIconsLayoutSize, so it must be set, and attached to an
     * activity, before build().
     */
    private Fragment m_currentFragment;

    /**
     * Notified by the info and attachment click handlers after they change the model; also handed
     * to the collapse/open and action-button listeners.
     */
    private DataModelChangeCallback m_dataModelChangeCallback;
    /**
     * Handed to every AttachmentLoadClickListner created for attachment rows.
     */
    private EmailAsyncTask.Tracker m_taskTracker;

    /**
     * When true the header gets no collapse/open click listener, and the flag is passed on to the
     * action-button listener.
     */
    private boolean m_isOriginalMessage = false;
    /**
     * View that holds the info drawer rows; when null the header view itself is searched for them.
     */
    private View m_infoLayoutParent = null;
    /**
     * View that holds the attachments drawer; when null the header view itself is searched for it.
     */
    private View m_attachmentsLayoutParent = null;

    /**
     * Used to inflate one row per attachment, so it must be set before build() whenever the
     * attachments drawer is open.
     */
    private LayoutInflater mLayoutInflater;
    private ErrorAnalyticsAgent mErrorAnalyticsAgent;

    /**
     * Created lazily on the first letter tile and then reused for later tiles from this builder.
     */
    private LetterTileProvider mLetterTileProvider;
    /**
     * Cast to MessageViewFragment.Callback when the reply and action listeners are made, so the
     * object set here must be of that type.
     */
    private MessageViewFragmentBase.Callback mCallback;
    /**
     * Letter tile edge in pixels, shared by all instances; 0 means it has not been read from
     * resources yet.
     */
    private static int s_LetterTileSize = 0;

    private View m_parentView;

    private AtomicMessageViewModel m_amViewModel;

    /**
     * The parent view must be non-null, as its context gives the error agent and the tile size.
     */
    public AtomicMessageHeaderViewBuilder(View parentView, AtomicMessageViewModel amViewModel) {
        m_parentView = parentView;
        m_amViewModel = amViewModel;
        mErrorAnalyticsAgent = new ErrorAnalyticsAgent(m_parentView.getContext());
        // Only the first instance in the process pays for the resource lookup; later ones reuse
        // the static value.
        if (s_LetterTileSize == 0){
            s_LetterTileSize = m_parentView.getContext().getResources().getDimensionPixelSize(R.dimen.avatar_width_height);
        }
    }

    public void setIsOriginalMessage(boolean isOriginalMessage) {
        m_isOriginalMessage = isOriginalMessage;
    }
    /**
     * Read when build() runs and again on each info-button click, so setting it after build()
     * changes where later clicks draw.
     */
    public void setInfoLayoutParent( View view){
        m_infoLayoutParent = view;
    }
    public void setAttachmentsLayoutParent( View view){
        m_attachmentsLayoutParent = view;
    }

    public void setLayoutInflater(LayoutInflater mLayoutInflater) {
        this.mLayoutInflater = mLayoutInflater;
    }

    public void setCurrentConversationThread(boolean inCurrentThread) {
        this.m_inCurrentThread = inCurrentThread;
    }

    public void setFocused(boolean isFocus) {
        m_isAtomicMessageFocus = isFocus;
    }

    public void setDataModelChangeCallback(DataModelChangeCallback dataModelChangeCallback) {
        this.m_dataModelChangeCallback = dataModelChangeCallback;
    }

    public void setMessageViewCallback(MessageViewFragmentBase.Callback a_callback) {
        this.mCallback = a_callback;
    }

    public void setFragment(Fragment a_currentFragment) {
        this.m_currentFragment = a_currentFragment;
    }

    public void setTaskTracker(EmailAsyncTask.Tracker a_task) {
        this.m_taskTracker = a_task;
    }

    /**
     * Each step reads the model afresh, so calling build() again after a model change redraws the
     * header and replaces its click listeners. The icon strip width is set last and is computed
     * from the model alone. The returned view is the same object passed to the constructor.
     */
    public View build() {


        addHeaderBackground(m_parentView,m_amViewModel);
        addOpenCloseAtomicMessageListner(m_parentView,m_amViewModel);
        addDateTimeToView(m_parentView,m_amViewModel);
        addFromBadgeToView(m_parentView,m_amViewModel);
        addFromContactToView(m_parentView,m_amViewModel);
        addInfoItemView(m_parentView,m_amViewModel);
        addActionsItemView(m_parentView,m_amViewModel);
        addAttachmentFlagToView(m_parentView,m_amViewModel);
        addReplyToView(m_parentView,m_amViewModel);
        addFavoriteToView(m_parentView,m_amViewModel);
        //add layout size base on the view size
        setsHeaderIconsLayoutSize(m_parentView,m_amViewModel);

        return m_parentView;
    }

    /**
     * The whole header acts as the click target for collapsing or opening the message. For an
     * original message no listener is set here, so any listener already on the view stays.
     */
    private void addOpenCloseAtomicMessageListner(View parentView,AtomicMessageViewModel amViewMode) {
        if (m_isOriginalMessage) {
            return;
        }
        AtomicMessageCollapseOrOpenListener listener = new AtomicMessageCollapseOrOpenListener(amViewMode, m_dataModelChangeCallback);
        parentView.setOnClickListener(listener);
    }

    /**
     * The reply button shows only while the message is open and either a primary id exists or the
     * model allows reply/forward. For example, id "42" on an open message gives a visible button
     * whose listener gets 42. A null id with reply/forward allowed gives -1.
     */
    private void addReplyToView(View parentView,AtomicMessageViewModel amViewModel) {

        String primaryEmailId =amViewModel.getPrimaryEmailId();
        boolean enableReplyForwardButtons = primaryEmailId != null && amViewModel.isAtomicMessageOpen();
        if (!enableReplyForwardButtons)
            enableReplyForwardButtons =  (amViewModel.enableReplyForwardButtons()) && amViewModel.isAtomicMessageOpen();
        int replyVisibility = (enableReplyForwardButtons)?View.VISIBLE : View.GONE;
        ImageButton replyButton = (ImageButton) UiUtilities.getView(parentView, R.id.email_message_reply);
        // The reply-all preference is read on every build, so a changed preference shows on the
        // next redraw, in both the icon and the listener.
        final boolean isReplyAll = Preferences.getPreferences(m_currentFragment.getActivity()).getReplyAll();


        setReplyOrReplyAllImage(replyButton, isReplyAll);
        setHeaderIconVisability(replyButton,replyVisibility);

        // A hidden button keeps whatever listener it had; its width was just set to 0, so it
        // cannot be tapped.
        if (!enableReplyForwardButtons)
            return;

        long messageId = -1;
        if (null != primaryEmailId) {
            // The id must be a decimal number, or Long.parseLong throws NumberFormatException out
            // of build().
            messageId = Long.parseLong(primaryEmailId);
        }
        replyButton.setOnClickListener(new ReplyActionClickListener((MessageViewFragment.Callback) mCallback,messageId,isReplyAll));


    }

    private void setReplyOrReplyAllImage(ImageButton replyButton, final boolean isReplyAll) {
        int replyIconResource = isReplyAll ? R.drawable.valvoza_btn_reply_all : R.drawable.valvoza_btn_reply;
        replyButton.setImageResource(replyIconResource);
    }

    private void addFavoriteToView(View parentView,AtomicMessageViewModel amViewModel) {
        int visability = amViewModel.isFavorite()?View.VISIBLE : View.GONE;
        ImageView favoriteIcon = (ImageView)UiUtilities.getView(parentView, R.id.email_message_favorite_icon);
        favoriteIcon.setVisibility(visability);
    }

    public void setColorUtil(ContactsColorUtil a_colorUtil) {
        this.m_colorUtil = a_colorUtil;
    }

    /**
     * Sums one button width per icon the model calls for. With a button width of 48px, a primary
     * message with attachments and an open knob, and a primary id present, the width is 48 + 48 +
     * 48 = 144. With the knob closed and no attachment it is 0. The icons layout's parameters must
     * be LinearLayout ones, or the cast fails.
     */
    private void setsHeaderIconsLayoutSize(View parentView, AtomicMessageViewModel amViewModel) {
        int layoutWidth = 0;
        RelativeLayout iconsLayout = (RelativeLayout) UiUtilities.getView(parentView, R.id.valvoza_email_header_icons_layout);
        boolean isKnobOpen = amViewModel.isHeaderKnobOpen();
        Context context = m_currentFragment.getActivity();
        int buttonWidth = (int)context.getResources().getDimension(R.dimen.atomic_message_actions_buttons_width);


        if (amViewModel.isPrimary() && amViewModel.hasAttachment()) {
            layoutWidth+=buttonWidth;
        }
        if (isKnobOpen) {
            boolean enableButtons = (amViewModel.getPrimaryEmailId() != null || amViewModel.enableReplyForwardButtons());
            if (enableButtons) {
                layoutWidth+=(buttonWidth);
                layoutWidth+=(buttonWidth);
            }
        }
        LinearLayout.LayoutParams params =(LinearLayout.LayoutParams)iconsLayout.getLayoutParams();
        params.width = layoutWidth;
        iconsLayout.setLayoutParams(params);
    }

    private void addHeaderBackground(View parentView, AtomicMessageViewModel amViewModel) {
    }

    /**
     * A contact photo wins; otherwise a letter tile made from the name, or from the address when
     * there is no name. The tile is cached on the model, so rebuilding the header does not draw it
     * again.
     */
    private void addFromBadgeToView(View parentView, final AtomicMessageViewModel amViewModel) {

        ImageView fromBadge =(ImageView)UiUtilities.getView(parentView, R.id.email_message_badge);

        // The contact info is captured now, so the click handler acts on the lookup state as of
        // this build, not as of the click.
        final ContactStatusLoader.Result contactInfo =  amViewModel.getContactInfo();
        if (contactInfo.mPhoto == null) {
            //check if we already loaded the image and use the cached letter
            String fromName = amViewModel.getFromName();
            if (fromName == null) {
                fromName = amViewModel.getFromAddress();
            }
            Bitmap letterTileBitmap =  amViewModel.getContactLetterTile();
            if (letterTileBitmap == null) {
                letterTileBitmap = makeLetterTile(fromBadge,fromName, amViewModel.getFromAddress());
                amViewModel.setContactLetterTile(letterTileBitmap);
            }
            fromBadge.setImageBitmap(letterTileBitmap);

        }
        else{
            fromBadge.setImageBitmap(contactInfo.mPhoto);
        }
        final String fromAdress = amViewModel.getFromAddress();
        final String fromName = amViewModel.getFromName();
        fromBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A known contact opens the Quick Contact card; otherwise a show-or-create-contact
                // intent for the sender's mailto address is sent, carrying the display name only
                // when it is non-empty.
                if (contactInfo.mLookupUri != null) {
                    ContactsContract.QuickContact.showQuickContact(
                            v.getContext(), v, contactInfo.mLookupUri, ContactsContract.QuickContact.MODE_MEDIUM, null);
                    LOG.debug("onClick() - show Quick Contact");
                } else {
                    LOG.debug("onClick() - Quick Contact ,No matching contact, ask user to create one for address :"+ fromAdress);
                    final Uri mailUri = Uri.fromParts("mailto", fromAdress, null);
                    final Intent sendIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, mailUri);
                    final String senderPersonal = fromName;
                    if (!TextUtils.isEmpty(senderPersonal)) {
                        sendIntent.putExtra(ContactsContract.Intents.Insert.NAME, senderPersonal);
                    }

                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                    final Context context = v.getContext();
                    // Starting the activity can throw, for instance when no app handles the
                    // intent; the error is logged and reported instead of ending the click.
                    try{
                        context.startActivity(sendIntent);
                    }catch(Exception ex){
                        LOG.error("addFromBadgeToView() - Exception when starting an activity. "+ ex);
                        if (mErrorAnalyticsAgent != null) {
                            mErrorAnalyticsAgent.reportError("ERR_no_activity_found_to_handle_intent", "", getClass().getName(), false);
                        }
                    }
                }
            }

        });

    }

    /**
     * Draws a square tile of s_LetterTileSize on each side at scale 1.0; the provider gets both
     * the name and the address to build it from.
     */
    private Bitmap makeLetterTile(View viewHolder ,String displayName, String senderAddress) {

        if (mLetterTileProvider == null) {
            mLetterTileProvider = new LetterTileProvider(viewHolder.getContext());
        }

        ImageCanvas.Dimensions dim = new ImageCanvas.Dimensions(s_LetterTileSize, s_LetterTileSize, 1.0f);

        return mLetterTileProvider.getRoundedLetterTile(dim,displayName,senderAddress);
    }

    /**
     * The name falls back to the address when absent. The VIP badge is looked up by address on
     * each build, so store changes show on the next redraw.
     */
    private void addFromContactToView(View parentView, AtomicMessageViewModel amViewModel) {

        String fromName =amViewModel.getFromName();
        if (null == fromName) {
            fromName = amViewModel.getFromAddress();
        }

        setFromNameView(parentView, amViewModel, fromName);

        String emailAddress = amViewModel.getFromAddress();
        ImageView vipBadge = (ImageView) UiUtilities.getView(parentView, R.id.vip_contact_badge);
        boolean isExists = VipContactStore.getInstance(parentView.getContext()).isExists(emailAddress);
        vipBadge.setVisibility(isExists ? View.VISIBLE:View.GONE);
    }

    /**
     * Read and unread senders use two separate TextViews with their own styling; exactly one is
     * shown and only it gets the text.
     */
    private void setFromNameView(View parentView, AtomicMessageViewModel amViewModel, String fromName) {

        TextView fromNameViewRead =(TextView)UiUtilities.getView(parentView, R.id.email_message_from_name_read);
        TextView fromNameViewUnRead =(TextView)UiUtilities.getView(parentView, R.id.email_message_from_name_unread);
        TextView fromNameView = null;
        if (amViewModel.isRead()) {
            fromNameViewRead.setVisibility(View.VISIBLE);
            fromNameViewUnRead.setVisibility(View.GONE);
            fromNameView = fromNameViewRead;
        }
        else{
            fromNameViewRead.setVisibility(View.GONE);
            fromNameViewUnRead.setVisibility(View.VISIBLE);
            fromNameView = fromNameViewUnRead;

        }

        fromNameView.setText(fromName);
    }


    /**
     * Each of the four rows hides itself when its value is empty, so a message without Cc or Bcc
     * shows only date and To.
     */
    private void showInfoDetails(final View parentView, AtomicMessageViewModel amViewModel) {
        //set details info
        LinearLayout detailsExpanded = (LinearLayout) UiUtilities.getView(parentView, R.id.valvoza_am_info_drawer_layout);

        String date = amViewModel.getReceivedTime();
        String to = amViewModel.getFriendlyTo();
        String cc = amViewModel.getFriendlyCc();
        String bcc = amViewModel.getFriendlyBcc();

        setDetailsRow(detailsExpanded, date, R.id.valvoza_date, R.id.valvoza_date_row);
        setDetailsRow(detailsExpanded, to, R.id.valvoza_to, R.id.valvoza_to_row);
        setDetailsRow(detailsExpanded, cc, R.id.valvoza_cc, R.id.valvoza_cc_row);
        setDetailsRow(detailsExpanded, bcc, R.id.valvoza_bcc, R.id.valvoza_bcc_row);

        detailsExpanded.setVisibility(View.VISIBLE);
    }

    private void hideInfoDetails(final View parentView) {
        LinearLayout detailsExpanded = (LinearLayout) UiUtilities.getView(parentView, R.id.valvoza_am_info_drawer_layout);
        detailsExpanded.setVisibility(View.GONE);
    }

    /**
     * An empty or null value hides the whole row, label included. Otherwise the row is shown and
     * the text is set.
     */
    private static void setDetailsRow(View root, String text, int textViewId, int rowViewId) {
        if (TextUtils.isEmpty(text)) {
            root.findViewById(rowViewId).setVisibility(View.GONE);
        } else {
            root.findViewById(rowViewId).setVisibility(View.VISIBLE);
            ((TextView) UiUtilities.getView(root, textViewId)).setText(text);
        }
    }

    /**
     * The flag must be non-null, as it is unboxed. The button label and the drawer visibility are
     * always set together, so they stay in step.
     */
    private void setInfoButtonState(View parentView, AtomicMessageViewModel amViewModel, TextView infoButton, Boolean isInfoDrawerOpen) {



        if (isInfoDrawerOpen) {
            infoButton.setText(R.string.valvoza_am_header_hide_information);
            showInfoDetails(parentView, amViewModel);
        } else {
            infoButton.setText(R.string.valvoza_am_header_more_information);
            hideInfoDetails(parentView);
        }
    }

    private void setAttachmentItemSelectedMode(ImageButton view, boolean isSelected) {
        view.setImageResource(isSelected? R.drawable.valvoza_attachment_message_icon_active : R.drawable.valvoza_attachment_message_icon );
    }

    /**
     * The attachment icon switches to its active image while the drawer is open, and the drawer is
     * shown or hidden to match.
     */
    private void setAttachmentButtonState(View parentView, AtomicMessageViewModel amViewModel, View attachmentButton, Boolean isAttachmentsDrawerOpen) {

        setAttachmentItemSelectedMode((ImageButton) attachmentButton, isAttachmentsDrawerOpen);

        if (isAttachmentsDrawerOpen) {
            showAttachments(parentView, amViewModel);
        } else {
            hideAttachments(parentView);
        }
    }

    private void hideAttachments(final View parentView) {
        LinearLayout attachmentsLayout = (LinearLayout) UiUtilities.getView(parentView, R.id.valvoza_attachments_layout);
        attachmentsLayout.setVisibility(View.GONE);
    }

    /**
     * Old rows are removed before new ones are added, so rebuilding the header does not repeat
     * attachments. The rows follow the model's vector order; an empty vector leaves an empty but
     * visible drawer.
     */
    private void showAttachments(final View parentView, AtomicMessageViewModel amViewModel) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("showAttachments() -start show attachments");
        }
        LinearLayout attachmentsLayout =(LinearLayout) UiUtilities.getView(parentView, R.id.valvoza_attachments_layout);
        attachmentsLayout.setVisibility(View.VISIBLE);
        //set the attachments items
        ScrollView attachmentsDrawerScroll =(ScrollView) UiUtilities.getView(parentView, R.id.valvoza_attachments_scroll);

        LinearLayout attachmentsDrawer = (LinearLayout)UiUtilities.getView(parentView, R.id.valvoza_attachments);
        attachmentsDrawer.removeAllViews();
        Vector<AttachmentInfoModel> attachments = amViewModel.getAttachments();
        for (AttachmentInfoModel attachment : attachments) {
            View attachmentView = createAttachmentViewToDrawer(attachment,parentView.getContext(),amViewModel);
            attachmentsDrawer.addView(attachmentView);
        }

        attachmentsDrawerScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one attachment row and a MessageViewAttachmentInfo that holds its progress bar and
     * buttons. All buttons and the cancel section must be handed to it before
     * updateAttachmentButtons() runs at the end, since that call works on them. Tapping the name
     * does the same as the load button, as both get an AttachmentLoadClickListner for the same
     * row.
     */
    private View createAttachmentViewToDrawer(AttachmentInfoModel attachmentInfo,Context context, final AtomicMessageViewModel amViewModel) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("getAttachmentViewToDrawer() -create attachment view for name :"+ attachmentInfo.mName);
        }

        // No parent is passed to inflate, which is why the class suppresses the InflateParams lint
        // warning.
        RelativeLayout layoutAttachment = (RelativeLayout)mLayoutInflater.inflate(R.layout.valvoza_view_attachment_view_save,null);
        ProgressBar  attachmentProgress = (ProgressBar)UiUtilities.getView(layoutAttachment,R.id.progress);
        MessageViewAttachmentInfo attachmentViewInfo  = new MessageViewAttachmentInfo(context,attachmentInfo, attachmentProgress);

        attachmentViewInfo.setLoaded(attachmentInfo.isLoaded());

        attachmentViewInfo.setCurrentProgress(attachmentViewInfo.m_currentProgress);


        TextView attachmentName =(TextView) UiUtilities.getView(layoutAttachment, R.id.valvoza_attachment_name);
        attachmentName.setText(attachmentInfo.mName);
        attachmentName.setTag(attachmentInfo);
        attachmentName.setClickable(true);
        attachmentName.setFocusable(false);
        attachmentName.setOnClickListener(new AttachmentLoadClickListner(amViewModel,attachmentViewInfo,m_taskTracker));
        attachmentViewInfo.mAttachmentName = attachmentName;

        TextView attachmentSize = (TextView) UiUtilities.getView(layoutAttachment, R.id.valvoza_attachment_size);
        // Size is shown in parentheses, for example "(1.2 MB)" once formatted by
        // UiUtilities.formatSize.
        attachmentSize.setText(String.format("(%s)", UiUtilities.formatSize(context, attachmentInfo.mSize)));

        Button attachmentViewButton = (Button)UiUtilities.getView(layoutAttachment, R.id.valvoza_attachment_view_button);
        // The open and info listeners are built without the attachment, so the tag is the only
        // link this code gives them to it.
        attachmentViewButton.setTag(attachmentInfo);
        attachmentViewButton.setOnClickListener(new AttachmentOpenClickListner());
        attachmentViewInfo.openButton = attachmentViewButton;


        Button attachmentSaveButton = (Button)UiUtilities.getView(layoutAttachment, R.id.valvoza_attachment_save_button);
        attachmentSaveButton.setTag(attachmentInfo);
        attachmentSaveButton.setOnClickListener(new SaveAttachmentClickListner(attachmentViewInfo));
        attachmentViewInfo.saveButton = attachmentSaveButton;

        Button attachmentInfoButton =(Button) UiUtilities.getView(layoutAttachment, R.id.valvoza_attachment_info);
        attachmentInfoButton.setTag(attachmentInfo);
        attachmentInfoButton.setOnClickListener(new AttachmentInfoClickListner());
        attachmentViewInfo.infoButton = attachmentInfoButton;

        Button attachmentLoadButton = (Button)UiUtilities.getView(layoutAttachment, R.id.valvoza_attachment_load);
        attachmentLoadButton.setTag(attachmentInfo);
        attachmentLoadButton.setOnClickListener(new AttachmentLoadClickListner(amViewModel,attachmentViewInfo,m_taskTracker));

        attachmentViewInfo.loadButton = attachmentLoadButton;

        View attachmentCancelSectionLayout = (RelativeLayout)UiUtilities.getView(layoutAttachment,R.id.valvoza_attachment_cancel_layout);

        Button attachmentCancelButton = (Button)UiUtilities.getView(layoutAttachment,R.id.valvoza_attachment_cancel);
        attachmentCancelButton.setTag(attachmentInfo);
        attachmentCancelButton.setOnClickListener(new AttachmentLoadCancelClickListner(attachmentViewInfo));


        attachmentViewInfo.setCancelSectionLayout(attachmentCancelButton, attachmentCancelSectionLayout);
        attachmentViewInfo.updateAttachmentButtons();

        return layoutAttachment;

    }

    private void setActionButtonState(View parentView, AtomicMessageViewModel amViewModel) {
        String primaryEmailId = amViewModel.getPrimaryEmailId();
        if (primaryEmailId != null) {
            Long.parseLong(primaryEmailId);
        }
    }


    /**
     * The info button shows only while the message is open, and the drawer starts in the state
     * stored on the model.
     */
    private void addInfoItemView(final View parentViewToEdit, final AtomicMessageViewModel amViewModel) {
        final TextView infoButton = (TextView) UiUtilities.getView(parentViewToEdit, R.id.email_more_info);

        boolean atomicMessageOpen = amViewModel.isAtomicMessageOpen();
        int infoVisibility =  atomicMessageOpen?View.VISIBLE:View.GONE;
        infoButton.setVisibility(infoVisibility);

        Boolean isInfoDrawerOpen =amViewModel.isInfoDrawerOpen();

        setInfoButtonState(m_infoLayoutParent == null ? m_parentView : m_infoLayoutParent, amViewModel, infoButton, isInfoDrawerOpen );
        infoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                LOG.debug("onClick() - click on more/hide button");
                // The click flips the model flag, redraws the button and drawer at once, then
                // notifies the callback so the owner can react.
                Boolean isInfoDrawerOpen =!amViewModel.isInfoDrawerOpen();
                amViewModel.setInfoDrawerOpen(isInfoDrawerOpen);
                setInfoButtonState(m_infoLayoutParent == null ? m_parentView : m_infoLayoutParent,amViewModel, infoButton, isInfoDrawerOpen);
                m_dataModelChangeCallback.onChange();
            }

        });
    }

    /**
     * Hides or shows an icon by its width rather than its visibility: GONE sets the width to 0,
     * anything else to the shared action button width. The button's parameters must be
     * RelativeLayout ones.
     */
    private void setHeaderIconVisability(View button, int buttonVisibility) {
        RelativeLayout.LayoutParams params =(RelativeLayout.LayoutParams)button.getLayoutParams();

        if (buttonVisibility == View.GONE) {
            params.width = 0;
        }
        else{
            Context context = m_currentFragment.getActivity();
            int buttonWidth = (int)context.getResources().getDimension(R.dimen.atomic_message_actions_buttons_width);
            params.width = buttonWidth;

        }
        button.setLayoutParams(params);
    }

    /**
     * The action button needs a primary id, or failing that the model's reply/forward permission,
     * and it is shown only while the header knob is open.
     */
    private void addActionsItemView(View parentViewToEdit,AtomicMessageViewModel amViewModel) {

        String primaryEmailId =amViewModel.getPrimaryEmailId();
        Boolean isHeaderKnobOpen = amViewModel.isHeaderKnobOpen();
        //If this message has no server messageId than we don't need to show any action but reply forward in the header
        boolean enableActionButton =  (primaryEmailId != null);
        if (!enableActionButton)
            enableActionButton =  amViewModel.enableReplyForwardButtons();
        //if the header is close we want to hide this action button
        int actionsVisibility = (enableActionButton && isHeaderKnobOpen)?View.VISIBLE : View.GONE;
        View button =UiUtilities.getView(parentViewToEdit, R.id.email_message_actions_action);
        setHeaderIconVisability(button, actionsVisibility);
        // When enabled but the knob is closed, the listener is still set, though the button's
        // width is 0.
        if (!enableActionButton) {
            return;
        }
        button.setOnClickListener(new AtomicMessageButtonOnClickListner(parentViewToEdit.getContext(),amViewModel,(MessageViewFragment.Callback) mCallback, m_dataModelChangeCallback,m_isOriginalMessage));
    }

    /**
     * The attachment icon shows only for a primary message with attachments. The drawer state is
     * applied even when the icon is hidden, so a stored open flag still shows the drawer.
     */
    private void addAttachmentFlagToView(View parentViewToEdit,AtomicMessageViewModel amViewModel) {

        boolean enableAttachmentsButton = (amViewModel.isPrimary() && amViewModel.hasAttachment());

        int attachactionsVisibility = (enableAttachmentsButton)?View.VISIBLE:View.GONE;

        final View attachmentButton = UiUtilities.getView(parentViewToEdit, R.id.email_message_attachment);

        setHeaderIconVisability(attachmentButton, attachactionsVisibility);

        setAttachmentButtonState(m_attachmentsLayoutParent == null ? m_parentView : m_attachmentsLayoutParent,amViewModel, attachmentButton, amViewModel.isAttachmentsDrawerOpen());

        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {

                LOG.debug("onClick() - attachment button");
                // A tap on a closed header or collapsed message opens both and forces the drawer
                // open instead of toggling. For example, a stored drawer flag of true on a
                // collapsed message stays true and the message expands. Only the model changes
                // here; the redraw comes through the callback.
                boolean wasHeaderClosed = !amViewModel.isHeaderKnobOpen();
                boolean atomicMessageClosed = !amViewModel.isAtomicMessageOpen();
                Boolean isAttachmentsDrawerOpen =!amViewModel.isAttachmentsDrawerOpen();

                //open header if it is closed
                if (wasHeaderClosed || atomicMessageClosed) {
                    amViewModel.setHeaderKnobState(true);
                    amViewModel.setAtomicMessageOpen(true);
                    isAttachmentsDrawerOpen = true;
                }

                amViewModel.setAttachmentsDrawerOpen(isAttachmentsDrawerOpen);
                m_dataModelChangeCallback.onChange();

            }
        });

    }

    /**
     * Relative time is preferred over received time. A collapsed message with a non-empty body
     * instead shows a body snippet in the same TextView, and the wider snippet width applies.
     * getPlainTextBody() must not be null, as isEmpty() is called on it.
     */
    private void addDateTimeToView(View parentViewToEdit,AtomicMessageViewModel amViewModel) {

        final TextView dateTimeView =(TextView) UiUtilities.getView(parentViewToEdit, R.id.email_message_date);
        String relativeTime = amViewModel.getRelativeTime();
        if (relativeTime != null) {
            dateTimeView.setText(amViewModel.getRelativeTime());
        }
        else{
            dateTimeView.setText(amViewModel.getReceivedTime());
        }

        int maxWidthDimenetionRes = R.dimen.valvoza_am_date_max_width;

        if (!amViewModel.isAtomicMessageOpen() && !amViewModel.getPlainTextBody().isEmpty() ) {
            addSnippetToView(parentViewToEdit, amViewModel);
            maxWidthDimenetionRes = R.dimen.valvoza_am_snippet_max_width;
        }

        int maxWidth = parentViewToEdit.getContext().getResources().getDimensionPixelSize(maxWidthDimenetionRes);
        dateTimeView.setMaxWidth(maxWidth);
    }

    /**
     * Overwrites the date text with the plain-text body; its display width is set afterwards by
     * addDateTimeToView.
     */
    private void addSnippetToView(View parentViewToEdit,AtomicMessageViewModel amViewModel) {
        final TextView dateTimeView =(TextView) UiUtilities.getView(parentViewToEdit, com.valvoza.email.R.id.email_message_date);
        dateTimeView.setText(amViewModel.getPlainTextBody());
    }



}
