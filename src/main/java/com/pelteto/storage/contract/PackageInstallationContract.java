package com.pelteto.storage.contract;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

/**
 * Communication contract to install apks
 */
@SuppressWarnings("UnusedReturnValue")
public class PackageInstallationContract {

    /**
     * The request to install an apk file
     */
    public static class Request {

        /**
         * This key differs from the download request key, so a download request bundle does not
         * parse as an install request.
         */
        private static final String BUNDLE_INSTALL_PACKAGE = "install_package";

        /**
         * Builder method to create the message to be send
         *
         * @param replyTo the messenger the response is send to
         * @param payload payload for request
         */
        public static Message buildMessage(Messenger replyTo, AppPackage payload) {
            // The what value depends on the position of INSTALL_PACKAGE in RequestReason, so both
            // sides need the same enum order.
            Message message = Message.obtain(null, MessengerConfig.RequestReason.INSTALL_PACKAGE.ordinal());
            message.setData(wrapBundle(payload));
            // The responses in this contract set no replyTo, so this Messenger is the only return
            // path given to the receiver.
            message.replyTo = replyTo;
            return message;
        }

        private static Bundle wrapBundle(AppPackage app) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_INSTALL_PACKAGE, app);
            return bundle;
        }

        /**
         * Parser to extract the possible {@link AppPackage} payload
         *
         * @param bundle The given {@link Message#getData()} entrance
         * @throws MessengerConfig.InvalidPayloadException if the set attributes of the {@link Bundle} entry are invalid
         */
        public static AppPackage parseBundle(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
            if (bundle != null && bundle.containsKey(BUNDLE_INSTALL_PACKAGE)) {
                return (AppPackage) bundle.getSerializable(BUNDLE_INSTALL_PACKAGE);
            } else {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
        }
    }

    /**
     * The response with the status if the installation was successful
     */
    public static class ResponseInstallationResult {

        private static final String BUNDLE_INSTALL_PACKAGE_RESULT = "install_package_result";

        /**
         * Builder method to create the message to be send
         *
         * @param payload payload for request
         */
        public static Message buildMessage(AppPackage payload) {
            // This message always uses INSTALL_PACKAGE_SUCCESS. Failures go through
            // ResponseInstallationError, which has its own reason and keys.
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.INSTALL_PACKAGE_SUCCESS.ordinal());
            message.setData(wrapBundle(payload));
            return message;
        }

        private static Bundle wrapBundle(AppPackage payload) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_INSTALL_PACKAGE_RESULT, payload);
            return bundle;
        }

        /**
         * Parser to extract the possible {@link AppPackage} payload
         *
         * @param bundle The given {@link Message#getData()} entrance
         * @throws MessengerConfig.InvalidPayloadException if the set attributes of the {@link Bundle} entry are invalid
         */
        public static AppPackage parseBundle(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
            // This returns null when a null package was stored, because the key is still present.
            // It throws only for a null bundle or a missing key.
            if (bundle != null && bundle.containsKey(BUNDLE_INSTALL_PACKAGE_RESULT)) {
                return (AppPackage) bundle.getSerializable(BUNDLE_INSTALL_PACKAGE_RESULT);
            } else {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
        }
    }

    /**
     * The response if the installation failed
     */
    public static class ResponseInstallationError {

        private static final String BUNDLE_INSTALL_ERROR_PACKAGE = "install_error_package";
        private static final String BUNDLE_INSTALL_ERROR_MESSAGE = "install_error_message";

        /**
         * Builder method to create the message to be send
         *
         * @param errorPackage the app package which failed to install
         * @param errorMessage the description of this error
         */
        public static Message buildMessage(AppPackage errorPackage, String errorMessage) {
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.INSTALL_PACKAGE_ERROR.ordinal());
            message.setData(wrapBundle(errorPackage, errorMessage));
            return message;
        }

        private static Bundle wrapBundle(AppPackage errorPackage, String errorMessage) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_INSTALL_ERROR_PACKAGE, errorPackage);
            // Both entries are always written, even when null, so each extractor succeeds on a
            // bundle built by buildMessage.
            bundle.putString(BUNDLE_INSTALL_ERROR_MESSAGE, errorMessage);
            return bundle;
        }

        /**
         * Parser to extract the possible {@link AppPackage} payload
         *
         * @param bundle The given {@link Message#getData()} entrance
         * @throws MessengerConfig.InvalidPayloadException if the set attributes of the {@link Bundle} entry are invalid
         */
        public static AppPackage extractAppPackage(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
            if (bundle != null && bundle.containsKey(BUNDLE_INSTALL_ERROR_PACKAGE)) {
                return (AppPackage) bundle.getSerializable(BUNDLE_INSTALL_ERROR_PACKAGE);
            } else {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
        }

        /**
         * Parser to extract the error message {@link String} entry
         *
         * @param bundle The given {@link Message#getData()} entrance
         * @throws MessengerConfig.InvalidPayloadException if the set attributes of the {@link Bundle} entry are invalid
         */
        public static String extractErrorMessage(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
            // A bundle from buildMessage always holds this key. The check only fails for bundles
            // built some other way.
            if (bundle != null && bundle.containsKey(BUNDLE_INSTALL_ERROR_MESSAGE)) {
                return bundle.getString(BUNDLE_INSTALL_ERROR_MESSAGE);
            } else {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
        }
    }
}
