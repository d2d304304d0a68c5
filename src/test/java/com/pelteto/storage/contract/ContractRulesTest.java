/*
 * Checks the contract's message builders and parsers directly, with no service. Each request
 * parser, current (managers package) or older, must reject the other version's bundle with
 * InvalidPayloadException. Parsers must also reject a bundle built for another message, and a
 * value stored as null must parse back to null. The app-management service depends on the first
 * rule to tell the two versions apart.
 */
package com.pelteto.storage.contract;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;
import android.os.Message;

import com.pelteto.storage.contract.MessengerConfig.InvalidPayloadException;
import com.pelteto.storage.contract.managers.DeviceRegistrationContract;
import com.pelteto.storage.contract.managers.PackageDownloadContract.DownloadErrorResponse;
import com.pelteto.storage.contract.managers.PackageDownloadContract.DownloadProgressResponse;
import com.pelteto.storage.contract.managers.PackageDownloadContract.DownloadRequest;
import com.pelteto.storage.contract.managers.PackageInstallationContract.InstallationErrorResponse;
import com.pelteto.storage.contract.managers.PackageInstallationContract.InstallationRequest;
import com.pelteto.storage.contract.managers.PackageMetadataContract.MetadataRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class ContractRulesTest {

    /**
     * An older-version package used only as payload; its constructor values are never read back in
     * this file.
     */
    private final AppPackage notes = new AppPackage(26, "com.example.notes", 34, 3, "1.2", false);

    /**
     * Parses the other message's data bundle and expects InvalidPayloadException, so a parser that
     * returned null or a default value would fail the test.
     */
    private static void assertRejects(Function<Bundle, ?> parser, Message other) {
        assertThrows(InvalidPayloadException.class, () -> parser.apply(other.getData()));
    }

    @Test
    public void eachVersionsRequestParserRejectsTheOthersRequest() {
        // The messages are built with null as their first argument, which these checks never read.
        assertRejects(MetadataRequest::parseBundle, PackageMetadataContract.Request.buildMessage(null, "main"));
        assertRejects(PackageMetadataContract.Request::parseBundle, MetadataRequest.buildMessage(null, "main"));
        assertRejects(DownloadRequest::parseBundle, PackageDownloadContract.Request.buildMessage(null, notes));
        assertRejects(PackageDownloadContract.Request::parseBundle, DownloadRequest.buildMessage(null, "com.example.notes-3"));
        assertRejects(InstallationRequest::parseBundle, PackageInstallationContract.Request.buildMessage(null, notes));
        assertRejects(PackageInstallationContract.Request::parseBundle, InstallationRequest.buildMessage(null, "com.example.notes-3"));
    }

    @Test
    public void parsersRejectAnotherMessagesBundle() {
        assertRejects(DownloadRequest::parseBundle, InstallationRequest.buildMessage(null, "com.example.notes-3"));
        // A download-error bundle has an id but no progress, and extractProgress must throw rather
        // than return a number.
        assertRejects(DownloadProgressResponse::extractProgress, DownloadErrorResponse.buildMessage("com.example.notes-3", "gone"));
        assertRejects(InstallationErrorResponse::extractErrorMessage, DownloadErrorResponse.buildMessage("com.example.notes-3", "gone"));
        assertRejects(PackageDownloadContract.ProgressNotification::extractProgress, PackageDownloadContract.ResponseDownloadSuccess.buildMessage(notes));
        assertRejects(DeviceRegistrationContract.RegistrationDetailsRequest::extractAllowCache,
                DeviceRegistrationContract.RegistrationStatusRequest.buildMessage(null));
        // A null bundle must also give InvalidPayloadException, not some other exception.
        assertThrows(InvalidPayloadException.class, () -> DeviceRegistrationContract.RegistrationRequest.extractUniversalLicense(null));
    }

    @Test
    public void aKeyStoredWithNullParsesToNull() {
        // Here the key is present with a null value, unlike the rejections above where it is
        // absent, and null is the expected result.
        assertNull(MetadataRequest.parseBundle(MetadataRequest.buildMessage(null, null).getData()));
        assertNull(PackageMetadataContract.Request.parseBundle(PackageMetadataContract.Request.buildMessage(null, null).getData()));
        assertNull(PackageDownloadContract.Request.parseBundle(PackageDownloadContract.Request.buildMessage(null, null).getData()));
        assertNull(DownloadErrorResponse.extractErrorMessage(DownloadErrorResponse.buildMessage("com.example.notes-3", null).getData()));
        assertNull(DeviceRegistrationContract.RegistrationRequest.extractUniversalLicense(
                DeviceRegistrationContract.RegistrationRequest.buildMessage(null, null).getData()));
    }
}
