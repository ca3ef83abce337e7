/*
 * Adapts ServiceConnection by forwarding the connected binder to onServiceBounded, dropping the
 * component name, and leaves disconnect handling to subclasses.
 */
package com.valvoza.email.engine.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class EngineServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceAsBinder) {

        onServiceBounded(serviceAsBinder);
    }

    public abstract void onServiceBounded(IBinder serviceAsBinder);

    @Override
    public abstract void onServiceDisconnected(ComponentName className);

}
