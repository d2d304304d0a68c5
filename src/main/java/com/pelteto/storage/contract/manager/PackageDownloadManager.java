/*
 * Sends a download request for one package to the service bound through the base class, and turns
 * the service's replies into callbacks. downloadPackage puts a Messenger that wraps this handler
 * into the request, so each reply arrives in handleMessage on this handler's looper. handleMessage
 * maps the reply's what code to a ResponseReason and calls onDownloadFinished, onDownloadFailed or
 * onProgressChanged with data parsed from the reply bundle. The service connection must have
 * delivered its messenger before downloadPackage is called.
 */
package com.pelteto.storage.contract.manager;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pelteto.storage.contract.AppPackage;
import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.PackageDownloadContract;

/**
 *  By extending this class the user can easily call the service to download a package.
 *  To do that it is necessary to first bind the service by calling bind() method and then downloadPackage()
 *  to start the download. Once it is finished method onDownloadFinished() will be called with the
 *  downloaded package.
 */
public abstract class PackageDownloadManager extends AbstractManager {

    private final String TAG = PackageDownloadManager.class.getSimpleName();

    /**
     * Separate from the base class's private field of the same name; it is refreshed from
     * getRequestMessenger() on each downloadPackage call.
     */
    private volatile Messenger mRequestMessenger;

    private AppPackage mAppPackage;

    private Messenger mResponseMessenger;

    /**
     * serviceIsBound() checks for a delivered messenger, not for a successful bind. On the main
     * thread bind() returns true before onServiceConnected runs, so calling this in that same
     * main-thread task throws ServiceNotBoundException.
     */
    public void downloadPackage(AppPackage appPackage) throws ServiceNotBoundException {

        if (!serviceIsBound()) {
            throw new ServiceNotBoundException("Need to bind service before calling downloadPackage");
        }

        // Every reply Messenger wraps this handler, so replies to earlier requests still reach the
        // same handleMessage.
        mResponseMessenger = new Messenger(this);
        mAppPackage = appPackage;
        mRequestMessenger = getRequestMessenger();
        Message msg = PackageDownloadContract.Request.buildMessage(mResponseMessenger, mAppPackage);
        try {
            mRequestMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed send is printed and reported to onDownloadFailed.
            e.printStackTrace();
            // Posting makes onDownloadFailed run on this handler's looper after downloadPackage
            // returns, the same way a failure reported by the service is delivered.
            post(() -> onDownloadFailed(appPackage, "The service could not be reached: " + e));
        }

    }
    /*
        -------------------------------------------------------------------------
                            CALLBACKS
        -------------------------------------------------------------------------
     */

    public abstract void onDownloadFinished(AppPackage appPackage);
    public abstract void onDownloadFailed(AppPackage appPackage, String errorMsg);
    public abstract void onProgressChanged(AppPackage appPackage, int progress);

    /*
        -------------------------------------------------------------------------
                            MESSAGE HANDLER
        -------------------------------------------------------------------------
     */

    @Override
    public final void handleMessage(Message msg) {
        // what is used as an index into ResponseReason.values(), so the sender must use the same
        // enum order.
        int receivedMsgIndex = msg.what;
        MessengerConfig.ResponseReason[] responseReasons = MessengerConfig.ResponseReason.values();
        MessengerConfig.ResponseReason responseReason = null;
        // Codes such as -1 or values().length are dropped here, before indexing would throw
        // ArrayIndexOutOfBoundsException.
        if (receivedMsgIndex < 0 || receivedMsgIndex >= responseReasons.length ) {
            Log.e(TAG, "Handler received unknown message. Message processing aborted.");
            return;
        }
        responseReason = responseReasons[receivedMsgIndex];
        Log.d(TAG, "Received message " + responseReason);

        Bundle bundle = msg.getData();

        switch (responseReason) {

            case DOWNLOAD_PACKAGE_SUCCESS: {
                Log.v(TAG, "Got msg with DOWNLOAD_PACKAGE_SUCCESS");
                AppPackage appPackage = PackageDownloadContract.ResponseDownloadSuccess.parseBundle(bundle);
                onDownloadFinished(appPackage);
                break;
            }
            case DOWNLOAD_PACKAGE_ERROR: {
                Log.v(TAG, "MSG: DOWNLOAD_PACKAGE_ERROR");
                AppPackage appPackage = PackageDownloadContract.ResponseDownloadError.extractAppPackage(bundle);
                String errorMsg = PackageDownloadContract.ResponseDownloadError.extractErrorMessage(bundle);
                onDownloadFailed(appPackage, errorMsg);
                break;
            }
            case DOWNLOAD_PACKAGE_PROGRESS_CHANGED: {
                Log.v(TAG, "MSG: DOWNLOAD_PACKAGE_PROGRESS_CHANGED");
                AppPackage appPackage = PackageDownloadContract.ProgressNotification.extractAppPackage(bundle);
                int progress = PackageDownloadContract.ProgressNotification.extractProgress(bundle);
                onProgressChanged(appPackage, progress);
                break;
            }

            // A valid reason that belongs to another operation, such as an install reply, is
            // logged and ignored.
            default: {
                Log.v(TAG, "Unknown message");
            }
        }
    }
}
