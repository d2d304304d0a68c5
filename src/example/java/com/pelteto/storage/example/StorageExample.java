/*
 * Walks one client's full session against the app-management and device-management services. It
 * starts both, binds three managers, lists packages, downloads and installs each listed one, lists
 * again and unbinds. It then binds a registration manager to ask the status, register and fetch
 * the details. Every request is followed by idle(), since requests and replies move only when the
 * main looper is run. The anonymous managers print each callback, and the metadata one also
 * refills the shared listed field that drives the download loop.
 */
package com.pelteto.storage.example;

import static com.pelteto.storage.example.StorageHost.bind;
import static com.pelteto.storage.example.StorageHost.idle;

import android.content.Context;

import com.pelteto.storage.contract.managers.DeviceRegistrationManager;
import com.pelteto.storage.contract.managers.PackageDownloadManager;
import com.pelteto.storage.contract.managers.PackageInstallationManager;
import com.pelteto.storage.contract.managers.PackageMetadataManager;
import com.pelteto.storage.contract.models.AppPackage;
import com.pelteto.storage.contract.models.RegistrationDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The library's example, run by: mvn -q test -Dtest=StorageExample
 * A client app's use of the managers, with the stand-ins of the Storage app's services behind them; the
 * device registers with the licence given by the system property pelteto.license.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageExample {

    /**
     * Written by the metadata manager's onReceive and read by the loop in run. It holds the
     * packages of every repository in the last reply as one flat list, so which repository a
     * package came from is not kept here.
     */
    private final List<AppPackage> listed = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StorageHost.startServices();

        PackageMetadataManager metadata = new PackageMetadataManager() {
            @Override
            public void onReceive(HashMap<String, List<AppPackage>> foundPackages) {
                // Cleared first so that the second getPackages reply replaces the first list
                // instead of appending to it.
                listed.clear();
                foundPackages.forEach((repo, packages) -> {
                    System.out.println("onReceive: repository " + repo + ", " + packages.size() + " packages");
                    packages.forEach(p -> System.out.println("  " + p));
                    listed.addAll(packages);
                });
            }

            @Override
            public void onFailure(String message) {
                System.out.println("onFailure: " + message);
            }
        };
        PackageDownloadManager download = new PackageDownloadManager() {
            @Override
            public void onDownloadFinished(AppPackage file) {
                System.out.println("onDownloadFinished: " + file.getAppId() + " at " + file.getLocalDownloadPath());
            }

            @Override
            public void onDownloadFailed(String appPackageId, String errorMessage) {
                System.out.println("onDownloadFailed: " + appPackageId + ": " + errorMessage);
            }

            @Override
            public void onProgressChanged(String appPackageId, int progress) {
                System.out.println("onProgressChanged: " + appPackageId + " " + progress + "%");
            }
        };
        PackageInstallationManager installation = new PackageInstallationManager() {
            @Override
            public void onInstallSuccessful(AppPackage appPackage) {
                System.out.println("onInstallSuccessful: " + appPackage.getAppId() + ", installed " + appPackage.isInstalled());
            }

            @Override
            public void onInstallFailed(String appPackageId, String message) {
                System.out.println("onInstallFailed: " + appPackageId + ": " + message);
            }
        };
        // bind runs each bindToAppManagement on its own thread while this thread drives the
        // looper. The printed booleans are what each manager's bind returned.
        System.out.println("bound: " + bind(() -> metadata.bindToAppManagement(context))
                + ", " + bind(() -> download.bindToAppManagement(context))
                + ", " + bind(() -> installation.bindToAppManagement(context)));

        metadata.getPackages();
        // Without this idle, the request and its reply would stay queued on the main looper, and
        // listed would still be empty when the loop starts.
        idle();
        // Loops over a copy because the idle() calls inside the loop deliver whatever is queued,
        // and an onReceive arriving then would clear and refill listed under the iterator.
        for (AppPackage appPackage : new ArrayList<>(listed)) {
            download.downloadPackage(appPackage.getAppId());
            // Each download is idled to completion before its install, because the service answers
            // an install of a package with no download path with a failure.
            idle();
            installation.installPackage(appPackage.getAppId());
            idle();
        }
        // A second listing after the installs, so its printout shows each package with the
        // installed flag and download path the service recorded.
        metadata.getPackages();
        idle();

        // All three are unbound before the registration part, which binds to the separate
        // device-management service on its own connection.
        metadata.unbind(context);
        download.unbind(context);
        installation.unbind(context);
        System.out.println("unbound");

        DeviceRegistrationManager registration = new DeviceRegistrationManager() {
            @Override
            public void onRegistrationSuccess() {
                System.out.println("onRegistrationSuccess");
            }

            @Override
            public void onRegistrationFailure(String error) {
                System.out.println("onRegistrationFailure: " + error);
            }

            @Override
            public void onRegistrationStatus(boolean isRegistered) {
                System.out.println("onRegistrationStatus: registered " + isRegistered);
            }

            @Override
            public void onRegistrationDetailsSuccess(RegistrationDetails registrationDetails) {
                System.out.println("onRegistrationDetailsSuccess: " + registrationDetails);
            }

            @Override
            public void onRegistrationDetailsFailure(String error) {
                System.out.println("onRegistrationDetailsFailure: " + error);
            }
        };
        System.out.println("bound to device management: " + bind(() -> registration.bindToDeviceManagement(context)));
        registration.isDeviceRegistered();
        idle();
        // If -Dpelteto.license is not given, getProperty returns null, and that null is what
        // registerDevice receives.
        registration.registerDevice(System.getProperty("pelteto.license"));
        idle();
        // The request carries this flag, which ContractRulesTest reads back with
        // extractAllowCache.
        registration.getRegistrationDetails(true);
        idle();
        registration.unbind(context);
        System.out.println("unbound");
    }
}
