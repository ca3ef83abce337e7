/*
 * Shows an AlertDialog with an optional title, an optional message and up to three buttons. The
 * newInstance factories pack every setting into the fragment's argument Bundle, onCreate copies
 * them into fields, and onCreateDialog builds the dialog from those fields. Because the settings
 * live in the arguments, the framework can restore them when it recreates the fragment. Each
 * button press goes to onClick, which forwards it to a Parcelable OnDialogButtonClicked listener
 * carried in the same Bundle and then dismisses the dialog.
 */
package com.valvoza.emailcommon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import org.apache.log4j.Logger;

public class GeneralMessageDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    
    private static Logger                       log                     = Logger.getLogger(GeneralMessageDialogFragment.class);
    
    /**
     * Bundle keys for each setting; a factory and onCreate must use the same key for a value, or
     * onCreate reads the Bundle default instead.
     */
    private static final String DIALOG_TITLE                     = "dialog_title",
            DIALOG_MESSAGE                                      = "dialog_message",
    NEED_OK_BUTTON				= "need_ok_button",
    OK_BUTTON_RES_ID			= "ok_button_res_id",
    NEED_CANCEL_BUTTON			= "need_cancel_button",
    CANCEL_BUTTON_RES_ID		= "cancel_button_res_id",
    NEED_NEUTRAL_BUTTON			= "need_neutral_button",
    NEUTRAL_BUTTON_RES_ID		= "neutral_button_res_id",
    BUTTONS_LISTENER			= "Button_listener";
    
    /**
     * Filled from the arguments in onCreate; a button is added only when its need flag is true,
     * and it takes its label from the matching resource ID.
     */
    protected boolean   mNeedOkButton, mNeedCancelButton, mNeedNeutralButton;
    protected int 		mOkButtonResId, mCancelButtonResId, mNeutralButtonResId;
    protected String mDialogTitle, mDialogMessage;
    protected OnDialogButtonClicked mButtonsListener;
    
    /**
     * Builds a dialog with at most OK and Cancel. The neutral keys are never written, so onCreate
     * reads false and 0 for them and shows no neutral button.
     */
    public static  GeneralMessageDialogFragment newInstance (String title,String message, OnDialogButtonClicked buttonListener, boolean needOkButton, int okButtonResID, boolean needCancelButton, int cancelResId){
        GeneralMessageDialogFragment dialogFragment = new GeneralMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE, title);
        args.putString(DIALOG_MESSAGE, message);
        addOkButton(needOkButton, okButtonResID, args);
        addCancelButton(needCancelButton, cancelResId, args);
        args.putParcelable(BUTTONS_LISTENER, buttonListener);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }
    
    /**
     * Same as the two-button factory, but it also stores the neutral button's flag and resource
     * ID.
     */
    public static GeneralMessageDialogFragment newInstance (String title,String message, OnDialogButtonClicked clickedListener, 
    														boolean needOkButton, int okButtonResID,
    														boolean needCancelButton, int cancelResId,
    														boolean needNeutral, int neutralResId){
    	GeneralMessageDialogFragment dialogFragment = new GeneralMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE, title);
        args.putString(DIALOG_MESSAGE, message);
        addOkButton(needOkButton, okButtonResID, args);
        addCancelButton(needCancelButton, cancelResId, args);
        addNeutralButton(needNeutral, neutralResId, args);
        args.putParcelable(BUTTONS_LISTENER, clickedListener);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }
    
    /**
     * Each helper writes a flag and resource ID pair; the ID is stored even when the flag is
     * false, and it is then never applied.
     */
    private static void addCancelButton(boolean needCancelButton, int cancelResId,Bundle args) {
    	args.putBoolean(NEED_CANCEL_BUTTON, needCancelButton);
    	args.putInt(CANCEL_BUTTON_RES_ID, cancelResId);
	}
    
    private static void addOkButton(boolean needOkButton,int okButtonResID, Bundle args) {
    	args.putBoolean(NEED_OK_BUTTON, needOkButton);
    	args.putInt(OK_BUTTON_RES_ID, okButtonResID);
	}
    
    private static void addNeutralButton(boolean needNeutralButton,int neutralButtonResID, Bundle args) {
    	args.putBoolean(NEED_NEUTRAL_BUTTON, needNeutralButton);
    	args.putInt(NEUTRAL_BUTTON_RES_ID, neutralButtonResID);
	}

	/**
	 * Expects arguments set by a newInstance factory, because every field is read through
	 * getArguments(). The Holo Light theme with STYLE_NORMAL is set here, before onCreateDialog
	 * runs.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDialogTitle = getArguments().getString(DIALOG_TITLE);
        mDialogMessage = getArguments().getString(DIALOG_MESSAGE);
        mNeedOkButton = getArguments().getBoolean(NEED_OK_BUTTON);
        mOkButtonResId = getArguments().getInt(OK_BUTTON_RES_ID);
        mNeedCancelButton = getArguments().getBoolean(NEED_CANCEL_BUTTON);
        mCancelButtonResId = getArguments().getInt(CANCEL_BUTTON_RES_ID);
        mNeedNeutralButton = getArguments().getBoolean(NEED_NEUTRAL_BUTTON);
        mNeutralButtonResId = getArguments().getInt(NEUTRAL_BUTTON_RES_ID);
        mButtonsListener = getArguments().getParcelable(BUTTONS_LISTENER);
        int style = DialogFragment.STYLE_NORMAL;
        int theme = android.R.style.Theme_Holo_Light;
        setStyle(style, theme);
        
        
    }
    
    /**
     * Extends Parcelable so the listener can travel in the argument Bundle; onClick calls one
     * method for each of the three button kinds.
     */
    public interface  OnDialogButtonClicked extends Parcelable{
        void onPressOkButton();
        void onPressCancelButton();
        void onNeutralButton();
    }
    
    /**
     * The title and message are set only when non-null, so a dialog may show buttons alone.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        if(log.isDebugEnabled()){
            log.debug("onCreateDialog() - create a general dialog ");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if(mDialogTitle != null){
        	builder.setTitle(mDialogTitle);
        }
        if(mDialogMessage != null){
        	builder.setMessage(mDialogMessage);
        }
        if(mNeedOkButton){
        	// The fragment itself is the click listener for every button, so all presses are
        	// handled in onClick.
        	builder.setPositiveButton(mOkButtonResId, this);
        }
        if(mNeedCancelButton){
        	builder.setNegativeButton(mCancelButtonResId, this);
        }
        if(mNeedNeutralButton){
        	builder.setNeutralButton(mNeutralButtonResId, this);
        }
        return builder.create();
    }
    
    /**
     * Maps the builder's button constants to listener calls. With a null listener, or with any
     * other value, no call is made, but the dialog is still dismissed.
     */
    @Override
    public void onClick(DialogInterface dialog, int bttonClicked) {
        switch (bttonClicked) {
        
        case Dialog.BUTTON_POSITIVE:
            if (log.isDebugEnabled()) {
                log.debug("onClick() - user press positive button ");
            }
            if (mButtonsListener != null) {
            	mButtonsListener.onPressOkButton();
            }
            break;
        case Dialog.BUTTON_NEGATIVE:
            if (log.isDebugEnabled()) {
                log.debug("onClick() - user press negative button ");
            }
            if (mButtonsListener != null) {
                mButtonsListener.onPressCancelButton();
            }
            break;
        case Dialog.BUTTON_NEUTRAL:
            if (log.isDebugEnabled()) {
                log.debug("onClick() - user press neutral button ");
            }
            if (mButtonsListener != null) {
                mButtonsListener.onNeutralButton();
            }
            break;
        }
        dismiss();
    }

}
