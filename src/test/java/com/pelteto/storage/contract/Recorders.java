/*
 * Gives the tests subclasses of the four current managers and the three older ones. Each callback
 * appends a call(...) list to that recorder's own calls field. Because a call is a plain
 * Arrays.asList, tests compare expected and recorded calls with List.equals, element by element.
 * The current models.AppPackage is written out in full wherever this package's older AppPackage
 * would otherwise be meant.
 */
package com.pelteto.storage.contract;

import com.pelteto.storage.contract.manager.PackageDownloadManager;
import com.pelteto.storage.contract.manager.PackageInstallManager;
import com.pelteto.storage.contract.manager.PackageListManager;
import com.pelteto.storage.contract.managers.DeviceRegistrationManager;
import com.pelteto.storage.contract.managers.PackageInstallationManager;
import com.pelteto.storage.contract.managers.PackageMetadataManager;
import com.pelteto.storage.contract.models.RegistrationDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A manager of each kind, as a client app subclasses it, that records every callback it gets as
 * its name and arguments.
 */
final class Recorders {

    /**
     * Element 0 is the callback name and the rest are its arguments in order. The fixed-size list
     * equals any list with equal elements in the same order, which is what lets
     * assertEquals(call(...), calls.get(i)) work.
     */
    static List<Object> call(Object... nameAndArguments) {
        return Arrays.asList(nameAndArguments);
    }

    static class Metadata extends PackageMetadataManager {
        /**
         * Not synchronized: the callbacks arrive on the thread that runs the main looper, which in
         * these tests is the test thread.
         */
        final List<List<Object>> calls = new ArrayList<>();
        @Override public void onReceive(HashMap<String, List<com.pelteto.storage.contract.models.AppPackage>> found) { calls.add(call("onReceive", found)); }
        @Override public void onFailure(String message) { calls.add(call("onFailure", message)); }
    }

    /**
     * Named in full because the simple name PackageDownloadManager is imported from the older
     * manager package for OldDownload.
     */
    static class Download extends com.pelteto.storage.contract.managers.PackageDownloadManager {
        final List<List<Object>> calls = new ArrayList<>();
        @Override public void onDownloadFinished(com.pelteto.storage.contract.models.AppPackage file) { calls.add(call("onDownloadFinished", file)); }
        @Override public void onDownloadFailed(String id, String error) { calls.add(call("onDownloadFailed", id, error)); }
        @Override public void onProgressChanged(String id, int progress) { calls.add(call("onProgressChanged", id, progress)); }
    }

    static class Installation extends PackageInstallationManager {
        final List<List<Object>> calls = new ArrayList<>();
        @Override public void onInstallSuccessful(com.pelteto.storage.contract.models.AppPackage appPackage) { calls.add(call("onInstallSuccessful", appPackage)); }
        @Override public void onInstallFailed(String id, String message) { calls.add(call("onInstallFailed", id, message)); }
    }

    static class Registration extends DeviceRegistrationManager {
        final List<List<Object>> calls = new ArrayList<>();
        @Override public void onRegistrationSuccess() { calls.add(call("onRegistrationSuccess")); }
        @Override public void onRegistrationFailure(String error) { calls.add(call("onRegistrationFailure", error)); }
        @Override public void onRegistrationStatus(boolean isRegistered) { calls.add(call("onRegistrationStatus", isRegistered)); }
        @Override public void onRegistrationDetailsSuccess(RegistrationDetails details) { calls.add(call("onRegistrationDetailsSuccess", details)); }
        @Override public void onRegistrationDetailsFailure(String error) { calls.add(call("onRegistrationDetailsFailure", error)); }
    }

    /**
     * The older managers' callbacks use this package's own AppPackage, which needs no import.
     */
    static class OldList extends PackageListManager {
        final List<List<Object>> calls = new ArrayList<>();
        @Override public void onReceive(HashMap<String, List<AppPackage>> packages) { calls.add(call("onReceive", packages)); }
        @Override public void onFailure(String errorMsg) { calls.add(call("onFailure", errorMsg)); }
    }

    static class OldDownload extends PackageDownloadManager {
        final List<List<Object>> calls = new ArrayList<>();
        @Override public void onDownloadFinished(AppPackage appPackage) { calls.add(call("onDownloadFinished", appPackage)); }
        /**
         * The older failure and progress callbacks carry the whole package, not its id.
         */
        @Override public void onDownloadFailed(AppPackage appPackage, String errorMsg) { calls.add(call("onDownloadFailed", appPackage, errorMsg)); }
        @Override public void onProgressChanged(AppPackage appPackage, int progress) { calls.add(call("onProgressChanged", appPackage, progress)); }
    }

    static class OldInstall extends PackageInstallManager {
        final List<List<Object>> calls = new ArrayList<>();
        @Override public void onInstallSuccessful(AppPackage appPackage) { calls.add(call("onInstallSuccessful", appPackage)); }
        @Override public void onInstallFailed(AppPackage appPackage, String reason) { calls.add(call("onInstallFailed", appPackage, reason)); }
    }
}
