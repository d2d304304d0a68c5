package com.pelteto.storage.contract.managers;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import androidx.annotation.NonNull;

import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.models.AppPackage;

import java.util.HashMap;
import java.util.List;

/**
 * This class contains all message related information for getting inforamtion about
 * and with packages inforamtion on the device.
 * 
 * For getting the information about the packages a request message is sent. This can optionally
 * contain the name of the app repository to be requested.
 * 
 * In case the information has been retrieved a success message is sent with a map containing all
 * repositories and their packages.
 * If an error occurred a error message is sent.
 */
public class PackageMetadataContract {

	/**
	 * The type of message for starting the proccess of getting package information. 
	 */
	public static class MetadataRequest {

		private final static String REPO_NAME = "repo_name";

		/**
		 * repoName may be null to request all repositories; getPackages() without arguments sends
		 * it that way.
		 */
		public static Message buildMessage(Messenger replyTo, String repoName) {
			Message msg = Message.obtain(null, MessengerConfig.RequestReason.GET_AVAILABLE_PACKAGES.ordinal());
			msg.setData(wrapBundle(repoName));
			msg.replyTo = replyTo;
			return msg;
		}

		private static Bundle wrapBundle(String repoName) {
			Bundle data = new Bundle();
			// putString stores the key even for a null value, so the containsKey check in
			// parseBundle passes and null is returned.
			data.putString(REPO_NAME, repoName);
			return data;
		}

		public static String parseBundle(Bundle data) throws MessengerConfig.InvalidPayloadException {
			if (data != null && data.containsKey(REPO_NAME)) {
				return data.getString(REPO_NAME);
			} else {
				throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
			}

		}
	}

	/**
	 * The type of message containing the package information in case of success
	 */
	public static class PackageFoundResponse {

		private final static String BUNDLE_METADATA = "bundle_metadata";

		public static Message buildMessage(@NonNull HashMap<String, List<AppPackage>> foundPackages) {
			// what carries the ResponseReason ordinal; both sides must keep the same enum order.
			Message msg = Message.obtain(null, MessengerConfig.ResponseReason.METADATA_FOUND.ordinal());
			msg.setData(wrapBundle(foundPackages));

			return msg;
		}

		private static Bundle wrapBundle(@NonNull HashMap<String, List<AppPackage>> foundPackages) {
			Bundle data = new Bundle();
			data.putSerializable(BUNDLE_METADATA, foundPackages);
			return data;
		}

		public static HashMap<String, List<AppPackage>> parseBundle(Bundle data) throws MessengerConfig.InvalidPayloadException {
			// The empty map is never returned. Either the payload replaces it or an exception is
			// thrown.
			HashMap<String, List<AppPackage>> foundPackages = new HashMap<>();

			if (data != null && data.containsKey(BUNDLE_METADATA)) {
				// The cast is unchecked. Key and list element types are not verified here, so a
				// wrong payload only fails when the entries are used.
				foundPackages = (HashMap<String, List<AppPackage>>) data.getSerializable(BUNDLE_METADATA);
			} else {
				throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
			}

			return foundPackages;
		}
	}

	/**
	 * The type of message for error on getting the information.
	 */
	public static class PackageErrorResponse {

		private final static String BUNDLE_METADATA_ERROR = "bundle_metadata_error";

		public static Message buildMessage(@NonNull String message) {
			Message msg = Message.obtain(null, MessengerConfig.ResponseReason.METADATA_ERROR.ordinal());
			msg.setData(wrapBundle(message));
			return msg;
		}

		private static Bundle wrapBundle(String reason) {
			Bundle data = new Bundle();
			data.putString(BUNDLE_METADATA_ERROR, reason);
			return data;
		}

		public static String extractErrorMessage(Bundle data) throws MessengerConfig.InvalidPayloadException {
			// A missing bundle or key throws; a stored null message is returned as null.
			if (data != null && data.containsKey(BUNDLE_METADATA_ERROR)) {
				return data.getString(BUNDLE_METADATA_ERROR);
			} else {
				throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
			}
		}
	}
}
