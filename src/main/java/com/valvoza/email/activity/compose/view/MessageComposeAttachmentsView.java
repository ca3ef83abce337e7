/*
 * Shows the compose screen's attachment rows and sends delete clicks back to the compose view
 * model. Each view model event (onDataBound, onChangState, onAddRemoveAttachment) triggers a full
 * rebuild posted to the main thread. The rebuild clears the container, adds one row per regular
 * attachment and then one per Dropbox attachment, and hides the outer container when no rows
 * remain. Each delete icon is tagged with its row, and each row with its file name, so a click
 * resolves to a name passed to removeAttachment or removeDropboxAttachment.
 */
package com.valvoza.email.activity.compose.view;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.viewmodel.IComposeAttachmnetViewModelEvent;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModel;
import com.valvoza.emailcommon.provider.EmailContent;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.log4j.Logger;

public class MessageComposeAttachmentsView implements IComposeAttachmnetViewModelEvent, View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(MessageComposeAttachmentsView.class);
    /**
     * Reference back to the compose view model
     */
    private WeakReference<IComposeViewModel> mViewModel;

    private LayoutInflater mLayoutInflater;

    /**
     * A content view containing all attachment views, so they can be all removed when the message view changes
     */
    private ViewGroup mAttachmentContentView;

    private View mAttachmentContainer;

    public MessageComposeAttachmentsView(LayoutInflater inflater, View parent, IComposeViewModel viewModel) {
        // The view model is held only weakly, so this view does not keep it reachable; each later
        // get() relies on it still being alive.
        mViewModel = new WeakReference<IComposeViewModel>(viewModel);
        mLayoutInflater = inflater;
        // The parent layout must contain the attachments and attachment_container ids; the
        // container starts hidden while the list has no children.
        initViews(parent);
    }

    private void initViews(View parent) {
        mAttachmentContentView = (ViewGroup) UiUtilities.getView(parent, R.id.attachments);
        mAttachmentContainer = UiUtilities.getView(parent, R.id.attachment_container);
        updateAttachmentContainer();
    }

    private void updateAttachmentContainer() {
        // GONE rather than INVISIBLE, so an empty attachment area takes no space.
        mAttachmentContainer.setVisibility(mAttachmentContentView.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    private void updateAttachmentUi(final IComposeMessageModel dataModel) {
        // Posting to the main Looper lets events arrive from any thread while view changes happen
        // on the UI thread; queued rebuilds run in order, and the last one decides what is shown.
        Handler mHandler = new Handler(Looper.getMainLooper());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("updateAttachmentUi() - start..");
                }

                // Every rebuild starts from an empty container, so rows for removed attachments
                // disappear and none are duplicated.
                mAttachmentContentView.removeAllViews();
                addAttachmentViews(dataModel);
                addDropboxAttachmentViews(dataModel);

                updateAttachmentContainer();

                if (LOG.isDebugEnabled()) {
                    LOG.debug("updateAttachmentUi() - ends..");
                }
            }
        });
    }

    private void addDropboxAttachmentViews(IComposeMessageModel dataModel) {
        EmailContent.DropboxAttachment[] attachments = dataModel.getDropboxAttachmnets();

        if (attachments == null) {
            return;
        }

        for (EmailContent.DropboxAttachment attachment : attachments) {
            // Inflated against the container for layout params but with attachToRoot false, so the
            // row is added only by the explicit addView below.
            View view = mLayoutInflater.inflate(R.layout.dropbox_attachment, mAttachmentContentView, false);
            TextView nameView = (TextView) UiUtilities.getView(view, R.id.attachment_name);
            ImageView delete = (ImageView) UiUtilities.getView(view, R.id.remove_dropbox_attachment);
            // Connect up Delete button
            delete.setOnClickListener(this);
            // The delete icon's tag is the row, and the row's tag (set below) is the file name;
            // onDeleteDropboxAttachmentClicked follows this chain. Dropbox rows always get a
            // working delete icon.
            delete.setTag(view);
            TextView sizeView = (TextView) UiUtilities.getView(view, R.id.attachment_size);
            ProgressBar progress = (ProgressBar) UiUtilities.getView(view, R.id.progress);
            // Hands this row's ProgressBar to the attachment's linkable progress object, so each
            // rebuild links it to the newly inflated bar.
            attachment.getLinkableProgressBar().linkToProgressBar(progress);

            nameView.setText(attachment.mAttachment.mFileName);
            // A size such as 2048 is shown through UiUtilities.formatSize; zero or a negative size
            // hides the label with GONE.
            boolean hasKnownSize = attachment.mAttachment.mSize > 0;
            if (hasKnownSize) {
                sizeView.setText(UiUtilities.formatSize(mAttachmentContentView.getContext(), attachment.mAttachment.mSize));
            } else {
                sizeView.setVisibility(View.GONE);
            }

            view.setTag(attachment.mAttachment.mFileName);

            mAttachmentContentView.addView(view);
        }
    }

    private void addAttachmentViews(IComposeMessageModel dataModel) {
        List<EmailContent.Attachment> attachments = dataModel.getAttachmnets();

        if (attachments == null) {
            return;
        }

        for (EmailContent.Attachment attachment : attachments) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("updateAttachmentUi() - attachment is " + attachment.toNonPrivateString());
            }

            // Attachments with flag 0x100 set may not be removed
            boolean allowDelete = ((attachment.mFlags & 0x100) == 0);
            View view = mLayoutInflater.inflate(R.layout.attachment, mAttachmentContentView, false);
            TextView nameView = (TextView) UiUtilities.getView(view, R.id.attachment_name);
            ImageView delete = (ImageView) UiUtilities.getView(view, R.id.remove_attachment);
            TextView sizeView = (TextView) UiUtilities.getView(view, R.id.attachment_size);
            nameView.setText(attachment.mFileName);
            boolean hasKnownSize = attachment.mSize > 0;
            if (hasKnownSize) {
                sizeView.setText(UiUtilities.formatSize(mAttachmentContentView.getContext(), attachment.mSize));
            } else {
                sizeView.setVisibility(View.GONE);
            }

            if (allowDelete) {
                // Connect up Delete button
                delete.setOnClickListener(this);
                delete.setTag(view);
            } else {
                // INVISIBLE keeps the icon's space in the row layout, and no click listener is
                // attached, so the row cannot be removed from here.
                delete.setVisibility(View.INVISIBLE);
            }

            view.setTag(attachment.mFileName);

            mAttachmentContentView.addView(view);
        }

        // Refreshes the container here too; the posted rebuild refreshes it again after the
        // Dropbox rows are added.
        updateAttachmentContainer();
        if (LOG.isDebugEnabled()) {
            LOG.debug("updateAttachmentUi() - ends..");
        }
    }

    /**
     * All new views on this view mode must register as listener to viewmodel in order to get notified.
     * this method will be called after all views are being ready and your own code is invoked
     */
    @Override
    public void onDataBound(IComposeMessageModel dataModel) {
        updateAttachmentUi(dataModel);
    }

    @Override
    public void onChangState() {
        // The model is read again from the view model on each of these events rather than kept
        // from onDataBound.
        updateAttachmentUi(mViewModel.get().getModel());
    }

    @Override
    public void onAddRemoveAttachment() {
        updateAttachmentUi(mViewModel.get().getModel());
    }

    @Override
    public void onClick(View view) {
        // Only the two delete icon ids are handled; clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.remove_attachment:
                onDeleteAttachmentIconClicked(view);
                break;
            case R.id.remove_dropbox_attachment:
                onDeleteDropboxAttachmentClicked(view);
                break;
            default:
                break;
        }
    }

    /**
     * Handler for clicking on a trashcan icon. The tag of the icon holds the actual attachment
     * view, and the tag of that view holds the attachment file name, which is used to remove it.
     * 
     * @param delButtonView the "remove attachment button" view
     */
    private void onDeleteAttachmentIconClicked(View delButtonView) {
        View attachmentView = (View) delButtonView.getTag();
        // Removal is keyed by file name alone, as that is the only value stored on the row.
        final String attachmentFileName = (String) attachmentView.getTag();

        mViewModel.get().removeAttachment(attachmentFileName);
    }

    private void onDeleteDropboxAttachmentClicked(View delButtonView) {
        View attachmentView = (View) delButtonView.getTag();
        final String attachmentFileName = (String) attachmentView.getTag();

        // clicked remove DropboxAttachment

        mViewModel.get().removeDropboxAttachment(attachmentFileName);
    }

}
