package com.valvoza.ui.texttospeach.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of {@link TTSService}, written by hand in the form the AIDL tool gives (the
 * build has no AIDL step). The service runs in the process of its clients, so a client gets the
 * service's own Stub back from {@link Stub#asInterface(IBinder)}.
 */
public interface ITTSService extends IInterface {

    String getCurrentConversationSubject() throws RemoteException;

    void registerCallback(ITTSServiceCallback cb) throws RemoteException;

    void unregisterCallback(ITTSServiceCallback cb) throws RemoteException;

    boolean getModeIsPaused(int mode) throws RemoteException;

    void reportSessionEvent(int id) throws RemoteException;

    boolean isInitialized() throws RemoteException;

    int getCurrentState() throws RemoteException;

    public static abstract class Stub extends Binder implements ITTSService {
        private static final String DESCRIPTOR = "com.valvoza.ui.texttospeach.service.ITTSService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local interface attached to the binder, or null for a binder of another interface.
         */
        public static ITTSService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITTSService) {
                return (ITTSService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
