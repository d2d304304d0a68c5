package com.pelteto.storage.contract.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;

import com.pelteto.storage.contract.MessengerConfig;

/**
 * Responses arrive through new Messenger(this), so they are handled on the looper this handler was
 * created on.
 */
public abstract class AbstractManager extends Handler {

    private final String TAG = AbstractManager.class.getSimpleName();

    /**
     * Volatile because the connection callback writes it while a bind method polls it on another
     * thread.
     */
    private volatile Messenger mRequestMessenger;

    /**
     * True from an accepted bindService until unbind(), also while the connection is lost or not
     * yet made, so that unbind() releases it.
     */
    private volatile boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "Service is connected to the activity");
            mRequestMessenger = new Messenger(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "Service disconnected");
            mRequestMessenger = null;
        }
    };

    public final boolean serviceIsBound() {
        return mRequestMessenger != null;
    }

    public final Messenger getRequestMessenger() {
        return mRequestMessenger;
    }

    public final boolean bindToAppManagement(Context context){
        // Both bind methods share one connection and one messenger, so one manager can be bound to
        // only one service at a time. This returns false when already bound.
        if (mRequestMessenger != null) return false;
        Intent bindIntent = MessengerConfig.getAppManagementServiceBindIntent();
        // Connection callbacks arrive on the main thread and cannot run while this method sleeps
        // there, so there it returns at once and the messenger is held once the main loop runs.
        boolean success = context.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        if (!success) {
            return false;
        }
        mBound = true;
        if (Looper.getMainLooper().isCurrentThread()) return true;
        // wait up to about five seconds for the connection callback
        int tries = 50;
        // tries runs from 50 down to -1, giving 51 sleeps of 100 ms, about 5.1 s. An interrupt is
        // swallowed and the wait continues.
        while (mRequestMessenger == null && tries >= 0) {
            tries--;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return (mRequestMessenger != null);
    }

    public final boolean bindToDeviceManagement(Context context){
        if (mRequestMessenger != null) return false;
        Intent bindIntent = MessengerConfig.getDeviceManagementServiceBindIntent();
        boolean success = context.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        if (!success) {
            return false;
        }
        mBound = true;
        if (Looper.getMainLooper().isCurrentThread()) return true;
        // wait up to about five seconds for the connection callback
        int tries = 50;
        while (mRequestMessenger == null && tries >= 0) {
            tries--;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return (mRequestMessenger != null);
    }

    /**
     * The messenger is cleared here because onServiceDisconnected is not called for the client's
     * own unbind.
     */
    public final void unbind(Context context){
      if (mBound) {
            context.unbindService(mConnection);
            mBound = false;
            mRequestMessenger = null;
        }
    }

    public static class ServiceNotBoundException extends RuntimeException {
        public ServiceNotBoundException(String message) {
            super(message);
        }
    }
}
