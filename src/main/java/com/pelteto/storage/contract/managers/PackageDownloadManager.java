/*
 * Client side of package downloads: a subclass implements three callbacks, binds through
 * AbstractManager, then calls downloadPackage for each package. The request carries a Messenger
 * for this handler. The service's success, error and progress replies therefore arrive in
 * handleMessage on this handler's looper. There they are decoded by PackageDownloadContract and
 * forwarded to the callback matching their what ordinal.
 */
package com.pelteto.storage.contract.managers;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.models.AppPackage;

public abstract class PackageDownloadManager extends AbstractManager {

    private final String TAG = PackageDownloadManager.class.getSimpleName();

    /**
     * Private copy of the base class's request messenger, refreshed from getRequestMessenger on
     * each downloadPackage call; unbind does not clear it.
     */
    private volatile Messenger mRequestMessenger;
    private Messenger mResponseMessenger;

    public abstract void onDownloadFinished(AppPackage file);

    public abstract void onDownloadFailed(String appPackageId, String errorMessage);

    public abstract void onProgressChanged(String appPackageId, int progress);

    /**
     * Sends a download request for the given package to the bound service.
     * Results are delivered through the abstract callbacks.
     *
     * @see PackageDownloadContract.DownloadRequest
     * @param appPackageId id of the package to download
     */
    public void downloadPackage(String appPackageId) throws ServiceNotBoundException {
        // Throws the unchecked ServiceNotBoundException when unbound. A RemoteException is printed
        // and reported to onDownloadFailed.
        if (!serviceIsBound())
            throw new ServiceNotBoundException("Need to bind service before calling downloadPackage");
        // A new reply Messenger per call, each wrapping this same handler, so replies from
        // overlapping downloads all reach one handleMessage and are told apart by the package id
        // or AppPackage they carry.
        mResponseMessenger = new Messenger(this);
        mRequestMessenger = getRequestMessenger();
        Message requestMessage = PackageDownloadContract.DownloadRequest.buildMessage(mResponseMessenger, appPackageId);
        try {
            mRequestMessenger.send(requestMessage);
        } catch (RemoteException e) {
            e.printStackTrace();
            // Posted rather than called directly, so the failure surfaces later on the handler's
            // thread like any reply.
            post(() -> onDownloadFailed(appPackageId, "The service could not be reached: " + e));
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        // With twelve ResponseReason constants only what 0 to 11 can index values(); others are
        // dropped with an error log.
        if (msg.what < 0 || msg.what >= MessengerConfig.ResponseReason.values().length) {
            Log.e(TAG, "Handler received unknown message. Message processing aborted.");
            return;
        }
        MessengerConfig.ResponseReason msgType = MessengerConfig.ResponseReason.values()[msg.what];
        Log.d(TAG, "Received message " + msgType);
        Bundle data = msg.getData();
        switch (msgType)
        {
            case DOWNLOAD_PACKAGE_SUCCESS:
                Log.v(TAG, "Got msg with DOWNLOAD_PACKAGE_SUCCESS");
                AppPackage appPackage = PackageDownloadContract.DownloadSuccessResponse.parseBundle(data);
                onDownloadFinished(appPackage);
                break;
            case DOWNLOAD_PACKAGE_ERROR:
                Log.v(TAG,"MSG: DOWNLOAD_PACKAGE_ERROR");
                String errorAppPackageId = PackageDownloadContract.DownloadErrorResponse.extractAppPackageId(data);
                // Both reads throw InvalidPayloadException if their key is absent, and nothing
                // here catches it.
                String errorMessage = PackageDownloadContract.DownloadErrorResponse.extractErrorMessage(data);
                onDownloadFailed(errorAppPackageId, errorMessage);
                break;
            case DOWNLOAD_PACKAGE_PROGRESS_CHANGED:
                Log.v(TAG,"MSG: DOWNLOAD_PACKAGE_PROGRESS_CHANGED");
                String appPackageId = PackageDownloadContract.DownloadProgressResponse.extractAppPackageId(data);
                int progress = PackageDownloadContract.DownloadProgressResponse.extractProgress(data);
                onProgressChanged(appPackageId, progress);
                break;
            // Other in-range ordinals, such as the registration replies 7 to 11, are only logged
            // at verbose level.
            default:
                Log.v(TAG,"Unknown message");
        }
    }

}
