/*
 * Tests the module as JS reaches it through UpdaterPackage, with each test getting its own Js and
 * module and a fresh UpdateServer serving target/update.apk, while Installer stands in for install
 * sessions. answerWith wraps the server's own answers to add faults. cancelPartWay leaves a
 * partial file for the resume tests. installEndingWith waits for the confirmation page, then
 * reports the installer's verdict. Every test ends by invalidating the module and shutting the
 * server down.
 */
package com.lorvelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Installer.class)
public class UpdaterModuleTest {
    private static final File UPDATE = new File("target/update.apk");
    /**
     * A double, because the module reports byte counts as JS numbers. File.length gives 0 for a
     * missing file, so the build must have made target/update.apk first.
     */
    private static final double SIZE = UPDATE.length();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own context and module.
     */
    private final Js js = new Js();
    private UpdateServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        server = new UpdateServer(UPDATE);
        url = server.url();
    }

    @After
    public void stop() throws Exception {
        js.module.invalidate();
        server.server.shutdown();
        // Robolectric keeps this one setting across tests.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    private Map<?, ?> status() throws InterruptedException {
        // getStatus resolves with a WritableMap, which here is a HashMap, so Map.equals compares
        // it entry by entry.
        return (Map<?, ?>) js.call(js.module::getStatus).value;
    }

    private Js.Call download() throws InterruptedException {
        return js.call(promise -> js.module.startDownload(url, promise));
    }

    /** The server's answers from now on, changed by change. */
    private void answerWith(UnaryOperator<MockResponse> change) {
        server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Delegating to server.dispatch keeps the ETag and Range handling; change only
                // alters the finished response.
                return change.apply(server.dispatch(request));
            }
        });
    }

    /** A download that JS cancels once some bytes have arrived, leaving a partial file. */
    private void cancelPartWay() throws InterruptedException {
        // This sends 64 bytes every 300 ms, so a 10,240-byte package would need 160 chunks, about
        // 48 s, which leaves time to cancel part-way.
        answerWith(response -> response.throttleBody(64, 300, TimeUnit.MILLISECONDS));
        js.onProgress = event -> {
            // The first event reports 0 bytes, so the cancel waits for a nonzero count. It runs on
            // the worker thread, and nobody awaits its promise.
            if ((Double) event.get("downloadedBytes") > 0) js.module.cancelDownload(new Js.Call());
        };
        assertEquals("DOWNLOAD_FAILED", download().code);
        js.onProgress = event -> { };
        // Restores the plain server, so later downloads in the test get full-speed answers.
        server.server.setDispatcher(server);
    }

    private RecordedRequest lastRequest() throws InterruptedException {
        RecordedRequest last = null;
        // A zero timeout returns null once the queue is empty. The loop drains every recorded
        // request and keeps the newest, so later calls only see requests made after it.
        for (RecordedRequest request; (request = server.server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            last = request;
        }
        return last;
    }

    private void allowInstalls() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** An install that asks the user to confirm, after which the installer reports status. */
    private String installEndingWith(int status, String message) throws InterruptedException {
        Js.Call install = js.start(js.module::installDownloadedPackage);
        assertEquals(Installer.CONFIRM_ACTION, Js.nextStartedActivity().getAction());
        // The install promise must still be pending while the user is being asked.
        assertFalse(install.isSettled());
        Installer.report(status, message);
        return install.await().toString();
    }

    @Test
    public void getStatusOfTheModuleThatThePackageGivesJsOnAFreshApp() throws Exception {
        // Values are compared by type, so downloadedBytes must be the Double 0.0; an Integer 0
        // would fail.
        assertEquals(Map.of("canInstallPackages", false, "canPostNotifications", false,
                "hasInstallableDownload", false, "downloadedBytes", 0.0), status());
    }

    @Test
    public void getFreeDiskBytesOfTheFilesDirectory() throws Exception {
        double free = (Double) js.call(js.module::getFreeDiskBytes).value;
        // The 100e6 (100 MB) tolerance allows for free space changing between the two reads.
        assertEquals(js.context.getFilesDir().getFreeSpace(), free, 100e6);
    }

    @Test
    public void openInstallPermissionSettingsOpensThisAppsPage() throws Exception {
        assertNull(js.call(js.module::openInstallPermissionSettings).code);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals("package:com.lorvelin", started.getDataString());
    }

    @Test
    public void getPackageSizeIsTheDeclaredSizeOverHttpsOnly() throws Exception {
        assertEquals(SIZE, js.call(promise -> js.module.getPackageSize(url, promise)).value);
        String http = url.replace("https:", "http:");
        // A plain HTTP address must be refused without a request: the count stays 1, from the
        // HTTPS call alone.
        assertEquals("PACKAGE_SIZE_FAILED", js.call(promise -> js.module.getPackageSize(http, promise)).code);
        assertEquals(1, server.server.getRequestCount());
        answerWith(response -> new MockResponse().setResponseCode(500));
        assertEquals("PACKAGE_SIZE_FAILED", js.call(promise -> js.module.getPackageSize(url, promise)).code);
    }

    @Test
    public void startDownloadReportsProgressThenReusesTheFinishedPackage() throws Exception {
        assertEquals(SIZE, download().value);
        assertEquals(Map.of("downloadedBytes", 0.0, "totalBytes", SIZE), js.progress.get(0));
        assertEquals(Map.of("downloadedBytes", SIZE, "totalBytes", SIZE), js.progress.get(js.progress.size() - 1));
        assertEquals(true, status().get("hasInstallableDownload"));
        // The second download is served from the finished file; a count of 1 shows it made no new
        // request.
        assertEquals(SIZE, download().value);
        assertEquals(1, server.server.getRequestCount());
    }

    @Test
    public void cancelDownloadLeavesAPartialThatTheNextDownloadResumes() throws Exception {
        cancelPartWay();
        double partial = (Double) status().get("downloadedBytes");
        assertTrue(partial > 0 && partial < SIZE);
        assertEquals(SIZE, download().value);
        RecordedRequest resume = lastRequest();
        // The resume asks from the partial length on, e.g. 640 bytes gives "bytes=640-", and sends
        // the first answer's ETag in If-Range.
        assertEquals("bytes=" + (long) partial + "-", resume.getHeader("Range"));
        assertEquals(server.etag, resume.getHeader("If-Range"));
        assertArrayEquals(Files.readAllBytes(UPDATE.toPath()),
                Files.readAllBytes(new UpdateDownloader(app).completeFile().toPath()));
    }

    @Test
    public void aResumeFailsFromTheWrongPlaceAndRestartsOnAWholeAnswer() throws Exception {
        cancelPartWay();
        // The 206 answer now claims to start at byte 0 instead of at the partial length. The
        // module must reject it and drop the partial, leaving 0 bytes.
        answerWith(response -> response.setHeader("Content-Range", "bytes 0-" + (long) (SIZE - 1) + "/" + (long) SIZE));
        assertEquals("DOWNLOAD_FAILED", download().code);
        assertEquals(0.0, status().get("downloadedBytes"));

        cancelPartWay();
        // A new ETag makes If-Range mismatch, so the server sends the whole file with 200, and the
        // download must restart and finish.
        server.etag = "\"replaced\"";
        assertEquals(SIZE, download().value);
    }

    @Test
    public void startDownloadRejectsMissingAndTruncatedPackages() throws Exception {
        for (int code : new int[] {404, 410}) {
            answerWith(response -> new MockResponse().setResponseCode(code));
            assertEquals("PACKAGE_UNAVAILABLE", download().code);
        }
        answerWith(response -> response.setHeader("Content-Length", (long) SIZE + 100)
                .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        assertEquals("DOWNLOAD_TRUNCATED", download().code);
    }

    @Test
    public void startDownloadDeletesWhatIsNotANewerPackage() throws Exception {
        for (String file : List.of("pom.xml", "target/resources.ap_")) {
            byte[] body = Files.readAllBytes(Path.of(file));
            answerWith(response -> response.setBody(new Buffer().write(body)));
            // Each wrong body must be rejected and leave no bytes on disk.
            assertEquals("PACKAGE_UNAVAILABLE", download().code);
            assertEquals(0.0, status().get("downloadedBytes"));
        }
    }

    @Test
    public void clearDownloadRemovesThePartialAndThePackage() throws Exception {
        cancelPartWay();
        // The first clear removes a partial; the one after the second download removes a finished
        // package.
        js.call(js.module::clearDownload);
        assertEquals(0.0, status().get("downloadedBytes"));
        download();
        js.call(js.module::clearDownload);
        assertEquals(false, status().get("hasInstallableDownload"));
        assertEquals(0.0, status().get("downloadedBytes"));
    }

    @Test
    public void installAsksTheUserToConfirmThenResolvesOnSuccess() throws Exception {
        download();
        allowInstalls();
        assertEquals("resolved null", installEndingWith(PackageInstaller.STATUS_SUCCESS, null));
    }

    @Test
    public void installIsRefusedWithoutAPackageOrPermissionBeforeAnySession() throws Exception {
        // Without a download the install is refused with NO_PACKAGE; with one but without
        // permission, with INSTALL_NOT_PERMITTED.
        assertEquals("NO_PACKAGE", js.call(js.module::installDownloadedPackage).code);
        download();
        assertEquals("INSTALL_NOT_PERMITTED", js.call(js.module::installDownloadedPackage).code);
        // Both refusals must come before any install session is created.
        assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
    }

    @Test
    public void installRejectsAnAbortAFailureAndASessionWithNoConfirmation() throws Exception {
        download();
        allowInstalls();
        // With a null installer message the module supplies its own text, while a storage failure
        // passes the installer's message through.
        assertEquals("rejected INSTALL_ABORTED: The install was cancelled",
                installEndingWith(PackageInstaller.STATUS_FAILURE_ABORTED, null));
        assertEquals("rejected INSTALL_FAILED: Not enough storage",
                installEndingWith(PackageInstaller.STATUS_FAILURE_STORAGE, "Not enough storage"));
        // A pending status that carries no confirmation intent must count as a failure.
        assertEquals("rejected INSTALL_FAILED: Could not ask to confirm the install",
                installEndingWith(PackageInstaller.STATUS_PENDING_USER_ACTION, null));
        // None of the outcomes may leave the last session behind.
        assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().stream()
                .noneMatch(session -> session.getSessionId() == Installer.sessionId));
    }

    @Test
    public void invalidateUnregistersTheResultReceiverAndStopsTheWorker() throws Exception {
        download();
        allowInstalls();
        js.start(js.module::installDownloadedPackage);
        Js.nextStartedActivity();
        // The broadcast the module listens for to learn install results, sent only to this app.
        Intent result = new Intent("com.lorvelin.INSTALL_RESULT").setPackage(app.getPackageName());
        assertTrue(shadowOf(app).hasReceiverForIntent(result));
        js.module.invalidate();
        // A second invalidate must not throw.
        js.module.invalidate();
        assertFalse(shadowOf(app).hasReceiverForIntent(result));
        // Once the worker has stopped, a call throws at once instead of settling its promise.
        assertThrows(RejectedExecutionException.class, () -> js.module.clearDownload(new Js.Call()));
    }
}
