package com.valvoza.email.activity.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;

import org.apache.log4j.Logger;

/**
 * Mailwise custom dialog designed in the Mailwise style.
 * This version is designed for class which extends Fragment (otherwise use the MailwiseDialogV4).
 */
public abstract class MailwiseDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(MailwiseDialog.class);

    /**
     * Argument keys read by init. Subclasses store string resource ids under them.
     */
    protected static final String TITLE_RES_ID = "titleResId";

    protected static final String BODY_RES_ID = "bodyResId";

    protected static final String BUTTON_RES_ID = "buttonResId";

    protected int mTitleStringResId;

    protected int mBodyStringResId;

    protected int mButtonStringResId;

    protected Button mOkButton;

    private void init(Bundle args) {
        // With no arguments, all three resource ids stay 0.
        if (args == null) {
            return;
        }

        // Set the dialog's parameters
        mTitleStringResId = args.getInt(TITLE_RES_ID, 0);
        mBodyStringResId = args.getInt(BODY_RES_ID, 0);
        mButtonStringResId = args.getInt(BUTTON_RES_ID, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {

        super.onCreate(savedInstanceBundle);

        // Set a frameless, not-cancelable dialog.
        setStyle(STYLE_NO_FRAME, R.style.Theme_CustomDialog);
        setCancelable(false);
        // The instance survives configuration changes. See onDestroyView for how the retained
        // dialog stays open.
        setRetainInstance(true);

        // Init parameters
        init(getArguments());
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is torn down during a configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflaterObject, ViewGroup viewGroup,
            Bundle bundle) {
        View root = layoutInflaterObject.inflate(R.layout.mailwise_dialog, viewGroup, false);

        // Set the texts
        TextView title = (TextView) root.findViewById(R.id.mailwise_dialog_title);
        // setText(int) resolves the id, so title and button ids must be real string resources.
        // Only the body may be 0, which leaves it unset.
        title.setText(mTitleStringResId);

        TextView body = (TextView) root.findViewById(R.id.mailwise_dialog_body);
        if (mBodyStringResId != 0) {
            body.setText(mBodyStringResId);
        }

        // Set the button
        mOkButton = (Button) root.findViewById(R.id.mailwise_dialog_ok_button);
        mOkButton.setText(mButtonStringResId);
        mOkButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View view) {
        /* The ok button has click listener here.
         * Each child (dialog) will implement what to do when button is clicked.
         */
        switch (view.getId()) {
        // If the user clicks the OK/cancel button
        case R.id.mailwise_dialog_ok_button:
            LOG.info("onClick() - button clicked");
            // Only the OK button reaches the subclass. Clicks on any other view are ignored.
            onButtonClicked();
            break;
        default:
            // Nothing!!!
            break;
        }
    }

    /**
     * The child which extends this class will implement the logic to run when button is clicked here.
     */
    public abstract void onButtonClicked();
}
