/*
 * Shows a text-to-speech license agreement as an AlertDialog whose accept button stays disabled
 * until the agreement checkbox is ticked. Accepting stores the acceptance in Preferences and then
 * forwards to an optional caller listener, while canceling finishes the hosting activity.
 * Listeners should be set before the dialog is created, because the decline listener is handed to
 * the builder only once.
 */
package com.valvoza.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;
import com.valvoza.ui.R;

public class TTSEulaDialog extends BaseDialogFragment {
    
    private DialogInterface.OnClickListener mPositiveClickListener;
    private DialogInterface.OnClickListener mNegativeClickListener;
    private TextView mTextView;
    private CheckBox mAgreeCheckBox;

    public static TTSEulaDialog newInstance(){
        return new TTSEulaDialog();
    }
    
    /**
     * Read only when onCreateDialog builds the dialog, so a listener set after that point is not
     * attached to the decline button.
     */
    public void setOnNegativeClickListener(DialogInterface.OnClickListener negativeListener){
        mNegativeClickListener = negativeListener;
    }
    
    /**
     * Looked up at click time, so it may be set or replaced any time before the user accepts; null
     * is allowed.
     */
    public void setOnPositiveClickListener(DialogInterface.OnClickListener positiveListener){
        mPositiveClickListener = positiveListener;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Context context = getActivity();
        final LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.tts_eula_dialog, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
        .setCancelable(false)
        .setTitle(R.string.tts_eula_title)
        .setView(view)
        .setPositiveButton(
            R.string.tts_eula_positive_button,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Acceptance is persisted before the caller's listener runs, so a listener
                    // that checks the preference already sees it set.
                    Preferences.getPreferences(context)
                    .setTTSEulaAccepted();
                    if (mPositiveClickListener != null){
                        mPositiveClickListener.onClick(dialog, which);
                    }
                }
            })
            .setNegativeButton(
                R.string.tts_eula_negative_button,
                mNegativeClickListener);
        
        // Keeps this fragment instance, and the listeners held in its fields, across activity
        // recreation.
        setRetainInstance(true);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        
        
        mAgreeCheckBox = (CheckBox) view.findViewById(R.id.tts_eula_agree);
        mAgreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The button lookup works here because the checkbox can only be toggled once the
                // dialog is on screen; unticking disables accept again.
                dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(isChecked);
            }
        });
        
        mTextView = (TextView) view.findViewById(R.id.tts_eula_checkbox_value);
        // The label is parsed as HTML and given a link movement method so links inside it can be
        // tapped.
        mTextView.setText(Html.fromHtml(context.getString(R.string.tts_eula_checkbox)));
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
      //Disable the positive button by default, until the user accepts the eula
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            // Accept begins disabled on show; only the checkbox listener enables it.
            @Override
            public void onShow(DialogInterface dialog)
            {
                ((AlertDialog) dialog).getButton(
                    AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(false);
            }
        });
        return dialog;
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Canceling the agreement closes the whole screen, not just the dialog.
        getActivity().finish();
    }

    @Override
    public String getBaseReportId() {
        // Fixed identifier this dialog supplies to BaseDialogFragment.
        return "tts_eula_SCR";
    }
}
