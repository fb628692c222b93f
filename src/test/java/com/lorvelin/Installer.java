package com.lorvelin;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/*
 * Stand-in for Android's package installer, used by the tests and the example where Robolectric's
 * falls short (its commit sends no EXTRA_STATUS). A committed session asks for the user's
 * confirmation: STATUS_PENDING_USER_ACTION with a confirmation intent and the session id. What the
 * session reports next (success, aborted, a failure) is given by report, once the user has answered.
 */
@Implements(PackageInstaller.Session.class)
public class Installer extends ShadowPackageInstaller.ShadowSession {
    static final String CONFIRM_ACTION = "android.content.pm.action.CONFIRM_INSTALL";

    private static IntentSender statusReceiver;
    static int sessionId;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        Installer.statusReceiver = statusReceiver;
        sessionId = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller()
                .getMySessions().stream().mapToInt(PackageInstaller.SessionInfo::getSessionId).max().orElseThrow();
        report(PackageInstaller.STATUS_PENDING_USER_ACTION, null,
                new Intent(CONFIRM_ACTION).putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId));
    }

    /** The session's next status, with the installer's message (may be null). */
    static void report(int status, String message) {
        report(status, message, null);
    }

    private static void report(int status, String message, Intent confirmation) {
        Intent fillIn = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
                .putExtra(Intent.EXTRA_INTENT, confirmation);
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, fillIn, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
