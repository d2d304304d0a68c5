package com.pelteto.storage.contract;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.util.HashMap;
import java.util.List;

/**
 * Communication contract to request the package metadata of a repository
 */
@SuppressWarnings({"UnusedReturnValue"})
public class PackageMetadataContract {

    /**
     * The request for the available packages
     */
    public static class Request {

        /**
         * The request payload is a plain String. A null payload still creates the key, so
         * parseBundle returns null for it instead of throwing.
         */
        private static final String BUNDLE_PACKAGE_INFORMATION = "package_information";

        /**
         * Builder method to create the message to be send
         *
         * @param payload payload for request
         * @param replyTo the messenger the response is send to
         */
        public static Message buildMessage(Messenger replyTo, String payload) {
            Message message = Message.obtain(null, MessengerConfig.RequestReason.GET_AVAILABLE_PACKAGES.ordinal());
            message.setData(wrapBundle(payload));
            message.replyTo = replyTo;
            return message;
        }

        private static Bundle wrapBundle(String payload) {
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_PACKAGE_INFORMATION, payload);
            return bundle;
        }

        /**
         * Parser to extract the possible {@link String} payload
         *
         * @param bundle The given {@link Message#getData()} entrance
         * @throws MessengerConfig.InvalidPayloadException if the set attributes of the {@link Bundle} entry are invalid
         */
        public static String parseBundle(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
            if (bundle != null && bundle.containsKey(BUNDLE_PACKAGE_INFORMATION)) {
                return bundle.getString(BUNDLE_PACKAGE_INFORMATION);
            } else {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
        }
    }

    /**
     * The response if the new metadata is available
     */
    public static class ResponsePackageFound {

        private static final String BUNDLE_METADATA = "bundle_metadata";

        /**
         * Builder method to create the message to be send
         *
         * @param payload the found package metadata
         */
        public static Message buildMessage(HashMap<String, List<AppPackage>> payload) {
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.METADATA_FOUND.ordinal());
            message.setData(wrapBundle(payload));
            return message;
        }

        /**
         * putSerializable needs a Serializable value, which is why the declared type is HashMap
         * rather than Map. Every List inside, and every AppPackage in those lists, must be
         * serializable as well.
         */
        private static Bundle wrapBundle(HashMap<String, List<AppPackage>> payload) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_METADATA, payload);
            return bundle;
        }

        /**
         * Parser to extract the possible {@link HashMap} payload
         *
         * @param bundle The given {@link Message#getData()} entrance
         * @throws MessengerConfig.InvalidPayloadException if the set attributes of the {@link Bundle} entry are invalid
         */
        @SuppressWarnings("unchecked")
        public static HashMap<String, List<AppPackage>> parseBundle(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
            // This empty map is never returned. It is either replaced by the stored value, which
            // may be null, or the method throws.
            HashMap<String, List<AppPackage>> result = new HashMap<>();
            if (bundle != null && bundle.containsKey(BUNDLE_METADATA)) {
                // The cast checks only that the value is a HashMap. Key and element types are not
                // verified, so a mismatch shows up as a ClassCastException when entries are read.
                result = (HashMap<String, List<AppPackage>>) bundle.getSerializable(BUNDLE_METADATA);
            } else {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
            return result;
        }
    }

    /**
     * The response if a package error was thrown
     */
    public static class ResponsePackageError {

        private static final String BUNDLE_METADATA_ERROR = "bundle_metadata_error";

        /**
         * Builder method to create the message to be send
         *
         * @param payload the thrown error message
         */
        public static Message buildMessage(String payload) {
            Message message = Message.obtain(null, MessengerConfig.ResponseReason.METADATA_ERROR.ordinal());
            message.setData(wrapBundle(payload));
            return message;
        }

        private static Bundle wrapBundle(String payload) {
            Bundle bundle = new Bundle();
            // A null message is stored under the key as well, so extractErrorMessage returns null
            // for it.
            bundle.putString(BUNDLE_METADATA_ERROR, payload);
            return bundle;
        }

        /**
         * Parser to extract the possible {@link String} payload
         *
         * @throws MessengerConfig.InvalidPayloadException if the set attributes of the {@link Bundle} entry are invalid
         */
        public static String extractErrorMessage(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
            String result;
            if (bundle != null && bundle.containsKey(BUNDLE_METADATA_ERROR)) {
                result = bundle.getString(BUNDLE_METADATA_ERROR);
            } else {
                throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
            }
            return result;
        }
    }
}
