package com.pelteto.storage.contract;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

/**
 * Communication contract to download apks
 */
@SuppressWarnings("UnusedReturnValue")
public class PackageDownloadContract {

    /**
     * The request to download an apk file
     */
    public static class Request {

        /**
         * Each message type uses its own key. Parsing a bundle with another class's parser
         * therefore throws InvalidPayloadException instead of returning the wrong payload.
         */
        private static final String BUNDLE_DOWNLOAD_PACKAGE = "download_package";

        /**
         * Builder method to create the message to be send
         *
         * @param payload payload for request
         * @param replyTo the messenger the response is send to
         */
        public static Message buildMessage(Messenger replyTo, AppPackage payload) {
            // The what value is the enum ordinal, so reordering or inserting RequestReason
            // constants changes the number sent. Sender and receiver must be built with the same
            // enum order. No target handler is set because the message is sent through a
            // Messenger.
            Message message = Message.obtain(null, MessengerConfig.RequestReason.DOWNLOAD_PACKAGE.ordinal());
            message.setData(wrapBundle(payload));
            // Only requests carry replyTo. The responses below have none, so the receiving side
            // answers through the Messenger given here.
            message.replyTo = replyTo;
            return message;
        }

        private static Bundle wrapBundle(AppPackage app) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_DOWNLOAD_PACKAGE, app);
            return bundle;
        }

        /**
         * Parser to extract the possible {@link AppPackage} payload
         *
         * @param bundle The given {@link Message#getData()} entrance
         * @throws MessengerConfig.InvalidPayloadException if the set attributes of the {@link Bundle} entry are invalid
         */
        public static AppPackage parseBundle(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
            // This throws only when the bundle or the key is absent. If null was stored as the
            // payload, the key still exists and null is returned. A value of another type under
            // this key makes the cast throw ClassCastException.
            if (bundle != null && bundle.containsKey(BUNDLE_DOWNLOAD_PACKAGE)) {
                return (AppPackage) bundle.getSerializable(BUNDLE_DOWNLOAD_PACKAGE);
            } else {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
        }
    }

    /**
     * The response if the download was successful
     */
    public static class ResponseDownloadSuccess {

        private static final String BUNDLE_DOWNLOAD_SUCCESS = "download_success";

        /**
         * Builder method to create the message to be send
         *
         * @param payload payload for request
         */
        public static Message buildMessage(AppPackage payload) {
            // This uses ResponseReason, not RequestReason. Both enums number their constants from
            // 0, so the same what value can mean different reasons, and the receiver must know
            // which enum it belongs to.
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.DOWNLOAD_PACKAGE_SUCCESS.ordinal());
            message.setData(wrapBundle(payload));
            return message;
        }

        private static Bundle wrapBundle(AppPackage payload) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_DOWNLOAD_SUCCESS, payload);
            return bundle;
        }

        /**
         * Parser to extract the possible {@link AppPackage} payload
         *
         * @param bundle The given {@link Message#getData()} entrance
         * @throws MessengerConfig.InvalidPayloadException if the set attributes of the {@link Bundle} entry are invalid
         */
        public static AppPackage parseBundle(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
            if (bundle != null && bundle.containsKey(BUNDLE_DOWNLOAD_SUCCESS)) {
                return (AppPackage) bundle.getSerializable(BUNDLE_DOWNLOAD_SUCCESS);
            } else {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
        }
    }

    /**
     * The response if the download failed
     */
    public static class ResponseDownloadError {

        private static final String BUNDLE_ERROR_PACKAGE = "error_package";
        private static final String BUNDLE_ERROR_MESSAGE = "error_message";

        /**
         * Builder method to create the message to be send
         *
         * @param errorPackage the app package which failed to download
         * @param errorMessage the description of this error
         */
        public static Message buildMessage(AppPackage errorPackage, String errorMessage) {
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.DOWNLOAD_PACKAGE_ERROR.ordinal());
            message.setData(wrapBundle(errorPackage, errorMessage));
            return message;
        }

        private static Bundle wrapBundle(AppPackage errorPackage, String errorMessage) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_ERROR_PACKAGE, errorPackage);
            // The message is written even when it is null, so extractErrorMessage then returns
            // null rather than throwing.
            bundle.putString(BUNDLE_ERROR_MESSAGE, errorMessage);
            return bundle;
        }

        /**
         * Parser to extract the possible {@link AppPackage} payload
         *
         * @param bundle The given {@link Message#getData()} entrance
         * @throws MessengerConfig.InvalidPayloadException if the set attributes of the {@link Bundle} entry are invalid
         */
        public static AppPackage extractAppPackage(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
            if (bundle != null && bundle.containsKey(BUNDLE_ERROR_PACKAGE)) {
                return (AppPackage) bundle.getSerializable(BUNDLE_ERROR_PACKAGE);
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
            if (bundle != null && bundle.containsKey(BUNDLE_ERROR_MESSAGE)) {
                return bundle.getString(BUNDLE_ERROR_MESSAGE);
            } else {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
        }
    }

    /**
     * The notification for download progress
     */
    public static class ProgressNotification {

        private static final String BUNDLE_PROGRESS_PACKAGE = "progress_package";
        private static final String BUNDLE_PROGRESS = "progress";

        /**
         * Builder method to create the message to be send
         *
         * @param appPackage the current downloaded {@link AppPackage}
         * @param progress content of this progress message
         */
        public static Message buildMessage(AppPackage appPackage, int progress) {
            // Progress is passed through unchanged; no range is enforced here.
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.DOWNLOAD_PACKAGE_PROGRESS_CHANGED.ordinal());
            message.setData(wrapBundle(appPackage, progress));
            return message;
        }

        private static Bundle wrapBundle(AppPackage appPackage, int progress) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_PROGRESS_PACKAGE, appPackage);
            bundle.putInt(BUNDLE_PROGRESS, progress);
            return bundle;
        }

        /**
         * Parser to extract the possible {@link AppPackage} payload
         *
         * @param bundle The given {@link Message#getData()} entrance
         * @throws MessengerConfig.InvalidPayloadException if the set attributes of the {@link Bundle} entry are invalid
         */
        public static AppPackage extractAppPackage(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
            if (bundle != null && bundle.containsKey(BUNDLE_PROGRESS_PACKAGE)) {
                return (AppPackage) bundle.getSerializable(BUNDLE_PROGRESS_PACKAGE);
            } else {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
        }

        /**
         * Parser to extract the progress int entry
         *
         * @param bundle The given {@link Message#getData()} entrance
         * @throws MessengerConfig.InvalidPayloadException if the set attributes of the {@link Bundle} entry are invalid
         */
        public static int extractProgress(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
            // The key check matters here because getInt returns 0 for a missing key. Without it, a
            // missing value could not be told apart from real zero progress.
            if (bundle != null && bundle.containsKey(BUNDLE_PROGRESS)) {
                return bundle.getInt(BUNDLE_PROGRESS);
            } else {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
        }
    }
}
