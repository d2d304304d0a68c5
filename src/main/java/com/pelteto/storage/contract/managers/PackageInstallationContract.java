package com.pelteto.storage.contract.managers;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import androidx.annotation.NonNull;

import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.models.AppPackage;

/**
 * This class contains all message related information for installing a package on the device.
 * 
 * For the installation of a package a message is sent with the package ID of the package to install.
 * After the installation has finished a result message is returned.
 * If an error occurred a error message is sent.
 */
public class PackageInstallationContract {


	/**
	 * The type of message for starting an installation of packages
	 */
	public static class InstallationRequest {

		/**
		 * Key under which the request carries the package ID. The service reads it back through
		 * parseBundle, so both sides must use this same key.
		 */
		private final static String BUNDLE_INSTALL_PACKAGE_ID = "install_package_id";

		public static Message buildMessage(Messenger replyTo, @NonNull String appPackageId) {
			// The message what is the RequestReason ordinal, so sender and receiver must share the
			// same enum order. Reordering the constants changes the meaning of every message.
			Message msg = Message.obtain(null, MessengerConfig.RequestReason.INSTALL_PACKAGE.ordinal());
			msg.setData(wrapBundle(appPackageId));
			// The service answers on replyTo; without it the result and error messages have no
			// destination.
			msg.replyTo = replyTo;
			return msg;
		}

		private static Bundle wrapBundle(String appPackageId) {
			Bundle data = new Bundle();
			// The ID is stored as a Serializable, yet getString in parseBundle still returns it
			// because the stored object is a String.
			data.putSerializable(BUNDLE_INSTALL_PACKAGE_ID, appPackageId);
			return data;
		}

		/**
		 * A null bundle or an absent key throws. A key that is present with a null value returns
		 * null.
		 */
		public static String parseBundle(Bundle data) throws MessengerConfig.InvalidPayloadException {
			if (data != null && data.containsKey(BUNDLE_INSTALL_PACKAGE_ID)) {
				return data.getString(BUNDLE_INSTALL_PACKAGE_ID);
			} else {
				throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
			}
		}
	}

	/**
	 * The type of message for the result from the installation of a package
	 */
	public static class InstallationResultResponse {

		private final static String BUNDLE_INSTALL_PACKAGE_RESULT = "install_package_result";

		public static Message buildMessage(@NonNull AppPackage appPackage) {
			// what carries the ResponseReason ordinal, which the manager's handleMessage maps back
			// to the enum.
			Message msg = Message.obtain(null, MessengerConfig.ResponseReason.INSTALL_PACKAGE_SUCCESS.ordinal());
			msg.setData(wrapBundle(appPackage));
			return msg;
		}

		private static Bundle wrapBundle(@NonNull AppPackage appPackage) {
			Bundle data = new Bundle();
			data.putSerializable(BUNDLE_INSTALL_PACKAGE_RESULT, appPackage);
			return data;
		}

		public static AppPackage parseBundle(Bundle data) throws MessengerConfig.InvalidPayloadException {
			if (data != null && data.containsKey(BUNDLE_INSTALL_PACKAGE_RESULT)) {
				return (AppPackage) data.getSerializable(BUNDLE_INSTALL_PACKAGE_RESULT);
			} else {
				throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
			}
		}

	}

	/**
	 * The type of message for an error in the installation of a package
	 */
	public static class InstallationErrorResponse {

		private final static String BUNDLE_INSTALL_ERROR_PACKAGE_ID = "install_error_package_id";
		private final static String BUNDLE_INSTALL_ERROR_MESSAGE = "install_error_message";

		public static Message buildMessage(@NonNull String appPackageId, @NonNull String errorMessage) {
			Message msg = Message.obtain(null, MessengerConfig.ResponseReason.INSTALL_PACKAGE_ERROR.ordinal());
			msg.setData(wrapBundle(appPackageId, errorMessage));
			return msg;
		}

		private static Bundle wrapBundle(String appPackageId, String errorMessage) {
			Bundle data = new Bundle();
			data.putString(BUNDLE_INSTALL_ERROR_PACKAGE_ID, appPackageId);
			data.putString(BUNDLE_INSTALL_ERROR_MESSAGE, errorMessage);
			return data;
		}

		/**
		 * Both extract methods read the same bundle, so a reply missing either key fails as a
		 * whole in the manager.
		 */
		public static String extractAppPackageId(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
			if (bundle != null && bundle.containsKey(BUNDLE_INSTALL_ERROR_PACKAGE_ID)) {
				return bundle.getString(BUNDLE_INSTALL_ERROR_PACKAGE_ID);
			} else {
				throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
			}
		}

		public static String extractErrorMessage(Bundle bundle) throws MessengerConfig.InvalidPayloadException {
			if (bundle != null && bundle.containsKey(BUNDLE_INSTALL_ERROR_MESSAGE)) {
				return bundle.getString(BUNDLE_INSTALL_ERROR_MESSAGE);
			} else {
				throw new MessengerConfig.InvalidPayloadException("Message payload is missing");
			}
		}
	}
}
