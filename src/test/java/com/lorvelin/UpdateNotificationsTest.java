/*
 * Checks what the app does on the MY_PACKAGE_REPLACED broadcast: with the notification permission
 * granted, one notification is posted with the app's title and body strings on the
 * "tamanu-updates" channel, and tapping it opens MainActivity; without the permission, nothing is
 * posted. Both tests go through replaceApp, which sends the broadcast, runs the main looper and
 * reads back every notification posted.
 */
package com.lorvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers the broadcast as Android does once it has replaced the app; returns what was posted. */
    private List<Notification> replaceApp() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // The broadcast is only queued on the main looper, so without idling the receiver would
        // not have run and the list would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void updateInstalledPostsTheNotificationThatOpensTheApp() {
        // The grant must come before replaceApp, because the receiver checks for the permission
        // while it runs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        List<Notification> posted = replaceApp();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(app.getString(R.string.update_notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.update_notification_body),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("tamanu-updates", notification.getChannelId());
        // contentIntent is a PendingIntent, and its shadow keeps the Intent it wraps, so the
        // target component can be read from it.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nothingIsPostedWithoutTheNotificationPermission() {
        // This test grants no permission, so the same broadcast must leave the list empty.
        assertTrue(replaceApp().isEmpty());
    }
}
