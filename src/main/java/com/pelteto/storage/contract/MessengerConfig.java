/*
 * Defines the shared vocabulary of a Messenger protocol between client managers and a bound
 * service. It holds the package and class names behind the two explicit bind intents, and the two
 * enums whose ordinals are sent as Message.what for requests and replies. The contract classes
 * throw the unchecked InvalidPayloadException when a payload lacks an expected key.
 */
package com.pelteto.storage.contract;

import android.content.ComponentName;
import android.content.Intent;

/**
 * This class serves as a configuration for the Messenger Api.
 */

public class MessengerConfig {

    public static final String SERVICE_PACKAGE_NAME = "com.pelteto.storage";

    public final static String APP_MANAGEMENT_SERVICE_CLASS_NAME = "com.pelteto.storage.apps.AppManagementService";

    public final static String DEVICE_MANAGEMENT_SERVICE_CLASS_NAME = "com.pelteto.storage.device.DeviceManagementService";

    /**
     * Explicit component intent, so bindService targets exactly this class in
     * SERVICE_PACKAGE_NAME.
     */
    public static Intent getAppManagementServiceBindIntent() {
        ComponentName cn = new ComponentName(MessengerConfig.SERVICE_PACKAGE_NAME, MessengerConfig.APP_MANAGEMENT_SERVICE_CLASS_NAME);
        return new Intent().setComponent(cn);
    }

    public static Intent getDeviceManagementServiceBindIntent() {
        ComponentName cn = new ComponentName(MessengerConfig.SERVICE_PACKAGE_NAME, MessengerConfig.DEVICE_MANAGEMENT_SERVICE_CLASS_NAME);
        return new Intent().setComponent(cn);
    }

    /**
     * Only ordinals cross the wire (REGISTER_DEVICE travels as 3), so both ends need this exact
     * order; reordering or inserting shifts every later value.
     */
    public enum RequestReason {
        GET_AVAILABLE_PACKAGES,
        DOWNLOAD_PACKAGE,
        INSTALL_PACKAGE,
        REGISTER_DEVICE,
        IS_DEVICE_REGISTERED,
        GET_REGISTRATION_DETAILS,
    }

    /**
     * Receivers index values() with Message.what under the same ordering rule; the twelve
     * constants give valid values 0 to 11.
     */
    public enum ResponseReason {
        METADATA_FOUND,
        METADATA_ERROR,
        DOWNLOAD_PACKAGE_PROGRESS_CHANGED,
        DOWNLOAD_PACKAGE_SUCCESS,
        DOWNLOAD_PACKAGE_ERROR,
        INSTALL_PACKAGE_SUCCESS,
        INSTALL_PACKAGE_ERROR,
        DEVICE_REGISTRATION_SUCCESS,
        DEVICE_REGISTRATION_ERROR,
        DEVICE_REGISTRATION_STATUS,
        DEVICE_REGISTRATION_DETAILS_SUCCESS,
        DEVICE_REGISTRATION_DETAILS_ERROR
    }

    public static class InvalidPayloadException extends RuntimeException {
        public InvalidPayloadException(String message) {
            super(message);
        }
    }
}
