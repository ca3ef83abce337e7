package com.valvoza.email.activity.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.emailcommon.report.context.BaseDialogFragmentV4;

import org.apache.log4j.Logger;

/**
 * Mailwise custom dialog.
 * This version is designed for class which extends FragmentV4 (otherwise use the MailwiseDialog).
 */
public abstract class MailwiseDialogV4 extends BaseDialogFragmentV4 implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(MailwiseDialogV4.class);

    protected static final String TITLE_RES_ID = "titleResId";
    protected static final String BODY_RES_ID = "bodyResId";
    protected static final String BUTTON_RES_ID = "buttonResId";
    protected int mTitleStringResId;
    protected int mBodyStringResId;
    protected int mButtonStringResId;
    /**
     * Subclasses that inflate their own layout assign this field themselves.
     */
    protected Button m_okButton;

    private void init(Bundle args) {
        if (args == null) {
            return;
        }

        mTitleStringResId = args.getInt(TITLE_RES_ID, 0);
        mBodyStringResId = args.getInt(BODY_RES_ID, 0);
        mButtonStringResId = args.getInt(BUTTON_RES_ID, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setCancelable(false);
        // Set a frameless, not-cancelable dialog.
        setStyle(STYLE_NO_FRAME, 0);
        setRetainInstance(true);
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
        View root =
            layoutInflaterObject.inflate(R.layout.mailwise_dialog, viewGroup, false);

        TextView title = (TextView) root.findViewById(R.id.mailwise_dialog_title);
        // The title and button ids must be real string resources, since setText(int) resolves
        // them. A body id of 0 leaves the body unset.
        title.setText(mTitleStringResId);

        TextView body = (TextView) root.findViewById(R.id.mailwise_dialog_body);
        if (mBodyStringResId != 0) {
            body.setText(mBodyStringResId);
        }

        m_okButton = (Button) root.findViewById(R.id.mailwise_dialog_ok_button);
        m_okButton.setText(mButtonStringResId);
        m_okButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View view) {
        // The ok button has click listener here.
        // Each child (dialog) will implement what to do when button is clicked.
        switch (view.getId()) {
        // If the user clicks the OK/cancel button
        case R.id.mailwise_dialog_ok_button:
            LOG.info("onClick() - button clicked");
            // Only the OK button is forwarded to onButtonClicked.
            onButtonClicked();
            break;
        default:
            // Nothing!!!
            break;
        }
    }

    // The child which extends this class will implement the logic to run when button is clicked here.
    public void onButtonClicked() {
    }

}
