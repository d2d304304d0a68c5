/*
 * Asks the bound service for package metadata and passes the result to onReceive, or an error
 * message to onFailure. Both getPackages variants check that the service messenger has arrived.
 * They then send a request whose reply Messenger wraps this handler, so the answer comes back to
 * handleMessage on this handler's looper. handleMessage reads the reply's what code as a
 * ResponseReason and parses the bundle into a map from String keys to package lists, or into an
 * error string. bind() must have delivered the messenger first.
 */
package com.pelteto.storage.contract.manager;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pelteto.storage.contract.AppPackage;
import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.PackageMetadataContract;

import java.util.HashMap;
import java.util.List;

/**
 *  By extending this class the user can easily call the service to get the list of available packages.
 *  To do that it is necessary to first bind the service by calling bind() method and then getPackages()
 *  to start the retrieval. Once it is finished method onReceive() will be called with
 *  all available packages.
 */
@SuppressWarnings({"PMD.UnusedLocalVariable", "PMD.LooseCoupling"})
public abstract class PackageListManager extends AbstractManager {

    private final String TAG = PackageListManager.class.getSimpleName();

    // Separate from the base class's private field of the same name; it is refreshed from
    // getRequestMessenger() on each request.
    private volatile Messenger mRequestMessenger;

    private String mRepoName;

    private Messenger mResponseMessenger;

    // Throws until onServiceConnected has run. A main-thread bind() returns before that point, so
    // the request has to come from a later main-thread task.
    public void getPackages(String repoName) throws ServiceNotBoundException {

        if (!serviceIsBound()) {
            throw new ServiceNotBoundException("Need to bind service before calling getPackages");
        }

        mResponseMessenger = new Messenger(this);
        mRepoName = repoName;
        mRequestMessenger = getRequestMessenger();
        Message msg = PackageMetadataContract.Request.buildMessage(mResponseMessenger, mRepoName);
        try {
            mRequestMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed send is printed and reported to onFailure on this handler's looper.
            e.printStackTrace();
            // Posting keeps failure delivery on this handler's looper, in line with the
            // METADATA_ERROR path below. It also means onFailure runs only after getPackages has
            // returned.
            post(() -> onFailure("The service could not be reached: " + e));
        }
    }

    // Same steps as getPackages(String), except that it sends a null repo name and overwrites any
    // name stored by an earlier call.
    public void getPackages() throws ServiceNotBoundException {

        if (!serviceIsBound()) {
            throw new ServiceNotBoundException("Need to bind service before calling getPackages");
        }

        mResponseMessenger = new Messenger(this);
        mRepoName = null;
        mRequestMessenger = getRequestMessenger();
        Message msg = PackageMetadataContract.Request.buildMessage(mResponseMessenger, mRepoName);
        try {
            mRequestMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            post(() -> onFailure("The service could not be reached: " + e));
        }
    }
    /*
        -------------------------------------------------------------------------
                            CALLBACKS
        -------------------------------------------------------------------------
     */

    public abstract void onReceive(HashMap<String, List<AppPackage>> packages);
    public abstract void onFailure(String errorMsg);

    /*
        -------------------------------------------------------------------------
                            MESSAGE HANDLER
        -------------------------------------------------------------------------
     */

    @Override
    public final void handleMessage(Message msg) {
        // The what code is an index into ResponseReason.values(), so the service must use the same
        // enum order.
        int receivedMsgIndex = msg.what;
        MessengerConfig.ResponseReason[] responseReasons = MessengerConfig.ResponseReason.values();
        MessengerConfig.ResponseReason responseReason = null;
        // A code outside 0 to values().length - 1 is logged and dropped before indexing, and
        // neither callback runs.
        if (receivedMsgIndex < 0 || receivedMsgIndex >= responseReasons.length) {
            Log.e(TAG, "Handler received unknown message. Message processing aborted.");
            return;
        }
        responseReason = responseReasons[receivedMsgIndex];
        Log.d(TAG, "Received message " + responseReason);

        Bundle bundle = msg.getData();

        switch (responseReason) {

            case METADATA_FOUND:
                Log.v(TAG, "Got msg with GET_AVAILABLE_PACKAGES_FOUND");
                // The map is passed straight to onReceive as returned by parseBundle.
                HashMap<String, List<AppPackage>> packages = PackageMetadataContract.ResponsePackageFound.parseBundle(bundle);
                onReceive(packages);
                break;
            case METADATA_ERROR:
                Log.v(TAG, "MSG: GET_AVAILABLE_PACKAGES_ERROR");
                String errorMsg = PackageMetadataContract.ResponsePackageError.extractErrorMessage(bundle);
                onFailure(errorMsg);
                break;
            // Download or install reasons are valid indexes but are only logged here.
            default:
                Log.v(TAG, "Unknown message");
        }
    }
}
