/*
 * Shows a coming-soon notice in its own layout, built on MailwiseDialogV4. newInstance supplies
 * the text ids, the base onCreate reads them into fields, and onCreateView applies them. The OK
 * tap goes through the inherited onClick to onButtonClicked, which dismisses.
 */
package com.valvoza.email.activity.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvoza.email.R;

/**
 * Dialog telling the user that the Outbrain feature is coming soon.
 */
public class OutbrainCommingSoonDialog extends MailwiseDialogV4 {


    public static OutbrainCommingSoonDialog newInstance() {
        OutbrainCommingSoonDialog outbrainCommingSoonDialog =
                new OutbrainCommingSoonDialog();
        outbrainCommingSoonDialog.setRetainInstance(true);
        Bundle args = new Bundle();
        // The title id is stored, but onCreateView hides the title view.
        args.putInt(TITLE_RES_ID, R.string.comming_soon);
        args.putInt(BODY_RES_ID, R.string.outbrain_comming_soon_dialog_body);
        args.putInt(BUTTON_RES_ID, R.string.ok);
        outbrainCommingSoonDialog.setArguments(args);

        return outbrainCommingSoonDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {

        super.onCreate(savedInstanceBundle);
        setCancelable(false);
        // Runs after the base onCreate, so this style and theme replace the base's frameless
        // style. It still takes effect because the dialog is created only after onCreate.
        setStyle(STYLE_NO_TITLE, R.style.Theme_TransparentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflaterObject, ViewGroup viewGroup,
            Bundle bundle) {
        View root =
                layoutInflaterObject.inflate(R.layout.outbrain_coming_soon_dialog, viewGroup, false);

        TextView title = (TextView) root.findViewById(R.id.mailwise_dialog_title);
        title.setVisibility(View.GONE);

        TextView body = (TextView) root.findViewById(R.id.mailwise_dialog_body);
        // A zero body id leaves the body text from the layout in place.
        if (mBodyStringResId != 0) {
            body.setText(mBodyStringResId);
        }

        m_okButton = (Button) root.findViewById(R.id.mailwise_dialog_ok_button);
        m_okButton.setText(mButtonStringResId);
        m_okButton.setOnClickListener(this);

        return root;
    }
    @Override
    public void onButtonClicked() {
        dismiss();
    }

    @Override
    public String getBaseReportId() {
        return null;
    }
}
