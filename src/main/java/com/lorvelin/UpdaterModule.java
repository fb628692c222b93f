/*
 * Gives React Native JS, as the module TamanuUpdater, a self-update flow: size lookup, download
 * with throttled progress events, cancel and clear, and install through a PackageInstaller
 * session. Slow work runs one task at a time on a single-thread executor, so size lookups,
 * downloads, clears and session writes queue behind one another. Install outcomes arrive later as
 * broadcasts to a receiver that is registered on the first install. Each outcome is matched to the
 * single pendingInstallPromise field. invalidate unregisters that receiver and stops the executor.
 */
package com.lorvelin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Downloads and installs the latest build of Tamanu within the app.
//
// Two main calls:
//   1. startDownload - download the latest package, reporting progress as
//      it goes.
//   2. installDownloadedPackage - hand the downloaded package to Android's
//      installer through a PackageInstaller session. Android may show its
//      own confirmation; the promise settles once the session reports how
//      it ended - success, failure or cancelled.
public class UpdaterModule extends ReactContextBaseJavaModule {
    /**
     * JS subscribes to this name through the device event emitter. Each payload carries
     * downloadedBytes and totalBytes.
     */
    private static final String PROGRESS_EVENT = "tamanuUpdateProgress";

    // Progress events are sent at most this often, to keep the number of
    // bridge events bounded however fast the network delivers. The one
    // report exempt from the throttle is the final one, so the bar reaches
    // full.
    private static final int PROGRESS_EVENT_INTERVAL_MS = 250;

    /**
     * The same action goes into the installer's PendingIntent and into the receiver's filter, so
     * the two must stay identical.
     */
    private static final String INSTALL_RESULT_ACTION = "com.lorvelin.INSTALL_RESULT";

    /**
     * One worker thread runs tasks strictly in submission order, so a second startDownload waits
     * until the first has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * File and network handling is delegated here. This module only maps the results and
     * exceptions onto promises.
     */
    private final UpdateDownloader downloader;

    // Pending work is held here rather than passed, because sessions and
    // broadcasts answer later and the JS call that asked is long gone.
    private BroadcastReceiver installResultReceiver;
    /**
     * Only one install can be awaited at a time. The field is set before the session is committed
     * and cleared on every final outcome.
     */
    private Promise pendingInstallPromise;

    public UpdaterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        downloader = new UpdateDownloader(reactContext);
    }

    @Override
    public String getName() {
        // JS reaches the module under this name, so renaming it breaks the JS side.
        return "TamanuUpdater";
    }

    // Installing needs a separate permission, granted by the user, per app,
    // in Settings.
    private boolean canInstallPackages() {
        // This stays false until the user allows installs from this app.
        // openInstallPermissionSettings leads to the page where that is granted.
        return getReactApplicationContext().getPackageManager().canRequestPackageInstalls();
    }

    @ReactMethod
    public void getStatus(Promise promise) {
        try {
            WritableMap status = Arguments.createMap();
            status.putBoolean("canInstallPackages", canInstallPackages());
            status.putBoolean("canPostNotifications",
                    UpdateNotifications.canPostNotifications(getReactApplicationContext()));
            status.putBoolean("hasInstallableDownload", downloader.hasInstallableDownload());
            // The bridge map has no long type, so byte counts go out as doubles, which stay exact
            // up to 2^53 bytes.
            status.putDouble("downloadedBytes", downloader.downloadedBytes());
            promise.resolve(status);
        } catch (Exception e) {
            promise.reject("UPDATE_STATUS_ERROR", "Failed to read update status", e);
        }
    }

    // Free space on the volume holding the app's files directory.
    @ReactMethod
    public void getFreeDiskBytes(Promise promise) {
        try {
            // The long is cast to double for the bridge, so a value of 5,000,000,000 reaches JS
            // unchanged.
            promise.resolve((double) getReactApplicationContext().getFilesDir().getFreeSpace());
        } catch (Exception e) {
            promise.reject("FREE_SPACE_ERROR", "Failed to read free disk space", e);
        }
    }

    @ReactMethod
    public void openInstallPermissionSettings(Promise promise) {
        try {
            // The package: URI opens this app's own entry directly instead of the list of all
            // apps.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:" + getReactApplicationContext().getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
            // The promise resolves as soon as Settings opens; it does not say whether the user
            // granted anything, so JS should re-check with getStatus.
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("INSTALL_SETTINGS_ERROR", "Failed to open the install permission settings", e);
        }
    }

    @ReactMethod
    public void getPackageSize(String downloadUrl, Promise promise) {
        // The lookup is queued on the executor, behind any running download. The exception message
        // becomes the rejection message.
        executor.execute(() -> {
            try {
                promise.resolve((double) downloader.declaredSize(downloadUrl));
            } catch (Exception e) {
                promise.reject("PACKAGE_SIZE_FAILED", e.getMessage(), e);
            }
        });
    }

    @ReactMethod
    public void startDownload(String downloadUrl, Promise promise) {
        executor.execute(() -> {
            try {
                // long[1] gives the lambda somewhere to keep the time of the
                // last report it let through.
                long[] lastEmitMs = {0};
                File downloaded = downloader.download(downloadUrl, (completedBytes, totalBytes) -> {
                    long now = System.currentTimeMillis();
                    // A report is forced only when completed equals a known positive total. Other
                    // reports are throttled. Example: reports at t, t+100 and t+300 ms: the first
                    // passes (lastEmitMs starts at 0), the second is dropped (100 < 250), the
                    // third passes (300 >= 250).
                    boolean isLast = totalBytes > 0 && completedBytes == totalBytes;
                    if (isLast || now - lastEmitMs[0] >= PROGRESS_EVENT_INTERVAL_MS) {
                        lastEmitMs[0] = now;
                        emitProgress(completedBytes, totalBytes);
                    }
                });
                // The promise resolves with the length of the file on disk.
                promise.resolve((double) downloaded.length());
            } catch (UpdateDownloader.TruncatedDownloadException e) {
                // The specific exception types are caught first so JS gets distinct codes.
                // Anything else falls through to DOWNLOAD_FAILED.
                promise.reject("DOWNLOAD_TRUNCATED", e.getMessage(), e);
            } catch (UpdateDownloader.PackageUnavailableException e) {
                promise.reject("PACKAGE_UNAVAILABLE", e.getMessage(), e);
            } catch (Exception e) {
                promise.reject("DOWNLOAD_FAILED", e.getMessage(), e);
            }
        });
    }

    private void emitProgress(long completedBytes, long totalBytes) {
        WritableMap progress = Arguments.createMap();
        progress.putDouble("downloadedBytes", completedBytes);
        progress.putDouble("totalBytes", totalBytes);
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(PROGRESS_EVENT, progress);
    }

    /**
     * Not queued on the executor, because it would otherwise wait behind the very download it is
     * meant to cancel.
     */
    @ReactMethod
    public void cancelDownload(Promise promise) {
        // Does not wait for the download to stop.
        downloader.cancel();
        promise.resolve(null);
    }

    @ReactMethod
    public void clearDownload(Promise promise) {
        // Queuing this on the single executor means it never runs while a download task there is
        // still going.
        executor.execute(() -> {
            try {
                downloader.clear();
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("CLEAR_DOWNLOAD_ERROR", "Failed to remove the downloaded package", e);
            }
        });
    }

    @ReactMethod
    public void installDownloadedPackage(Promise promise) {
        // Checked up front so an install is only started with a package
        // present and the permission granted.
        File apk = downloader.completeFile();
        // These checks run on the calling thread. A refused install rejects at once, without
        // registering the receiver or touching pendingInstallPromise.
        if (!downloader.hasInstallableDownload()) {
            promise.reject("NO_PACKAGE", "There is no downloaded package to install");
            return;
        }
        if (!canInstallPackages()) {
            promise.reject("INSTALL_NOT_PERMITTED", "This device does not allow Tamanu to install apps");
            return;
        }
        // Only one install can be awaited at a time, so the earlier one keeps its promise.
        if (pendingInstallPromise != null) {
            promise.reject("INSTALL_IN_PROGRESS", "An earlier install is still waiting for its outcome");
            return;
        }

        // The receiver is registered before the commit so that no result broadcast arrives with
        // nothing listening. Later installs reuse the same receiver.
        registerInstallResultReceiver();
        pendingInstallPromise = promise;

        executor.execute(() -> {
            try {
                PackageInstaller packageInstaller = getReactApplicationContext()
                        .getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // The session is tied to this app's package name, so a file for any other package
                // fails to install.
                params.setAppPackageName(getReactApplicationContext().getPackageName());
                // The session id is also used as the PendingIntent request code, which keeps each
                // session's result intent separate.
                int sessionId = packageInstaller.createSession(params);
                // try-with-resources closes only this handle after the commit. The session carries
                // on in the system and reports back through the broadcast.
                try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                    writePackageIntoSession(session, apk);
                    session.commit(buildInstallResultSender(sessionId));
                } catch (Exception e) {
                    // A session left uncommitted would stay staged in the system, so it is dropped.
                    packageInstaller.abandonSession(sessionId);
                    throw e;
                }
            } catch (Exception e) {
                // A failure before or during the commit brings no broadcast. So the field is
                // cleared and the promise rejected here.
                pendingInstallPromise = null;
                promise.reject("INSTALL_FAILED", "Failed to start installing the update", e);
            }
        });
    }

    private void writePackageIntoSession(PackageInstaller.Session session, File apk) throws IOException {
        // openWrite is given the exact file length. The name only labels this stream within the
        // session.
        try (InputStream in = new FileInputStream(apk);
             OutputStream out = session.openWrite("tamanu", 0, apk.length())) {
            // 64 KiB copy buffer. The loop ends when read returns -1 at end of file.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            // fsync pushes the written bytes to storage before the stream closes and the session
            // is committed.
            session.fsync(out);
        }
    }

    // FLAG_MUTABLE because the installer adds the status extras to the
    // intent. The explicit package keeps the result away from anything else
    // declaring the action.
    private PendingIntent buildInstallResultPendingIntent(int sessionId) {
        Intent intent = new Intent(INSTALL_RESULT_ACTION)
                .setPackage(getReactApplicationContext().getPackageName());
        // Because the request code is the session id, FLAG_UPDATE_CURRENT only reuses the
        // PendingIntent for the same session. Other sessions get their own.
        return PendingIntent.getBroadcast(
                getReactApplicationContext(), sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private IntentSender buildInstallResultSender(int sessionId) {
        return buildInstallResultPendingIntent(sessionId).getIntentSender();
    }

    private void registerInstallResultReceiver() {
        // This guard means registration happens at most once per module instance, however many
        // installs are started.
        if (installResultReceiver != null) return;
        installResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleInstallResult(intent);
            }
        };
        // RECEIVER_NOT_EXPORTED: the result is sent through this app's own
        // PendingIntent, so no other app needs to reach this receiver.
        getReactApplicationContext().registerReceiver(
                installResultReceiver, new IntentFilter(INSTALL_RESULT_ACTION),
                Context.RECEIVER_NOT_EXPORTED);
    }

    private void handleInstallResult(Intent intent) {
        // A missing status extra counts as STATUS_FAILURE, so a malformed broadcast rejects the
        // promise rather than leaving it hanging.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The promise is read before any clearing so that each branch below can still settle it.
        Promise promise = pendingInstallPromise;

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android's confirmation dialog; the promise stays pending while
            // it is shown.
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            try {
                if (confirmation == null) {
                    throw new IllegalStateException("Android gave no confirmation to show");
                }
                // NEW_TASK is required because the activity is started from the application
                // context.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(confirmation);
            } catch (Exception e) {
                // If the prompt cannot be shown, the session is dropped so it does not sit waiting
                // for a confirmation nobody sees.
                abandonSession(intent);
                pendingInstallPromise = null;
                if (promise != null) {
                    promise.reject("INSTALL_FAILED", "Could not ask to confirm the install", e);
                }
            }
            // Returning leaves the promise pending; a later broadcast for the same session carries
            // the final status.
            return;
        }

        pendingInstallPromise = null;
        // With no promise awaiting, the outcome is ignored.
        if (promise == null) return;

        // STATUS_FAILURE_ABORTED, which covers a declined confirmation, gets its own code so JS
        // can tell a cancel from an error.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            promise.resolve(null);
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            promise.reject("INSTALL_ABORTED", "The install was cancelled");
        } else {
            // All other failure statuses use the installer's message when one is supplied, or a
            // generic one otherwise.
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            promise.reject("INSTALL_FAILED",
                    message == null ? "The update could not be installed" : message);
        }
    }

    // Drops the session whose confirmation could not be shown.
    private void abandonSession(Intent intent) {
        int sessionId = intent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID, PackageInstaller.SessionInfo.INVALID_ID);
        // Without a session id there is nothing to abandon.
        if (sessionId == PackageInstaller.SessionInfo.INVALID_ID) return;
        try {
            getReactApplicationContext().getPackageManager().getPackageInstaller()
                    .abandonSession(sessionId);
        } catch (SecurityException ignored) {
            // Not ours to abandon; nothing more to do.
        }
    }

    @Override
    public void invalidate() {
        // The null check and the caught exception make a second call harmless.
        if (installResultReceiver != null) {
            try {
                getReactApplicationContext().unregisterReceiver(installResultReceiver);
            } catch (IllegalArgumentException ignored) {
                // Already gone - there is nothing to undo.
            }
            installResultReceiver = null;
        }
        // shutdownNow interrupts any running task and discards the queued ones.
        executor.shutdownNow();
        super.invalidate();
    }
}
