/*
 * Shows a modal that asks for a bypass code and compares the entry with a fixed constant; on a
 * match it records in Preferences that the code was entered, then closes. newInstance stores title
 * and message resource ids in the arguments. onCreateDialog builds the AlertDialog and inflates
 * the message and password views into it. onStart then takes over the positive button so that a
 * wrong code leaves the dialog open. The negative button uses the DialogInterface callback and
 * only dismisses, and each tap and check result is reported through logEvent.
 */
package com.valvoza.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ExchangeAccountBypassDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private static Logger LOG = Logger.getLogger(ExchangeAccountBypassDialogFragment.class);
    
    /**
     * An entry is accepted only when it equals this string exactly; nothing is trimmed, so the
     * right digits with a trailing space fail.
     */
    private static final String EXCHANGE_BYPASS_CODE = "27182"; 
    
    /**
     * These are argument keys, and the values stored under them are resource ids, not literal
     * text.
     */
    public static final String BYPASS_TITLE = "title";
    public static final String BYPASS_MESSAGE =  "message";
    
    /**
     * Both views are assigned in onCreateDialog and read later by checkCode, so they stay null
     * until the dialog has been built.
     */
    private EditText       mPasswordEditText      = null;
    private TextView mBypassMessageTextView = null;
    
    /**
     * The caller passes string resource ids, and the fragment resolves them itself when the dialog
     * is built.
     */
    public static ExchangeAccountBypassDialogFragment newInstance(int titleId, int messageId) {
        ExchangeAccountBypassDialogFragment fragment = new ExchangeAccountBypassDialogFragment();

        Bundle bundle = new Bundle();
        
        bundle.putInt(BYPASS_TITLE, titleId);
        bundle.putInt(BYPASS_MESSAGE, messageId);

        fragment.setArguments(bundle);

        return fragment;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId = getArguments().getInt(BYPASS_TITLE);
        int messageId = getArguments().getInt(BYPASS_MESSAGE);
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(titleId);
        alertDialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.okay_action), null); // We handle it on onStart() to support not-closing dialog 
        alertDialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.cancel_action), this);
        
        // The frame is set as the content before create() so the layout can be inflated into it
        // afterwards with the dialog's own inflater.
        FrameLayout frameView = new FrameLayout(getActivity());
        alertDialogBuilder.setView(frameView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        LayoutInflater layoutInflater = alertDialog.getLayoutInflater();
        // With frameView passed as the root, the layout is attached to it and frameView itself is
        // returned, so the lookups below search inside it.
        View dialogLayout = layoutInflater.inflate( R.layout.account_setup_basics_bypass_exchange, frameView);
        
        mBypassMessageTextView = (TextView) dialogLayout.findViewById(R.id.bypass_exchange_message);
        String bypassMessage = getActivity().getResources().getString(messageId);
        // The message resource may carry HTML markup; fromHtml turns it into styled spans, and the
        // movement method makes its links respond to taps.
        mBypassMessageTextView.setText(Html.fromHtml(bypassMessage));
        mBypassMessageTextView.setMovementMethod(LinkMovementMethod.getInstance()); // To start activity when user taps a link
        
        mPasswordEditText = (EditText) dialogLayout.findViewById(R.id.bypass_exchange_password);
        
        return alertDialog;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment shows the dialog in super.onStart(), so the buttons exist by now;
        // getDialog() can still be null when no dialog is shown.
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null)
        {
            Button positiveButton = (Button) alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            // A listener set directly on the Button replaces AlertDialog's own handling, so
            // tapping OK no longer dismisses; only handleCorrectBypassCode closes the dialog.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Log that the user tapped on the positive button in the bypass dialog 
                    logEvent("bypass_exchange_SCR_PAR", "on_button_click_ACT", "yes_BTN");
                    checkCode();
                }
            });
        }   
    }

    private void cancelByPass() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("cancelByPass() - user press negative button - dismiss popup. ");
        }
        
        dismiss();
    }
    
    private void checkCode() {
        if (LOG.isInfoEnabled()) {
            LOG.info("checkCode() - check user bypass code.");
        }
        
        String bypassCode = mPasswordEditText.getText().toString();
        // An empty entry goes to the failure branch, which clears the field and logs "failure"
        // just as a wrong code does.
        if (StringUtils.isNotEmpty(bypassCode) && EXCHANGE_BYPASS_CODE.equals(bypassCode)) {
            // User enter correct bypass code
            handleCorrectBypassCode(bypassCode);
        }
        else {
            // user enter wrong code
            handleIncorrectBypassCode();
        }
        
    }

    private void handleCorrectBypassCode(String bypassCode) {
        if (LOG.isInfoEnabled()) {
            LOG.info("handleCorrectBypassCode() - user enter bypass code.");
        }
        
        logEvent("bypass_exchange_SCR_PAR", "bypass_exchange_ACT", "success");
        // The flag is saved before dismiss, so it is already set when the dialog goes away.
        Preferences.getPreferences(getActivity()).setExchangeBypassCodeEntered();
        dismiss();
    }

    private void handleIncorrectBypassCode() {
        if (LOG.isInfoEnabled()) {
            LOG.info("handleIncorrectBypassCode() - user enter wrong bypass code.");
        }
        
        logEvent("bypass_exchange_SCR_PAR", "bypass_exchange_ACT", "failure");
        // The field is cleared and the error is shown on it, and the dialog stays open so the user
        // can try again with no limit on attempts.
        mPasswordEditText.setText("");
        mPasswordEditText.setError(getString(R.string.exchange_bypass_invalid_code));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the negative button uses this listener, because the positive one was given a null
        // listener and is then overridden, so any other value of which is ignored.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Log that the user tapped on the negative button in the bypass dialog 
                logEvent("bypass_exchange_SCR_PAR", "on_button_click_ACT", "no_BTN");
                cancelByPass();
                break;
            default:
                break;
        }
        
    }

    @Override
    public String getBaseReportId() {     
        // The base class reports under this id, and it matches the prefix of the screen parameter
        // used in the logEvent calls.
        return "bypass_exchange_SCR"; 
    }
    
    
}
