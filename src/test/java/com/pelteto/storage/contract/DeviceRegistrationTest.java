/*
 * Checks DeviceRegistrationManager both against the device-management service and by feeding its
 * handleMessage replies built with the contract's builders. The service tests need the bind in
 * @Before and an idle after the requests. The handleMessage tests need neither, because they call
 * the manager's handler directly on the test thread.
 */
package com.pelteto.storage.contract;

import static com.pelteto.storage.contract.Recorders.call;
import static com.pelteto.storage.example.StorageHost.bind;
import static com.pelteto.storage.example.StorageHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Message;

import com.pelteto.storage.contract.managers.DeviceRegistrationContract;
import com.pelteto.storage.contract.models.RegistrationDetails;
import com.pelteto.storage.example.StorageHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Registering the device and asking its status and details, through DeviceRegistrationManager and
 * the stand-in of the device-management service, whose licence server refuses every licence.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorders.Registration registration = new Recorders.Registration();

    @Before
    public void bindManager() throws Exception {
        StorageHost.startServices();
        assertTrue(bind(() -> registration.bindToDeviceManagement(context)));
    }

    @Test
    public void registeringIsRefusedAndAnEmptyLicenceIsMissing() {
        registration.registerDevice("ABC-123");
        // An empty string gets a different error than a refused licence, and both replies arrive
        // in request order.
        registration.registerDevice("");
        idle();
        assertEquals(Arrays.asList(call("onRegistrationFailure", "The licence server refused the universal license"),
                call("onRegistrationFailure", "Universal license is missing")), registration.calls);
    }

    @Test
    public void theDeviceIsNotRegisteredAndHasNoDetails() {
        registration.isDeviceRegistered();
        // false is passed as the flag; the reply is still a details failure because the device is
        // not registered.
        registration.getRegistrationDetails(false);
        idle();
        assertEquals(Arrays.asList(call("onRegistrationStatus", false),
                call("onRegistrationDetailsFailure", "The device is not registered")), registration.calls);
    }

    @Test
    public void successRepliesReachTheirCallbacks() {
        // Arbitrary values; the test compares the details the callback receives with this object.
        RegistrationDetails details = new RegistrationDetails(7, "kiosk-7", "front desk", 2, "lobby", "all lobby kiosks");
        // handleMessage is called directly, so no service or idle is involved, and each callback
        // is recorded before the next line runs.
        registration.handleMessage(DeviceRegistrationContract.RegistrationSuccessResponse.buildMessage());
        registration.handleMessage(DeviceRegistrationContract.RegistrationDetailsSuccessResponse.buildMessage(details));
        registration.handleMessage(DeviceRegistrationContract.RegistrationStatusResponse.buildMessage(true));
        assertEquals(Arrays.asList(call("onRegistrationSuccess"), call("onRegistrationDetailsSuccess", details),
                call("onRegistrationStatus", true)), registration.calls);
    }

    @Test
    public void aStatusReplyWithoutItsKeyIsNotReadAsUnregistered() {
        // A status reply with its what but an empty bundle. The manager must throw instead of
        // calling onRegistrationStatus(false), and nothing is recorded.
        Message noStatus = Message.obtain(null, MessengerConfig.ResponseReason.DEVICE_REGISTRATION_STATUS.ordinal());
        assertThrows(MessengerConfig.InvalidPayloadException.class, () -> registration.handleMessage(noStatus));
        assertEquals(0, registration.calls.size());
    }
}
