/*
 * Relays the buttons of a general message dialog to one registered ISaveDiscardListner: OK calls
 * onSave, cancel calls onDiscard, and the neutral button does nothing. The object holds a single
 * listener slot that register overwrites and unregister or clearListners empties, so
 * getListnersCount returns only 0 or 1. Parceling carries no state, so a copy rebuilt through
 * CREATOR starts empty and needs register again before clicks reach anyone.
 */
package com.valvoza.email.activity.compose.view;

import android.os.Parcel;
import android.os.Parcelable;

import com.valvoza.email.activity.compose.mvvm.IRegistration;
import com.valvoza.email.activity.compose.view.listner.ISaveDiscardListner;
import com.valvoza.emailcommon.activity.GeneralMessageDialogFragment;

import org.apache.log4j.Logger;

public class SaveOrDiscardDialogListener implements GeneralMessageDialogFragment.OnDialogButtonClicked, IRegistration<ISaveDiscardListner> {

    private static Logger LOG = Logger.getLogger(SaveOrDiscardDialogListener.class);

    public static final Parcelable.Creator<SaveOrDiscardDialogListener> CREATOR = new Parcelable.Creator<SaveOrDiscardDialogListener>() {
        @Override
        public SaveOrDiscardDialogListener createFromParcel(Parcel source) {
            return new SaveOrDiscardDialogListener(source);
        }

        @Override
        public SaveOrDiscardDialogListener[] newArray(int size) {
            return new SaveOrDiscardDialogListener[size];
        }
    };

    /**
     * Single slot; while it is null, both button handlers log a warning and return without calling
     * anything.
     */
    private ISaveDiscardListner mListner = null;

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

    public SaveOrDiscardDialogListener() {
    }

    private SaveOrDiscardDialogListener(Parcel source) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void onPressOkButton() {
        if ( mListner == null ) {
            LOG.warn("onPressOkButton() - listner is NULL") ;
            return;
        }
        if ( LOG.isInfoEnabled() ) {
            LOG.info("onPressOkButton() - user press OK button") ;
        }
        mListner.onSave();
    }

    @Override
    public void onPressCancelButton() {
        if ( mListner == null ) {
            LOG.warn("onPressCancelButton() - listner is NULL") ;
            return;
        }
        if ( LOG.isInfoEnabled() ) {
            LOG.info("onPressCancelButton() - user press cancel button") ;
        }
        // Cancel maps to onDiscard; the listener's onCancel is not called from this class.
        mListner.onDiscard();
    }

    @Override
    public void onNeutralButton() {

    }

    /**
     * Registers a listner, replacing any previous one.
     */
    @Override
    public void register(ISaveDiscardListner listner) {
        mListner = listner;
    }

    /**
     * Unregisters the listner from this object.
     */
    @Override
    public void unregister(ISaveDiscardListner listner) {
        mListner = null;
    }

    @Override
    public void clearListners() {
        mListner = null;
    }


    /**
     * Gets the number of registered listners.
     */
    @Override
    public int getListnersCount() {
        if ( mListner != null )
        {
            return 1;
        }
        return 0;
    }
}
