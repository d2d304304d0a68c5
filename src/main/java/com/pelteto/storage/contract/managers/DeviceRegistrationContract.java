/*
 * Builds and parses the Messages of the device registration exchange. Each nested class pairs a
 * buildMessage with an extract method. buildMessage stamps what with a RequestReason or
 * ResponseReason ordinal and, where there is a payload, puts it in a Bundle under one private key;
 * the extract method reads that key back. Request builders set replyTo to the caller's Messenger,
 * while response builders leave it unset. A receiver picks the matching class from what, so a key
 * only has to be unique within its own message.
 */
package com.pelteto.storage.contract.managers;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.models.RegistrationDetails;

public class DeviceRegistrationContract {

    public static class RegistrationRequest {

        private static final String BUNDLE_UNIVERSAL_LICENSE_KEY = "register_device";

        /**
         * responder becomes replyTo, the Messenger the service answers on; passing null leaves the
         * request without a reply address.
         */
        public static Message buildMessage (Messenger responder, String universalLicense) {
            Message message = Message.obtain(null, MessengerConfig.RequestReason.REGISTER_DEVICE.ordinal());
            message.setData(wrapBundle(universalLicense));
            message.replyTo = responder;
            return message;
        }

        private static Bundle wrapBundle(String universalLicense) {
            Bundle payload = new Bundle();
            payload.putString(BUNDLE_UNIVERSAL_LICENSE_KEY, universalLicense);
            return payload;
        }

        /**
         * Throws when the Bundle is null or lacks the key; a key present with a null value (built
         * from a null license) passes the check and returns null.
         */
        public static String extractUniversalLicense(Bundle payload) throws MessengerConfig.InvalidPayloadException {
            if (payload == null || !payload.containsKey(BUNDLE_UNIVERSAL_LICENSE_KEY))
                throw new MessengerConfig.InvalidPayloadException("Universal license is missing in payload");
            return payload.getString(BUNDLE_UNIVERSAL_LICENSE_KEY);
        }
    }

    /**
     * Status request with no payload at all; only what and replyTo identify it.
     */
    public static class RegistrationStatusRequest {
        public static Message buildMessage (Messenger responder) {
            Message message = Message.obtain(null, MessengerConfig.RequestReason.IS_DEVICE_REGISTERED.ordinal());
            message.replyTo = responder;
            return message;
        }
    }

    /**
     * Success reply is bare: what alone (DEVICE_REGISTRATION_SUCCESS, ordinal 7) tells the client
     * registration worked.
     */
    public static class RegistrationSuccessResponse {
        public static Message buildMessage () {
            return Message.obtain(null, MessengerConfig.ResponseReason.DEVICE_REGISTRATION_SUCCESS.ordinal());
        }
    }

    public static class RegistrationErrorResponse {

        /**
         * Same key text as the details error reply; they never clash because each lives in the
         * Bundle of its own message.
         */
        private static final String BUNDLE_ERROR_MESSAGE_KEY = "error_message";

        public static Message buildMessage (String errorMessage) {
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.DEVICE_REGISTRATION_ERROR.ordinal());
            message.setData(wrapBundle(errorMessage));
            return message;
        }

        private static Bundle wrapBundle(String errorMessage) {
            Bundle payload = new Bundle();
            payload.putString(BUNDLE_ERROR_MESSAGE_KEY, errorMessage);
            return payload;
        }

        public static String extractErrorMessage(Bundle payload) throws MessengerConfig.InvalidPayloadException {
            if (payload == null || !payload.containsKey(BUNDLE_ERROR_MESSAGE_KEY))
                throw new MessengerConfig.InvalidPayloadException("Error message is missing in the payload");
            return payload.getString(BUNDLE_ERROR_MESSAGE_KEY);
        }
    }

    public static class RegistrationStatusResponse {

        private static final String BUNDLE_REGISTRATION_STATUS_KEY = "registration_status";

        public static Message buildMessage (boolean isRegistered) {
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.DEVICE_REGISTRATION_STATUS.ordinal());
            message.setData(wrapBundle(isRegistered));
            return message;
        }

        private static Bundle wrapBundle(boolean isRegistered) {
            Bundle payload = new Bundle();
            payload.putBoolean(BUNDLE_REGISTRATION_STATUS_KEY, isRegistered);
            return payload;
        }

        /**
         * Presence is checked first because getBoolean alone would return false for a missing key,
         * hiding a malformed reply as not registered.
         */
        public static boolean extractRegistrationStatus(Bundle payload) throws MessengerConfig.InvalidPayloadException {
            if (payload == null || !payload.containsKey(BUNDLE_REGISTRATION_STATUS_KEY))
                throw new MessengerConfig.InvalidPayloadException("Registration status is missing in the payload");
            return payload.getBoolean(BUNDLE_REGISTRATION_STATUS_KEY);
        }
    }

    public static class RegistrationDetailsRequest {

        private static final String BUNDLE_ALLOW_CACHE_KEY = "allow_cache";

        public static Message buildMessage (Messenger responder, boolean allowCache) {
            Message message = Message.obtain(null, MessengerConfig.RequestReason.GET_REGISTRATION_DETAILS.ordinal());
            message.setData(wrapBundle(allowCache));
            message.replyTo = responder;
            return message;
        }

        private static Bundle wrapBundle(boolean allowCache) {
            Bundle payload = new Bundle();
            // Stored via putSerializable as a boxed Boolean rather than with putBoolean;
            // getBoolean in extractAllowCache still reads it back as that boolean.
            payload.putSerializable(BUNDLE_ALLOW_CACHE_KEY, allowCache);
            return payload;
        }

        public static boolean extractAllowCache(Bundle payload) throws MessengerConfig.InvalidPayloadException {
            if (payload == null || !payload.containsKey(BUNDLE_ALLOW_CACHE_KEY))
                throw new MessengerConfig.InvalidPayloadException("Allow cache key is missing in the payload");
            // The key is already known to be present, so the default true is used only if the
            // stored value is not a Boolean.
            return payload.getBoolean(BUNDLE_ALLOW_CACHE_KEY, true);
        }
    }

    public static class RegistrationDetailsSuccessResponse {

        private static final String BUNDLE_REGISTRATION_DETAILS_KEY = "registration_details";

        public static Message buildMessage (RegistrationDetails registrationDetails) {
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.DEVICE_REGISTRATION_DETAILS_SUCCESS.ordinal());
            message.setData(wrapBundle(registrationDetails));
            return message;
        }

        private static Bundle wrapBundle(RegistrationDetails registrationDetails) {
            Bundle payload = new Bundle();
            // RegistrationDetails goes in as a Serializable, so it crosses the process boundary by
            // Java serialization and the receiver gets its own deserialized instance.
            payload.putSerializable(BUNDLE_REGISTRATION_DETAILS_KEY, registrationDetails);
            return payload;
        }

        public static RegistrationDetails extractRegistrationDetails(Bundle payload) throws MessengerConfig.InvalidPayloadException {
            if (payload == null || !payload.containsKey(BUNDLE_REGISTRATION_DETAILS_KEY))
                throw new MessengerConfig.InvalidPayloadException("Registration details are missing in the payload");
            // A value of another type under this key would make the cast throw ClassCastException
            // rather than InvalidPayloadException; a stored null comes back as null.
            return (RegistrationDetails)payload.getSerializable(BUNDLE_REGISTRATION_DETAILS_KEY);
        }
    }

    public static class RegistrationDetailsErrorResponse {

        private static final String BUNDLE_ERROR_MESSAGE_KEY = "error_message";

        /**
         * Same shape as RegistrationErrorResponse, but with what set to
         * DEVICE_REGISTRATION_DETAILS_ERROR (11) so the client routes it to the details failure
         * callback.
         */
        public static Message buildMessage (String errorMessage) {
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.DEVICE_REGISTRATION_DETAILS_ERROR.ordinal());
            message.setData(wrapBundle(errorMessage));
            return message;
        }

        private static Bundle wrapBundle(String errorMessage) {
            Bundle payload = new Bundle();
            payload.putString(BUNDLE_ERROR_MESSAGE_KEY, errorMessage);
            return payload;
        }

        public static String extractErrorMessage(Bundle payload) throws MessengerConfig.InvalidPayloadException {
            if (payload == null || !payload.containsKey(BUNDLE_ERROR_MESSAGE_KEY))
                throw new MessengerConfig.InvalidPayloadException("Error message is missing in the payload");
            return payload.getString(BUNDLE_ERROR_MESSAGE_KEY);
        }
    }

}
