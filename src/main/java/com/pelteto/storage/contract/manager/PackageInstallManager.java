/*
 * Sends an install request for one package to the service bound through the base class, and
 * reports the outcome through two callbacks. installPackage puts a Messenger that wraps this
 * handler into the request, so the service replies to handleMessage on this handler's looper.
 * handleMessage reads the reply's what code as a ResponseReason and calls onInstallSuccessful or
 * onInstallFailed with data from the reply bundle. The service connection must have delivered its
 * messenger before installPackage is called.
 */
package com.pelteto.storage.contract.manager;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pelteto.storage.contract.AppPackage;
import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.PackageInstallationContract;

/**
 *  By extending this class the user can easily call the service to install a package.
 *  To do that it is necessary to first bind the service by calling bind() method and then installPackage()
 *  to start the installation. Once it is finished method onInstallSuccessful() will be called with the
 *  installed package.
 */
public abstract class PackageInstallManager extends AbstractManager {

    private final String TAG = PackageInstallManager.class.getSimpleName();

    /**
     * Separate from the base class's private field of the same name; it is set from
     * getRequestMessenger() on each installPackage call.
     */
    private volatile Messenger mRequestMessenger;

    private AppPackage mAppPackage;

    private Messenger mResponseMessenger;

    /**
     * The check needs a messenger that has already arrived. Right after bind() on the main thread
     * it is still null, so this method throws.
     */
    public void installPackage(AppPackage appPackage) throws ServiceNotBoundException {

        if (!serviceIsBound()) {
            throw new ServiceNotBoundException("Need to bind service before calling installPackage");
        }

        mResponseMessenger = new Messenger(this);
        mAppPackage = appPackage;
        mRequestMessenger = getRequestMessenger();
        Message msg = PackageInstallationContract.Request.buildMessage(mResponseMessenger, mAppPackage);
        try {
            mRequestMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed send is printed and reported to onInstallFailed.
            e.printStackTrace();
            // A send failure is posted rather than called directly, so onInstallFailed always runs
            // on this handler's looper after installPackage returns.
            post(() -> onInstallFailed(appPackage, "The service could not be reached: " + e));
        }

    }
    /*
        -------------------------------------------------------------------------
                            CALLBACKS
        -------------------------------------------------------------------------
     */

    public abstract void onInstallSuccessful(AppPackage appPackage);
    public abstract void onInstallFailed(AppPackage appPackage, String reason);

    /*
        -------------------------------------------------------------------------
                            MESSAGE HANDLER
        -------------------------------------------------------------------------
     */

    @Override
    public final void handleMessage(Message msg) {
        // The sender's what code must match an ordinal of ResponseReason.
        int receivedMsgIndex = msg.what;
        MessengerConfig.ResponseReason[] responseReasons = MessengerConfig.ResponseReason.values();
        MessengerConfig.ResponseReason responseReason = null;
        // For example, what = -1 or what = values().length is logged and dropped, and no callback
        // runs.
        if (receivedMsgIndex < 0 || receivedMsgIndex >= responseReasons.length ) {
            Log.e(TAG, "Handler received unknown message. Message processing aborted.");
            return;
        }
        responseReason = responseReasons[receivedMsgIndex];

        Log.d(TAG, "Received message " + responseReason);

        Bundle bundle = msg.getData();

        switch (responseReason) {

            case INSTALL_PACKAGE_SUCCESS: {
                Log.v(TAG, "Got msg with DOWNLOAD_PACKAGE_SUCCESS");
                AppPackage appPackage = PackageInstallationContract.ResponseInstallationResult.parseBundle(bundle);
                onInstallSuccessful(appPackage);
                break;
            }
            case INSTALL_PACKAGE_ERROR: {
                Log.v(TAG, "Got msg with INSTALL_PACKAGE_ERROR");
                AppPackage appPackage = PackageInstallationContract.ResponseInstallationError.extractAppPackage(bundle);
                String errorMsg = PackageInstallationContract.ResponseInstallationError.extractErrorMessage(bundle);
                onInstallFailed(appPackage, errorMsg);
                break;
            }

            // Valid reasons for other operations, such as progress or metadata replies, end here
            // without a callback.
            default: {
                Log.v(TAG, "Unknown message");
            }
        }
    }
}
