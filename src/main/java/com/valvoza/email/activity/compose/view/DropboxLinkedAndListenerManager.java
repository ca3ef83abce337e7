/*
 * Tracks whether Dropbox is linked and tells registered listeners once when linking completes. The
 * linked flag is static, so all instances share it, while each instance keeps its own listener
 * set. onLinked sets the flag, then calls onLinked on each listener and removes it, so a listener
 * must register again to hear a later link. onUnlinked only clears the flag and notifies no one.
 */
package com.valvoza.email.activity.compose.view;

import com.valvoza.email.activity.compose.mvvm.IRegistration;
import com.valvoza.email.activity.compose.view.listner.IDropboxLinkedListener;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Controller that is responsible to listen to the Dropbox is linked and report it to callback
 */
public class DropboxLinkedAndListenerManager implements IRegistration<IDropboxLinkedListener> {
    private static boolean sIsFullyLinked = false;
    private static Logger LOG = Logger.getLogger(DropboxLinkedAndListenerManager.class);
    public HashSet<IDropboxLinkedListener> mListenerSet = new HashSet<IDropboxLinkedListener>();

    public boolean isLinked() {
        return sIsFullyLinked;
    }

    public void onLinked() {
        sIsFullyLinked = true;

        // The flag is set before this check, so isLinked reports true even when nobody is
        // listening.
        if (mListenerSet == null || mListenerSet.isEmpty()) {
            LOG.warn("onPressOkButton() - listner is NULL");

            return;
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("onPressOkButton() - user press OK button");
        }

        Iterator<IDropboxLinkedListener> iter = mListenerSet.iterator();
        while (iter.hasNext()) {
            IDropboxLinkedListener listener = iter.next();
            listener.onLinked(listener);
            iter.remove();
        }
    }

    public void onUnlinked() {
        sIsFullyLinked = false;
    }

    @Override
    public void register(IDropboxLinkedListener listner) {
        mListenerSet.add(listner);
    }

    @Override
    public void unregister(IDropboxLinkedListener listner) {
        mListenerSet.remove(listner);
    }

    @Override
    public void clearListners() {
        mListenerSet = new HashSet<IDropboxLinkedListener>();
    }

    @Override
    public int getListnersCount() {
        if (mListenerSet != null) {
            return mListenerSet.size();
        }

        return 0;
    }
}
