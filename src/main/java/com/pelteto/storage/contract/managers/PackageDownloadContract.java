/*
 * Builds and parses the Messages for downloading a package: a request naming the package id, and
 * three replies for success, failure and progress. Each nested class sets what to its enum ordinal
 * and packs fields into a Bundle under its own private keys. It also offers static readers that
 * throw InvalidPayloadException when the Bundle is null or a key is absent. Only the request sets
 * replyTo.
 */
package com.pelteto.storage.contract.managers;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.models.AppPackage;

/**
 * This class is part of the App Management API
 */

public class PackageDownloadContract {

    public static class DownloadRequest {
        private static final String BUNDLE_DOWNLOAD_PACKAGE_ID = "download_package_id";

        /**
         * responder becomes replyTo, the Messenger the progress, success and error replies are
         * addressed to.
         */
        public static Message buildMessage (Messenger responder, String id) {
            Message message = Message.obtain(null, MessengerConfig.RequestReason.DOWNLOAD_PACKAGE.ordinal());
            message.setData(wrapBundle(id));
            message.replyTo = responder;
            return message;
        }

        private static Bundle wrapBundle(String messagePayload) {
            Bundle payload = new Bundle();
            payload.putString(BUNDLE_DOWNLOAD_PACKAGE_ID, messagePayload);
            return payload;
        }

        /**
         * A key present with a null id passes the check and yields null; only a null Bundle or an
         * absent key throws.
         */
        public static String parseBundle(Bundle payload) throws MessengerConfig.InvalidPayloadException {
            if (payload == null || !payload.containsKey(BUNDLE_DOWNLOAD_PACKAGE_ID))
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            return payload.getString(BUNDLE_DOWNLOAD_PACKAGE_ID);
        }
    }

    public static class DownloadSuccessResponse {
        private static final String BUNDLE_DOWNLOAD_SUCCESS = "download_success";

        public static Message buildMessage (AppPackage appPackage) {
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.DOWNLOAD_PACKAGE_SUCCESS.ordinal());
            message.setData(wrapBundle(appPackage));
            return message;
        }

        private static Bundle wrapBundle(AppPackage appPackage) {
            Bundle payload = new Bundle();
            // AppPackage travels by Java serialization, so the receiving process gets a separately
            // deserialized object.
            payload.putSerializable(BUNDLE_DOWNLOAD_SUCCESS, appPackage);
            return payload;
        }

        public static AppPackage parseBundle(Bundle payload) throws MessengerConfig.InvalidPayloadException {
            if (payload == null || !payload.containsKey(BUNDLE_DOWNLOAD_SUCCESS)) {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
            // A value of another type under the key would throw ClassCastException here, not
            // InvalidPayloadException.
            return (AppPackage) payload.getSerializable(BUNDLE_DOWNLOAD_SUCCESS);
        }
    }

    public static class DownloadErrorResponse {
        private static final String BUNDLE_ERROR_PACKAGE_ID = "error_package_id";
        private static final String BUNDLE_ERROR_MESSAGE = "error_message";

        /**
         * Both id and error are written even when null, so the two readers below pass their checks
         * and return null for such fields.
         */
        public static Message buildMessage (String id, String error) {
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.DOWNLOAD_PACKAGE_ERROR.ordinal());
            message.setData(wrapBundle(id, error));
            return message;
        }

        private static Bundle wrapBundle(String id, String error) {
            Bundle payload = new Bundle();
            payload.putString(BUNDLE_ERROR_PACKAGE_ID, id);
            payload.putString(BUNDLE_ERROR_MESSAGE, error);
            return payload;
        }

        public static String extractAppPackageId(Bundle payload) throws MessengerConfig.InvalidPayloadException {
            if (payload == null || !payload.containsKey(BUNDLE_ERROR_PACKAGE_ID))
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            return payload.getString(BUNDLE_ERROR_PACKAGE_ID);
        }

        public static String extractErrorMessage(Bundle payload) throws MessengerConfig.InvalidPayloadException {
            if (payload == null || !payload.containsKey(BUNDLE_ERROR_MESSAGE))
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            return payload.getString(BUNDLE_ERROR_MESSAGE);
        }
    }

    /**
     * Progress is an int passed through unchanged, with no range enforced by either builder or
     * reader.
     */
    public static class DownloadProgressResponse {
        private static final String BUNDLE_PROGRESS_PACKAGE_ID = "progress_package_id";
        private static final String BUNDLE_PROGRESS = "progress";

        public static Message buildMessage (String id, int progress) {
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.DOWNLOAD_PACKAGE_PROGRESS_CHANGED.ordinal());
            message.setData(wrapBundle(id, progress));
            return message;
        }

        private static Bundle wrapBundle(String id, int progress) {
            Bundle payload = new Bundle();
            // The id is stored via putSerializable; extractAppPackageId reads it back with
            // getString, which works because the stored object is a String.
            payload.putSerializable(BUNDLE_PROGRESS_PACKAGE_ID, id);
            payload.putInt(BUNDLE_PROGRESS, progress);
            return payload;
        }

        public static String extractAppPackageId(Bundle payload) throws MessengerConfig.InvalidPayloadException {
            if (payload == null || !payload.containsKey(BUNDLE_PROGRESS_PACKAGE_ID))
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            return payload.getString(BUNDLE_PROGRESS_PACKAGE_ID);
        }

        /**
         * Presence is checked first because getInt alone would return 0 for a missing key, which
         * would read as a real progress value.
         */
        public static int extractProgress(Bundle payload) throws MessengerConfig.InvalidPayloadException {
            if (payload == null || !payload.containsKey(BUNDLE_PROGRESS))
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            return payload.getInt(BUNDLE_PROGRESS);
        }
    }
}
