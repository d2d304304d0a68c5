package com.pelteto.storage.contract.managers;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.models.AppPackage;

/**
 * The manger of the installation of packages
 */
public abstract class PackageInstallationManager extends AbstractManager {
	private final String TAG = PackageInstallationManager.class.getSimpleName();

	private Messenger mResponseMessenger;
	private volatile Messenger mRequestMessenger;


	/**
	 * Start an installation of a given package.
	 * If the service is not bound, a {@link ServiceNotBoundException} is thrown.
	 *
	 * @param appPackageId The id
	 * @throws ServiceNotBoundException if the manger is not registered bevor
	 */
	public void installPackage(String appPackageId) throws ServiceNotBoundException {
		// Checked first, so no Messenger or message is built for a request that cannot be sent.
		if (!serviceIsBound()) {
			throw new ServiceNotBoundException("Pleas bind to service before calling installPackage");
		}
		// A new reply Messenger wraps this handler on every call, so the result of each request
		// arrives at handleMessage.
		mResponseMessenger = new Messenger(this);

		Message msg = PackageInstallationContract.InstallationRequest.buildMessage(mResponseMessenger, appPackageId);

		try {
			mRequestMessenger = getRequestMessenger();
			mRequestMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
			post(() -> onInstallFailed(appPackageId, "The service could not be reached: " + e));
		}
	}

	/**
	 * Gets called when the installation of the package was successful.
	 *
	 * @param appPackage The package which is installed
	 */
	abstract public void onInstallSuccessful(AppPackage appPackage);

	/**
	 * Gets called if an error occurred in the installation of the package.
	 *
	 * @param appPackageId The id of the package
	 * @param message The error message of the installation
	 */
	abstract public void onInstallFailed(String appPackageId, String message);

	@Override
    public final void handleMessage(Message msg) {
		int msgWhat = msg.what;
		MessengerConfig.ResponseReason reason;

		// Bounds check before indexing values(). An out-of-range what would otherwise throw
		// ArrayIndexOutOfBoundsException.
		if (msgWhat >= 0 && msgWhat < MessengerConfig.ResponseReason.values().length) {
			reason = MessengerConfig.ResponseReason.values()[msgWhat];
		} else {
			Log.e(TAG, "Handler received unknown message. Message processing aborted.");
			return;
		}

		Bundle data = msg.getData();

		switch (reason) {

			case INSTALL_PACKAGE_SUCCESS:

				Log.v(TAG, "Got msg with DOWNLOAD_PACKAGE_SUCCESS");
				// Payload exceptions from the contract are not caught here and propagate out of
				// handleMessage.
				AppPackage appPackage = PackageInstallationContract.InstallationResultResponse.parseBundle(data);
				onInstallSuccessful(appPackage);
				break;

			case INSTALL_PACKAGE_ERROR:

				Log.v(TAG, "Got msg with INSTALL_PACKAGE_ERROR");
				String appPackageId = PackageInstallationContract.InstallationErrorResponse.extractAppPackageId(data);
				String errorMsg = PackageInstallationContract.InstallationErrorResponse.extractErrorMessage(data);
				onInstallFailed(appPackageId, errorMsg);
				break;

			// Other valid ResponseReason values, such as the metadata replies, are only logged and
			// ignored.
			default:
				Log.v(TAG, "Unknown message " + reason);
		}
	}
}
