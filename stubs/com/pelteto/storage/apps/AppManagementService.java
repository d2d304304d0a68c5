package com.pelteto.storage.apps;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelteto.storage.contract.AppPackage;
import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.contract.PackageDownloadContract;
import com.pelteto.storage.contract.PackageInstallationContract;
import com.pelteto.storage.contract.PackageMetadataContract;
import com.pelteto.storage.contract.managers.PackageDownloadContract.DownloadErrorResponse;
import com.pelteto.storage.contract.managers.PackageDownloadContract.DownloadProgressResponse;
import com.pelteto.storage.contract.managers.PackageDownloadContract.DownloadRequest;
import com.pelteto.storage.contract.managers.PackageDownloadContract.DownloadSuccessResponse;
import com.pelteto.storage.contract.managers.PackageInstallationContract.InstallationErrorResponse;
import com.pelteto.storage.contract.managers.PackageInstallationContract.InstallationRequest;
import com.pelteto.storage.contract.managers.PackageInstallationContract.InstallationResultResponse;
import com.pelteto.storage.contract.managers.PackageMetadataContract.MetadataRequest;
import com.pelteto.storage.contract.managers.PackageMetadataContract.PackageErrorResponse;
import com.pelteto.storage.contract.managers.PackageMetadataContract.PackageFoundResponse;
import com.pelteto.storage.contract.models.AppTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Stand-in for the app-management service of the Storage app, which is another program and is not
 * part of this library. It serves the repositories found in the folder named by the system property
 * pelteto.repos (default stubs/repos): each subfolder is a repository, its index.json an array of
 * package entries and the APK files they name. A download copies the APK into the service's files
 * folder; an install only marks the package installed, as the device's installer is not rebuilt.
 * Both versions of the contract are answered, each in its own: their request parsers tell them apart.
 */
public class AppManagementService extends Service {

    private final String TAG = AppManagementService.class.getSimpleName();

    private final Gson gson = new Gson();

    /**
     * Read once, so later answers show what downloads and installs changed.
     */
    private final Map<String, List<AppPackage>> repos = new TreeMap<>();

    private File reposDir;

    private Messenger messenger;

    @Override
    public void onCreate() {
        reposDir = new File(System.getProperty("pelteto.repos", "stubs/repos"));
        File[] dirs = reposDir.listFiles(File::isDirectory);
        if (dirs == null) {
            throw new IllegalStateException("No repositories folder " + reposDir.getAbsolutePath());
        }
        for (File dir : dirs) {
            try (Reader in = new FileReader(new File(dir, "index.json"))) {
                List<AppPackage> packages = gson.fromJson(in, new TypeToken<List<AppPackage>>() { }.getType());
                for (AppPackage appPackage : packages) {
                    appPackage.setRepoName(dir.getName());
                }
                repos.put(dir.getName(), packages);
            } catch (IOException e) {
                throw new IllegalStateException("Unreadable repository " + dir, e);
            }
        }
        messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private boolean handle(Message msg) {
        Bundle data = msg.getData();
        try {
            switch (MessengerConfig.RequestReason.values()[msg.what]) {
                case GET_AVAILABLE_PACKAGES:
                    msg.replyTo.send(listPackages(data));
                    return true;
                case DOWNLOAD_PACKAGE:
                    download(msg.replyTo, data);
                    return true;
                case INSTALL_PACKAGE:
                    msg.replyTo.send(install(data));
                    return true;
                default:
                    return false;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Client is gone", e);
            return true;
        }
    }

    private Message listPackages(Bundle data) {
        String repoName;
        boolean current = true;
        try {
            repoName = MetadataRequest.parseBundle(data);
        } catch (MessengerConfig.InvalidPayloadException e) {
            repoName = PackageMetadataContract.Request.parseBundle(data);
            current = false;
        }
        if (repoName != null && !repos.containsKey(repoName)) {
            String error = "Unknown repository " + repoName;
            return current ? PackageErrorResponse.buildMessage(error) : PackageMetadataContract.ResponsePackageError.buildMessage(error);
        }
        return current ? PackageFoundResponse.buildMessage(select(repoName, this::toModel))
                : PackageMetadataContract.ResponsePackageFound.buildMessage(select(repoName, this::copy));
    }

    private <T> HashMap<String, List<T>> select(String repoName, Function<AppPackage, T> convert) {
        HashMap<String, List<T>> found = new HashMap<>();
        for (String name : repoName == null ? repos.keySet() : Collections.singleton(repoName)) {
            List<T> packages = new ArrayList<>();
            for (AppPackage appPackage : repos.get(name)) {
                packages.add(convert.apply(appPackage));
            }
            found.put(name, packages);
        }
        return found;
    }

    private void download(Messenger replyTo, Bundle data) throws RemoteException {
        AppPackage request = olderRequest(data, PackageDownloadContract.Request::parseBundle);
        String id = request == null ? DownloadRequest.parseBundle(data) : idOf(request);
        AppPackage appPackage = find(id);
        String error;
        if (appPackage == null) {
            error = "Unknown package " + id;
        } else {
            File apk = new File(new File(reposDir, appPackage.getRepoName()), appPackage.getApkName());
            File target = new File(getFilesDir(), id + ".apk");
            try (InputStream in = new FileInputStream(apk); OutputStream out = new FileOutputStream(target)) {
                byte[] chunk = new byte[1024];
                long done = 0;
                for (int read = in.read(chunk); read > 0; read = in.read(chunk)) {
                    out.write(chunk, 0, read);
                    done += read;
                    int progress = (int) (done * 100 / apk.length());
                    replyTo.send(request == null ? DownloadProgressResponse.buildMessage(id, progress)
                            : PackageDownloadContract.ProgressNotification.buildMessage(request, progress));
                }
                appPackage.setLocalDownloadPath(target.getPath());
                replyTo.send(request == null ? DownloadSuccessResponse.buildMessage(toModel(appPackage))
                        : PackageDownloadContract.ResponseDownloadSuccess.buildMessage(copy(appPackage)));
                return;
            } catch (IOException e) {
                error = "APK of " + id + " can't be read from repository " + appPackage.getRepoName() + ": " + e.getMessage();
            }
        }
        replyTo.send(request == null ? DownloadErrorResponse.buildMessage(id, error)
                : PackageDownloadContract.ResponseDownloadError.buildMessage(request, error));
    }

    private Message install(Bundle data) {
        AppPackage request = olderRequest(data, PackageInstallationContract.Request::parseBundle);
        String id = request == null ? InstallationRequest.parseBundle(data) : idOf(request);
        AppPackage appPackage = find(id);
        String error = appPackage == null ? "Unknown package " + id
                : appPackage.getLocalDownloadPath() == null ? "Package " + id + " is not downloaded" : null;
        if (error != null) {
            return request == null ? InstallationErrorResponse.buildMessage(id, error)
                    : PackageInstallationContract.ResponseInstallationError.buildMessage(request, error);
        }
        appPackage.setInstalled(true);
        return request == null ? InstallationResultResponse.buildMessage(toModel(appPackage))
                : PackageInstallationContract.ResponseInstallationResult.buildMessage(copy(appPackage));
    }

    /**
     * The package of a request of the older version, or null for one of the current version.
     */
    private static AppPackage olderRequest(Bundle data, Function<Bundle, AppPackage> parser) {
        try {
            return parser.apply(data);
        } catch (MessengerConfig.InvalidPayloadException e) {
            return null;
        }
    }

    /**
     * The id on the wire, as models.AppPackage.getAppId() gives it.
     */
    private static String idOf(AppPackage appPackage) {
        return appPackage.getPackageName() + "-" + appPackage.getVersionCode();
    }

    private AppPackage find(String id) {
        for (List<AppPackage> packages : repos.values()) {
            for (AppPackage appPackage : packages) {
                if (idOf(appPackage).equals(id)) {
                    return appPackage;
                }
            }
        }
        return null;
    }

    /**
     * An answer of the older version gets a copy, as the state of this service is not the client's.
     */
    private AppPackage copy(AppPackage appPackage) {
        return gson.fromJson(gson.toJson(appPackage), AppPackage.class);
    }

    private com.pelteto.storage.contract.models.AppPackage toModel(AppPackage p) {
        List<AppTag> tags = null;
        if (p.getUserdata() != null) {
            tags = new ArrayList<>();
            for (AppPackage.Tag tag : p.getUserdata()) {
                tags.add(new AppTag(tag.getKey(), tag.getType(), tag.getValue()));
            }
        }
        return new com.pelteto.storage.contract.models.AppPackage(p.getId(), p.getAdded(), p.getApkName(), p.getHash(),
                p.getHashType(), p.getMinSdkVersion(), p.getNativeCode(), p.getPackageName(), p.getSigner(), p.getSize(),
                p.getTargetSdkVersion(), p.getUsedPermissions(), p.getVersionCode(), p.getVersionName(), p.isInstalled(),
                p.getLocalDownloadPath(), tags, p.getRepoName());
    }
}
