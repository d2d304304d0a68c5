/*
 * Serves Messenger requests on the main looper and always answers with failure: registration gives
 * an error reply, the status reply always reports false, and details requests get a not-registered
 * error, so the device never ends up registered.
 */
package com.pelteto.storage.device;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.managers.DeviceRegistrationContract;

/**
 * Stand-in for the device-management service of the Storage app, which is another program and is
 * not part of this library. The universal licence is checked by a licence server behind that app,
 * which can't be had: this stand-in refuses every licence, so the device is never registered.
 */
public class DeviceManagementService extends Service {

    private final String TAG = DeviceManagementService.class.getSimpleName();

    /**
     * Nothing sets this: no licence passes the licence server's stand-in.
     */
    private boolean registered = false;

    private Messenger messenger;

    @Override
    public void onCreate() {
        messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private boolean handle(Message msg) {
        Message answer;
        switch (MessengerConfig.RequestReason.values()[msg.what]) {
            case REGISTER_DEVICE: {
                String license = DeviceRegistrationContract.RegistrationRequest.extractUniversalLicense(msg.getData());
                answer = DeviceRegistrationContract.RegistrationErrorResponse.buildMessage(license == null || license.isEmpty()
                        ? "Universal license is missing" : "The licence server refused the universal license");
                break;
            }
            case IS_DEVICE_REGISTERED:
                answer = DeviceRegistrationContract.RegistrationStatusResponse.buildMessage(registered);
                break;
            case GET_REGISTRATION_DETAILS:
                boolean allowCache = DeviceRegistrationContract.RegistrationDetailsRequest.extractAllowCache(msg.getData());
                Log.d(TAG, "Registration details asked, allowCache " + allowCache);
                answer = DeviceRegistrationContract.RegistrationDetailsErrorResponse.buildMessage("The device is not registered");
                break;
            default:
                return false;
        }
        try {
            msg.replyTo.send(answer);
        } catch (RemoteException e) {
            Log.e(TAG, "Client is gone", e);
        }
        return true;
    }
}
