/*
 * Runs the module's jobs in the order a host would, each through Js and each awaited before the
 * next: status, free space, package size, download, status again, then the install permission
 * settings page. After allowing installs, it starts the install without waiting, because the
 * promise stays pending until the user confirms; Installer's static session state carries the
 * confirmation back. Only on success does it fake the app being replaced and print the
 * notifications. It ends by clearing the download, invalidating the module and stopping the
 * server.
 */
package com.lorvelin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The example: plays the host around the module, as README says. It serves the package named by
 * -Dupdate.apk (by default the newer package that the build makes), plays JS calling each job in
 * turn, and plays the user and Android's installer, printing what each call and event gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Installer.class)
public class UpdaterExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The update.apk property must be set, because new File(null) throws a
        // NullPointerException.
        UpdateServer server = new UpdateServer(new File(System.getProperty("update.apk")));
        Js js = new Js();
        js.onProgress = event -> System.out.println("progress event: " + event);
        String url = server.url();
        System.out.println("Serving " + System.getProperty("update.apk") + " at " + url);

        System.out.println("getStatus: " + js.call(js.module::getStatus));
        System.out.println("getFreeDiskBytes: " + js.call(js.module::getFreeDiskBytes));
        System.out.println("getPackageSize: " + js.call(promise -> js.module.getPackageSize(url, promise)));
        // js.call blocks and runs the main looper until the promise settles, so the whole
        // download, with its progress lines, finishes here.
        System.out.println("startDownload: " + js.call(promise -> js.module.startDownload(url, promise)));
        System.out.println("getStatus: " + js.call(js.module::getStatus));
        System.out.println("openInstallPermissionSettings: " + js.call(js.module::openInstallPermissionSettings));
        // nextStartedActivity keeps running the main looper for up to 30 s until the settings page
        // is started.
        System.out.println("  started activity: " + Js.nextStartedActivity().toUri(0));

        System.out.println("(the user allows installs from this app)");
        // Without this, the install would be refused before any session is made.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // start rather than call, because call would wait for a promise that only settles after
        // the user's confirmation below.
        Js.Call install = js.start(js.module::installDownloadedPackage);
        // A promise that has already settled, such as an early rejection, means no confirmation
        // page is coming.
        if (!install.isSettled()) {
            System.out.println("  started activity: " + Js.nextStartedActivity().toUri(0));
            System.out.println("(the user confirms the install)");
            // Acts as the installer: report sends STATUS_SUCCESS for the session id that commit
            // stored.
            Installer.report(PackageInstaller.STATUS_SUCCESS, null);
        }
        System.out.println("installDownloadedPackage: " + install.await());
        // A null code means the promise was resolved, not rejected.
        if (install.code == null) {
            System.out.println("(the user allows notifications; Android replaces the app and sends MY_PACKAGE_REPLACED)");
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
            // Runs the main looper so the receiver handles the broadcast before the notifications
            // are read.
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("  notification posted: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }

        System.out.println("clearDownload: " + js.call(js.module::clearDownload));
        // After this call, the tests expect further module calls to throw
        // RejectedExecutionException, so it comes after the last call.
        js.module.invalidate();
        System.out.println("invalidate: done");
        server.server.shutdown();
    }
}
