/*
 * Checks that every manager, current and older, drops messages that are not its own, all sent with
 * an empty bundle. The managers are never bound; their handleMessage is called directly on the
 * test thread.
 */
package com.pelteto.storage.contract;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Message;

import com.pelteto.storage.contract.MessengerConfig.ResponseReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.pelteto.storage.contract.MessengerConfig.ResponseReason.*;

@RunWith(RobolectricTestRunner.class)
public class ManagerRulesTest {

    /**
     * Hands the manager a what on each side of ResponseReason and every reason but its own, each
     * with no payload: a manager that parsed any of them would throw or call back.
     */
    private static void assertIgnoresAllBut(Handler manager, List<?> calls, ResponseReason... own) {
        // If ResponseReason had 12 values, these would be -1 and 12: one below the first ordinal
        // and one past the last.
        manager.handleMessage(Message.obtain(null, -1));
        manager.handleMessage(Message.obtain(null, ResponseReason.values().length));
        for (ResponseReason reason : ResponseReason.values()) {
            // The manager's own reasons are skipped, because with no payload their parsers would
            // throw.
            if (!Arrays.asList(own).contains(reason)) {
                manager.handleMessage(Message.obtain(null, reason.ordinal()));
            }
        }
        // Any callback at all would show up in calls, and an exception would already have failed
        // the test before this point.
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void currentManagersDropUnknownWhatAndIgnoreOtherManagersReasons() {
        Recorders.Metadata metadata = new Recorders.Metadata();
        assertIgnoresAllBut(metadata, metadata.calls, METADATA_FOUND, METADATA_ERROR);
        Recorders.Download download = new Recorders.Download();
        assertIgnoresAllBut(download, download.calls, DOWNLOAD_PACKAGE_PROGRESS_CHANGED, DOWNLOAD_PACKAGE_SUCCESS, DOWNLOAD_PACKAGE_ERROR);
        Recorders.Installation installation = new Recorders.Installation();
        assertIgnoresAllBut(installation, installation.calls, INSTALL_PACKAGE_SUCCESS, INSTALL_PACKAGE_ERROR);
        Recorders.Registration registration = new Recorders.Registration();
        // The registration manager owns five reasons, so only the remaining reasons are sent to
        // it.
        assertIgnoresAllBut(registration, registration.calls, DEVICE_REGISTRATION_SUCCESS, DEVICE_REGISTRATION_ERROR,
                DEVICE_REGISTRATION_STATUS, DEVICE_REGISTRATION_DETAILS_SUCCESS, DEVICE_REGISTRATION_DETAILS_ERROR);
    }

    @Test
    public void olderManagersDropUnknownWhatAndIgnoreOtherManagersReasons() {
        Recorders.OldList list = new Recorders.OldList();
        assertIgnoresAllBut(list, list.calls, METADATA_FOUND, METADATA_ERROR);
        Recorders.OldDownload download = new Recorders.OldDownload();
        assertIgnoresAllBut(download, download.calls, DOWNLOAD_PACKAGE_PROGRESS_CHANGED, DOWNLOAD_PACKAGE_SUCCESS, DOWNLOAD_PACKAGE_ERROR);
        Recorders.OldInstall install = new Recorders.OldInstall();
        assertIgnoresAllBut(install, install.calls, INSTALL_PACKAGE_SUCCESS, INSTALL_PACKAGE_ERROR);
    }
}
