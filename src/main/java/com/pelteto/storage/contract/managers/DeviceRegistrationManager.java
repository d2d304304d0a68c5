/*
 * Client side of device registration: subclasses implement the five callbacks, call one of three
 * request methods after binding, and receive each reply in handleMessage. Every request sends a
 * fresh Messenger wrapping this handler as replyTo. The service's answer is therefore queued on
 * this handler's looper, where its what ordinal selects the matching contract parser and callback.
 * Callbacks thus run on that looper thread, never inside the request call itself.
 */
package com.pelteto.storage.contract.managers;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.models.RegistrationDetails;

public abstract class DeviceRegistrationManager extends AbstractManager {
    
    private final String TAG = DeviceRegistrationManager.class.getSimpleName();

    public abstract void onRegistrationSuccess();
    public abstract void onRegistrationFailure(String error);
    public abstract void onRegistrationStatus(boolean isRegistered);
    public abstract void onRegistrationDetailsSuccess(RegistrationDetails registrationDetails);
    public abstract void onRegistrationDetailsFailure(String error);

    public void registerDevice (String universalLicense) {
        // Throws the unchecked ServiceNotBoundException when unbound. A RemoteException is printed
        // and reported to the request's failure callback; the status request has none.
        if (!serviceIsBound())
            throw new ServiceNotBoundException("Need to bind service before calling registerDevice");
        try {
            // Wrapping this Handler means replies land in handleMessage below.
            Messenger messenger = new Messenger(this);
            Message message = DeviceRegistrationContract.RegistrationRequest.buildMessage(messenger, universalLicense);
            getRequestMessenger().send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            // post defers the failure callback to this handler's looper, so callers see it on that
            // thread after returning, just like a reply from the service.
            post(() -> onRegistrationFailure("The service could not be reached: " + e));
        }
    }

    public void isDeviceRegistered () {
        if (!serviceIsBound())
            throw new ServiceNotBoundException("Need to bind service before calling isDeviceRegistered");
        try {
            Messenger messenger = new Messenger(this);
            Message message = DeviceRegistrationContract.RegistrationStatusRequest.buildMessage(messenger);
            getRequestMessenger().send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void getRegistrationDetails (boolean allowCache) {
        if (!serviceIsBound())
            throw new ServiceNotBoundException("Need to bind service before calling getDeviceRegistrationInformation");
        try {
            Messenger messenger = new Messenger(this);
            Message message = DeviceRegistrationContract.RegistrationDetailsRequest.buildMessage(messenger, allowCache);
            getRequestMessenger().send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            post(() -> onRegistrationDetailsFailure("The service could not be reached: " + e));
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        // Guards the values() lookup below: with twelve ResponseReason constants, what must lie in
        // 0 to 11. Anything else, for example -1 or 12, is logged and dropped instead of throwing
        // ArrayIndexOutOfBoundsException.
        if (msg.what < 0 || msg.what >= MessengerConfig.ResponseReason.values().length) {
            Log.e(TAG, "Handler received unknown message. Message processing aborted.");
            return;
        }
        MessengerConfig.ResponseReason msgType = MessengerConfig.ResponseReason.values()[msg.what];
        Log.d(TAG, "Received message " + msgType);
        // getData never returns null; for the bare success reply it is simply an empty Bundle.
        Bundle data = msg.getData();
        switch (msgType)
        {
            case DEVICE_REGISTRATION_SUCCESS:
                onRegistrationSuccess();
                break;
            case DEVICE_REGISTRATION_ERROR:
                // The extract methods throw InvalidPayloadException when their key is missing;
                // nothing here catches it, so it propagates out of handleMessage.
                String registrationError = DeviceRegistrationContract.RegistrationErrorResponse.extractErrorMessage(data);
                onRegistrationFailure(registrationError);
                break;
            case DEVICE_REGISTRATION_STATUS:
                boolean isRegistered = DeviceRegistrationContract.RegistrationStatusResponse.extractRegistrationStatus(data);
                onRegistrationStatus(isRegistered);
                break;
            case DEVICE_REGISTRATION_DETAILS_SUCCESS:
                RegistrationDetails registrationDetails = DeviceRegistrationContract.RegistrationDetailsSuccessResponse.extractRegistrationDetails(data);
                onRegistrationDetailsSuccess(registrationDetails);
                break;
            case DEVICE_REGISTRATION_DETAILS_ERROR:
                String registrationDetailsError = DeviceRegistrationContract.RegistrationDetailsErrorResponse.extractErrorMessage(data);
                onRegistrationDetailsFailure(registrationDetailsError);
                break;
            // Reached by in-range ordinals of other features, for example what 3
            // (DOWNLOAD_PACKAGE_SUCCESS); they are only logged.
            default:
                Log.e(TAG, "Unknown message "+msgType.name());
        }
    }
}
