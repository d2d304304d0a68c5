package com.pelteto.storage.contract.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;

import com.pelteto.storage.contract.MessengerConfig;

/**
 * Base for the package managers. It holds the messenger for the service, and because it is a
 * Handler, the service's replies are delivered on the looper it was created on.
 */
public abstract class AbstractManager extends Handler {

    private final String TAG = AbstractManager.class.getSimpleName();

    /**
     * Volatile because the connection callbacks write this field while bind() polls it from the
     * calling thread. Null means no service messenger is held.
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
            // Cleared so serviceIsBound() reports false once the service is gone, and so a later
            // bind() is not refused.
            mRequestMessenger = null;
        }
    };

    @SuppressWarnings({"unused", "PMD.AvoidUsingShortType"})
    public final boolean serviceIsBound() {
        return mRequestMessenger != null;
    }

    public final Messenger getRequestMessenger() {
        return mRequestMessenger;
    }

    @SuppressWarnings({"unused", "PMD.AvoidUsingShortType"})
    public final boolean bind(Context context) {

        // Returns false when a messenger is already held, so this result alone does not tell a
        // repeat call apart from a failed bind.
        if (mRequestMessenger != null) return false;

        boolean binding = context.bindService(MessengerConfig.getAppManagementServiceBindIntent(), mConnection,
                Context.BIND_AUTO_CREATE);

        Log.d(TAG, "binding: " + binding);

        if (!binding) {
            return false;
        } else {
            mBound = true;
            // The connection arrives on the main thread, which a wait there would only block: the
            // messenger is held once the main loop runs.
            if (Looper.getMainLooper().isCurrentThread()) return true;
            // Wait up to about five seconds for the service connection to deliver the messenger
            int counter = 50;
            // The counter runs from 50 down to -1, which allows 51 sleeps of 100 ms, about 5.1
            // seconds at most.
            while (mRequestMessenger == null && counter >= 0) {
                counter = counter - 1;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Interruption is rethrown unchecked, so bind() declares no checked exception.
                    throw new RuntimeException(e);
                }
            }
        }
        // False after the wait runs out, even though bindService accepted the request.
        return (mRequestMessenger != null);
    }

    public final void unbind(Context context) {
        // Calls unbindService only while a bind is registered, and clears it so a second unbind is
        // a no-op.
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
