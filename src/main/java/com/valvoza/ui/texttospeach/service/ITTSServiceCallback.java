package com.valvoza.ui.texttospeach.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The events {@link TTSService} sends to its bound clients, written by hand in the form the AIDL
 * tool gives (the build has no AIDL step).
 */
public interface ITTSServiceCallback extends IInterface {

    void onInitialized(boolean isOK) throws RemoteException;

    void onCoversationLoaded() throws RemoteException;

    void onActionButtonChanged(int index, boolean shouldPause) throws RemoteException;

    void onModeChanged(int newMode) throws RemoteException;

    void onServiceShutdown() throws RemoteException;

    public static abstract class Stub extends Binder implements ITTSServiceCallback {
        private static final String DESCRIPTOR = "com.valvoza.ui.texttospeach.service.ITTSServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
