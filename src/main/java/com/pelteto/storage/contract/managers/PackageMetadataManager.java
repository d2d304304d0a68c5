package com.pelteto.storage.contract.managers;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.models.AppPackage;

import java.util.HashMap;
import java.util.List;

/**
 * The manager to receive information about the packages deployed to the device.
 */
public abstract class PackageMetadataManager extends AbstractManager {

    private final String TAG = PackageMetadataManager.class.getSimpleName();

    private Messenger mResponseMessenger;
    private volatile Messenger mRequestMessenger;
    /**
     * Repository name of the most recent request; null means all repositories.
     */
    private String mRepoName;

    /**
     * Start a request for metadata of the given repository.
     */
    public void getPackages(String repoName) throws ServiceNotBoundException {
        if (!serviceIsBound()) {
            throw new ServiceNotBoundException("Need to bind service before calling getPackages");
        }

        // A new reply Messenger wraps this handler on each call, so replies reach handleMessage.
        mResponseMessenger = new Messenger(this);
        mRepoName = repoName;

        // The request Messenger is fetched anew on every call instead of being reused from an
        // earlier request.
        mRequestMessenger = getRequestMessenger();
        Message msg = PackageMetadataContract.MetadataRequest.buildMessage(mResponseMessenger, mRepoName);
        try {
            mRequestMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed send is printed and reported to onFailure on this handler's looper.
            e.printStackTrace();
            post(() -> onFailure("The service could not be reached: " + e));
        }
    }

    /**
     * Start a request to the service for metadata of
     * all repositories. The data is returned as a {@link HashMap} with the repository names as keys
     * and a list of the {@link AppPackage}s that are in the repository as values.
     */
    public void getPackages() throws ServiceNotBoundException {
        // Same as getPackages(String) called with null, which asks for all repositories.
        if (!serviceIsBound()) {
            throw new ServiceNotBoundException("Need to bind service before calling getPackages");
        }

        mResponseMessenger = new Messenger(this);
        mRepoName = null;

        mRequestMessenger = getRequestMessenger();
        Message msg = PackageMetadataContract.MetadataRequest.buildMessage(mResponseMessenger, mRepoName);
        try {
            mRequestMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            post(() -> onFailure("The service could not be reached: " + e));
        }
    }

    /**
     * Gets called when the metadata was received.
     * @param foundPackages The map with key the repo and values being the lists of the packages
     */
    public abstract void onReceive(HashMap<String, List<AppPackage>> foundPackages);

    /**
     * Gets called when the retrieval of the metadata was failed.
     * @param message The error message
     */
    public abstract void onFailure(String message);

    @Override
    public final void handleMessage(Message msg) {
        int msgWhat = msg.what;
        MessengerConfig.ResponseReason reason;

        // Bounds check before indexing values(). An out-of-range what would otherwise throw
        // ArrayIndexOutOfBoundsException.
        if (msgWhat < 0 || msgWhat >= MessengerConfig.ResponseReason.values().length) {
            Log.e(TAG, "Handler received unknown message. Message processing aborted.");
            return;
        }
        reason = MessengerConfig.ResponseReason.values()[msgWhat];
        Log.d(TAG,"Received message " + reason);
        Bundle data = msg.getData();

        HashMap<String, List<AppPackage>> foundPackages;

        switch (reason) {
            case METADATA_FOUND:
                Log.v(TAG, "Got msg with GET_AVAILABLE_PACKAGES_FOUND");
                // Payload exceptions from the contract are not caught here and propagate out of
                // handleMessage.
                foundPackages = PackageMetadataContract.PackageFoundResponse.parseBundle(data);
                onReceive(foundPackages);
                break;

            case METADATA_ERROR:
                Log.v(TAG, "MSG: GET_AVAILABLE_PACKAGES_ERROR");
                String message = PackageMetadataContract.PackageErrorResponse.extractErrorMessage(data);
                onFailure(message);
                break;
            // Installation replies share ResponseReason and end up here, where they are logged and
            // ignored.
            default:
                Log.v(TAG, "Unknown message");
        }
    }
}
