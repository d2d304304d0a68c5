/*
 * Drives the current and older client managers against the app-management service and checks each
 * callback by the name and arguments the Recorders log. Before each test the services are started
 * and the three current managers are bound. Each test then sends requests and calls idle(), so the
 * looper delivers the requests and their replies before the asserts run. Two tests swap in a
 * binder that always throws or disconnect a connection by hand, to check the failure paths.
 */
package com.pelteto.storage.contract;

import static com.pelteto.storage.contract.Recorders.call;
import static com.pelteto.storage.example.StorageHost.bind;
import static com.pelteto.storage.example.StorageHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;

import com.pelteto.storage.contract.managers.AbstractManager.ServiceNotBoundException;
import com.pelteto.storage.contract.models.AppPackage;
import com.pelteto.storage.example.StorageHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Binding, listing, downloading and installing, through the managers of both versions and the
 * stand-in of the app-management service serving stubs/repos.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagementTest {

    /**
     * The wire id of the notes package: package name, a dash and the version code, as the
     * service's idOf builds it.
     */
    private static final String NOTES = "com.example.notes-3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorders.Metadata metadata = new Recorders.Metadata();
    private final Recorders.Download download = new Recorders.Download();
    private final Recorders.Installation installation = new Recorders.Installation();

    @Before
    public void bindManagers() throws Exception {
        StorageHost.startServices();
        assertTrue(bind(() -> metadata.bindToAppManagement(context)));
        assertTrue(bind(() -> download.bindToAppManagement(context)));
        assertTrue(bind(() -> installation.bindToAppManagement(context)));
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<String, List<T>> received(List<List<Object>> calls) {
        // Only the last call is read, so a test that lists twice checks the later reply. This
        // first assert stops a failure reply from being cast to a map.
        assertEquals("onReceive", calls.get(calls.size() - 1).get(0));
        return (Map<String, List<T>>) calls.get(calls.size() - 1).get(1);
    }

    private void downloadNotes() {
        download.downloadPackage(NOTES);
        idle();
    }

    @Test
    public void listsAllRepositoriesAndOneByName() {
        metadata.getPackages();
        idle();
        Map<String, List<AppPackage>> all = received(metadata.calls);
        // The keys are the repository folder names. They are compared as sets because the reply is
        // a HashMap with no order.
        assertEquals(new TreeSet<>(Arrays.asList("main", "tools")), all.keySet());
        AppPackage notes = all.get("main").get(0);
        assertEquals(NOTES, notes.getAppId());
        assertEquals("main-1", notes.getStorageId());
        assertEquals("main", notes.getRepoName());
        assertEquals(Arrays.asList("arm64-v8a", "x86_64"), notes.getNativeCode());
        // Each used permission is a two-element list; this one has null as its second element.
        assertEquals(Arrays.asList("android.permission.INTERNET", null), notes.getUsedPermissions().get(0));
        assertEquals("office", notes.getTags().get(0).getValue());
        assertEquals(3000, notes.getSize());

        // Naming a repository narrows the reply to that one key.
        metadata.getPackages("tools");
        idle();
        Map<String, List<AppPackage>> tools = received(metadata.calls);
        assertEquals(1, tools.size());
        assertEquals("com.example.scanner-1", tools.get("tools").get(0).getAppId());
    }

    @Test
    public void downloadsWithProgressIntoACopy() throws Exception {
        downloadNotes();
        // The notes APK is 3000 bytes and is copied in 1024-byte chunks, with a progress message
        // after each chunk. 1024*100/3000 truncates to 34, 2048*100/3000 to 68, and 3000*100/3000
        // gives 100.
        assertEquals(Arrays.asList(call("onProgressChanged", NOTES, 34), call("onProgressChanged", NOTES, 68),
                call("onProgressChanged", NOTES, 100)), download.calls.subList(0, 3));
        AppPackage finished = (AppPackage) download.calls.get(3).get(1);
        assertEquals("onDownloadFinished", download.calls.get(3).get(0));
        assertEquals(NOTES, finished.getAppId());
        // Compares the bytes of the repository APK with the file at the reported path, which shows
        // the download is a copy at a new path.
        assertArrayEquals(Files.readAllBytes(new File("stubs/repos/main/com.example.notes_3.apk").toPath()),
                Files.readAllBytes(new File(finished.getLocalDownloadPath()).toPath()));
    }

    @Test
    public void installsADownloadedPackageAndListsItInstalled() {
        downloadNotes();
        // The install and the second listing both go onto the main looper in this order with no
        // idle between them, so the listing is handled after the install has marked the package.
        installation.installPackage(NOTES);
        metadata.getPackages("main");
        idle();
        AppPackage installed = (AppPackage) installation.calls.get(0).get(1);
        assertEquals(call("onInstallSuccessful", installed), installation.calls.get(0));
        assertEquals(NOTES, installed.getAppId());
        assertTrue(installed.isInstalled());
        AppPackage listed = AppManagementTest.<AppPackage>received(metadata.calls).get("main").get(0);
        assertTrue(listed.isInstalled());
        // Both replies give the same path because the service keeps one package object per id and
        // sets its download path in place.
        assertEquals(installed.getLocalDownloadPath(), listed.getLocalDownloadPath());
    }

    @Test
    public void olderManagersListDownloadAndInstall() throws Exception {
        // The older managers use the contract.AppPackage class, keyed by package name and version
        // code, and are bound with bind instead of bindToAppManagement.
        Recorders.OldList list = new Recorders.OldList();
        Recorders.OldDownload oldDownload = new Recorders.OldDownload();
        Recorders.OldInstall install = new Recorders.OldInstall();
        assertTrue(bind(() -> list.bind(context)));
        assertTrue(bind(() -> oldDownload.bind(context)));
        assertTrue(bind(() -> install.bind(context)));

        list.getPackages("main");
        idle();
        // Index 1 of main is the camera package, since the listing keeps the order of the
        // repository's index.json.
        com.pelteto.storage.contract.AppPackage camera = AppManagementTest.<com.pelteto.storage.contract.AppPackage>received(list.calls)
                .get("main").get(1);
        assertEquals("com.example.camera", camera.getPackageName());
        assertEquals(2, camera.getUsedPermissions().size());

        oldDownload.downloadPackage(camera);
        idle();
        // The camera APK is 4500 bytes in 1024-byte chunks, so the first message carries
        // 1024*100/4500, which truncates to 22.
        assertEquals(call("onProgressChanged", camera, 22), oldDownload.calls.get(0));
        List<Object> finished = oldDownload.calls.get(oldDownload.calls.size() - 1);
        assertEquals("onDownloadFinished", finished.get(0));
        // The last call is checked because the number of progress messages depends on the APK's
        // size.
        assertEquals(4500, new File(((com.pelteto.storage.contract.AppPackage) finished.get(1)).getLocalDownloadPath()).length());

        install.installPackage(camera);
        idle();
        assertEquals("onInstallSuccessful", install.calls.get(0).get(0));
        assertTrue(((com.pelteto.storage.contract.AppPackage) install.calls.get(0).get(1)).isInstalled());
    }

    @Test
    public void unknownRepositoryPackageAndUndownloadedInstallFail() {
        // All three requests go out before a single idle, and each manager's recorder must hold
        // exactly one failure.
        metadata.getPackages("nowhere");
        download.downloadPackage("com.example.missing-1");
        // The service is created anew in @Before, so its packages start with no download path and
        // this install must fail.
        installation.installPackage(NOTES);
        idle();
        assertEquals(Arrays.asList(call("onFailure", "Unknown repository nowhere")), metadata.calls);
        assertEquals(Arrays.asList(call("onDownloadFailed", "com.example.missing-1", "Unknown package com.example.missing-1")),
                download.calls);
        assertEquals(Arrays.asList(call("onInstallFailed", NOTES, "Package " + NOTES + " is not downloaded")), installation.calls);
    }

    @Test
    public void aSecondBindIsRefusedAndAnUnboundManagerSendsNothing() throws Exception {
        // The manager bound in @Before is asked to bind a second time, and the test expects false.
        assertFalse(bind(() -> metadata.bindToAppManagement(context)));
        metadata.unbind(context);
        assertFalse(metadata.serviceIsBound());
        // After unbind, a request is refused by throwing ServiceNotBoundException rather than
        // ending in onFailure.
        assertThrows(ServiceNotBoundException.class, metadata::getPackages);
    }

    @Test
    public void olderBindOnTheMainThreadReturnsAtOnceAndUnbindReleasesADisconnectedService() {
        Recorders.OldList list = new Recorders.OldList();
        // Called on the main thread with no helper thread. The test expects true at once, and the
        // idle after it delivers the connection so that serviceIsBound turns true.
        assertTrue(list.bind(context));
        idle();
        assertTrue(list.serviceIsBound());
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        // The connection just made is the last one Robolectric recorded for the application.
        ServiceConnection connection = bound.get(bound.size() - 1);
        // Reports the service as disconnected; the unbind that follows must still remove the
        // connection.
        connection.onServiceDisconnected(MessengerConfig.getAppManagementServiceBindIntent().getComponent());
        list.unbind(context);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection));
    }

    @Test
    public void requestsToADeadServiceReportFailure() throws Exception {
        Intent intent = MessengerConfig.getAppManagementServiceBindIntent();
        // Replaces the bind intent's binder with one whose every transaction throws
        // DeadObjectException.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                        throw new DeadObjectException();
                    }
                });
        Recorders.Metadata dead = new Recorders.Metadata();
        // Binding still succeeds, since only the transactions fail.
        assertTrue(bind(() -> dead.bindToAppManagement(context)));
        dead.getPackages("main");
        dead.getPackages();
        idle();
        List<Object> failure = call("onFailure", "The service could not be reached: android.os.DeadObjectException");
        // The named request and the all-repositories request both end in the same onFailure text,
        // which ends with the exception's class name.
        assertEquals(Arrays.asList(failure, failure), dead.calls);
    }
}
