package com.valvoza.email.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.ui.activity.callbacks.IMessagesPopupBuilderCallback;

import org.apache.log4j.Logger;

/**
 * A class builds a general message popup that can show an image, message, accept button and a cancel button.
 *
 */
public class MessagesPopupBuilder {
    private static Logger LOG = Logger.getLogger(MessagesPopupBuilder.class);

    ImageView   mIcon;
    RelativeLayout mMessagePopupLayout;
    TextView mMessageTextView;
    ImageButton mAcceptButton;
    ImageButton mCloseButton;


    /**
     * @param parentView - the view that are the ancestor of the message popup layouts.
     */
    public MessagesPopupBuilder(View parentView) {
        mIcon              = (ImageView)parentView.findViewById(R.id.popup_message_icon);
        mMessagePopupLayout = (RelativeLayout) parentView.findViewById(R.id.message_popup_layout);
        // The text view and buttons are looked up inside the popup layout, so parentView must
        // contain message_popup_layout or this line throws a NullPointerException.
        mMessageTextView = (TextView) mMessagePopupLayout.findViewById(R.id.popup_message_text);
        mAcceptButton = (ImageButton) mMessagePopupLayout.findViewById(R.id.popup_accept_button);
        mCloseButton  = (ImageButton) mMessagePopupLayout.findViewById(R.id.popup_close_button);
    }

    /**
     * Shows the messages popup with the given params.
     * @param iconResId
     * @param message
     * @param callback - if null , then the accept and cancel buttons will be hidden.
     */
    public void showMessagesPopup(int iconResId, String message, final IMessagesPopupBuilderCallback callback) {
        if (LOG.isInfoEnabled()) {
            LOG.info("showMessagesPopup() - we now display the 'Download all images?' popup");
        }

        // load the image and text to set on the popup:
        mIcon.setImageResource(iconResId);
        mMessageTextView.setText(message);
        mMessagePopupLayout.setVisibility(View.VISIBLE);

        // Without a callback the popup has no button to close it.
        if (callback == null) {
            mAcceptButton.setVisibility(View.GONE);
            mCloseButton.setVisibility(View.GONE);
        } else {
            // buttons may have been hidden by an earlier call without a callback
            mAcceptButton.setVisibility(View.VISIBLE);
            mCloseButton.setVisibility(View.VISIBLE);
            // Each call replaces both listeners, so only the latest callback is invoked. A later
            // call with a null callback keeps the old listeners but hides the buttons, so they
            // cannot fire.
            mAcceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is hidden before the callback runs, so a callback that calls
                    // showMessagesPopup again leaves the new popup visible instead of having it
                    // hidden right after.
                    mMessagePopupLayout.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.onAccept();
                    }
                }
            });
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMessagePopupLayout.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.onClose();
                    }
                }
            });

        }
    }
}
