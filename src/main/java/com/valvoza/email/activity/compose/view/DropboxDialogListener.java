/*
 * Routes the Dropbox attachment request dialog's OK and Cancel presses to registered listeners
 * through one lazily created instance obtained from getInstance. Listeners join through register
 * and leave through unregister or clearListners. An OK press calls onSend on each listener at once
 * and drops it from the set, so each registration gets at most one send. A Cancel press posts
 * onCancel for each listener to the calling thread's Looper and keeps them registered.
 */
package com.valvoza.email.activity.compose.view;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.valvoza.email.activity.compose.mvvm.IRegistration;
import com.valvoza.email.activity.compose.view.listner.IDropboxDialogButtonsListner;
import com.valvoza.email.activity.dialog.DropboxAttachmentRequestDialog;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Controller that is responsible to listen to the buttons of the Dropbox Attachment Request
 * dialog, and deliver the data to the registered listners
 * 
 */
public class DropboxDialogListener implements
        DropboxAttachmentRequestDialog.OnDialogButtonClicked, IRegistration<IDropboxDialogButtonsListner> {
    private static Logger LOG = Logger.getLogger(DropboxDialogListener.class);
    /**
     * Created on the first getInstance call and kept in a static field; with both constructors
     * private, getInstance and the Parcel CREATOR are the only ways to get an instance.
     */
    private static DropboxDialogListener mDropboxDialogListener = null;

    // This is the Parcelable class's CREATOR field
    public static final Parcelable.Creator<DropboxDialogListener> CREATOR = new Parcelable.Creator<DropboxDialogListener>() {
        // The Parcel carries no state, so this builds a new instance apart from the singleton,
        // with an empty listener set.
        public DropboxDialogListener createFromParcel(Parcel in) {
            return new DropboxDialogListener(in);
        }

        public DropboxDialogListener[] newArray(int size) {
            return new DropboxDialogListener[size];
        }
    };

    public HashSet<IDropboxDialogButtonsListner> mListenerSet = new HashSet<IDropboxDialogButtonsListner>();

    public static DropboxDialogListener getInstance() {
        if (mDropboxDialogListener == null) {
            mDropboxDialogListener = new DropboxDialogListener();
        }

        return mDropboxDialogListener;
    }

    /**
     * Writes object data to a Parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    private DropboxDialogListener() {
    }

    /**
     * Reconstructs object data from a Parcel
     */
    private DropboxDialogListener(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void onPressOkButton() {
        // The set is empty after clearListners; then a press is only logged.
        if (mListenerSet == null || mListenerSet.isEmpty()) {
            LOG.warn("onPressOkButton() - listner is NULL");

            return;
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("onPressOkButton() - user press OK button");
        }

        // The iterator's remove drops each listener right after its onSend; registering or
        // unregistering during onSend changes the set under the iterator and may throw
        // ConcurrentModificationException.
        Iterator<IDropboxDialogButtonsListner> iter = mListenerSet.iterator();
        while (iter.hasNext()) {
            IDropboxDialogButtonsListner listener = iter.next();
            listener.onSend(listener);
            iter.remove();
        }
    }

    @Override
    public void onPressCancelButton() {
        if (mListenerSet == null || mListenerSet.isEmpty()) {
            LOG.warn("onPressCancelButton() - listner is NULL");

            return;
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("onPressCancelButton() - user press cancel button");
        }

        // A Handler made this way binds to the Looper of the thread handling the press, so each
        // onCancel runs later on that thread, after this method returns.
        final Handler handler = new Handler();

        for (final IDropboxDialogButtonsListner listener : mListenerSet) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancel(listener);
                }
            });
        }
    }

    @Override
    public void register(IDropboxDialogButtonsListner listner) {
        mListenerSet.add(listner);
    }

    @Override
    public void unregister(IDropboxDialogButtonsListner listner) {
        mListenerSet.remove(listner);
    }

    @Override
    public void clearListners() {
        // A fresh set replaces the old one; runnables already posted by onPressCancelButton still
        // run for the listeners they captured.
        mListenerSet = new HashSet<IDropboxDialogButtonsListner>();
    }

    @Override
    public int getListnersCount() {
        if (mListenerSet != null) {
            return mListenerSet.size();
        }

        return 0;
    }
}
