/*
 * Lets the managers reach the app-management and device-management services inside one JVM.
 * startServices creates both services and registers their binders for the bind intents. bind runs
 * a blocking bind off the main thread while pumping the main looper, and idle delivers whatever is
 * queued. startServices must come before any bind, since it is what gives the bind intents a
 * binder.
 */
package com.pelteto.storage.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.pelteto.storage.apps.AppManagementService;
import com.pelteto.storage.contract.MessengerConfig;
import com.pelteto.storage.device.DeviceManagementService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The host's part under Robolectric, which runs the Android framework here: it starts the stand-ins
 * of the Storage app's services and hands their binders to bindService, as Robolectric starts no
 * service itself.
 */
public final class StorageHost {

    private StorageHost() {
    }

    public static void startServices() {
        // setupService runs the service's lifecycle through onCreate, which is where the
        // app-management service reads its repositories.
        connect(MessengerConfig.getAppManagementServiceBindIntent(), Robolectric.setupService(AppManagementService.class));
        connect(MessengerConfig.getDeviceManagementServiceBindIntent(), Robolectric.setupService(DeviceManagementService.class));
    }

    private static void connect(Intent intent, Service service) {
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * A manager's bind sleeps until the connection arrives on the main looper, so it runs on another
     * thread while this one, the main thread, lets the looper deliver it.
     */
    public static boolean bind(Callable<Boolean> bind) throws Exception {
        FutureTask<Boolean> task = new FutureTask<>(bind);
        new Thread(task).start();
        // Polls every 10 ms, and each pass delivers the connection callback once it has been
        // posted. There is no timeout: the loop ends only when the bind returns or throws.
        while (!task.isDone()) {
            idle();
            Thread.sleep(10);
        }
        // get rethrows an exception thrown by the bind, wrapped in an ExecutionException.
        return task.get();
    }

    /**
     * Delivers what is posted to the main looper: requests to the services and their replies.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
