/*
 * Posts one high-priority notification saying the app was updated, and a tap on it opens the app's
 * launch activity. notifyUpdateInstalled first checks the notification permission. It then
 * recreates the channel, wraps the package's launch intent in an immutable PendingIntent, and
 * posts under a fixed id. canPostNotifications is also public on its own, so the same permission
 * check can be reported elsewhere without posting anything.
 */
package com.lorvelin;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Tells the user, after an in-app update has finished installing, that the app
 * has been updated. Tapping the notification opens Tamanu.
 *
 * The notification is posted only if the app holds the notification permission.
 */
public class UpdateNotifications {
    // A dedicated channel for update notifications. The channel name and
    // description come from string resources because Android shows both in
    // its system notification settings.
    private static final String CHANNEL_ID = "tamanu-updates";

    // A fixed id means a later update replaces this notification rather than
    // stacking one atop the last.
    private static final int NOTIFICATION_ID = 1;

    /**
     * Creates the update notification channel. Creating a channel that already
     * exists only refreshes its name and description, so it is called on every post.
     */
    public static void createChannel(Context context) {
        // High importance is what lets the posted notification appear as a heads-up alert. Once
        // the channel exists, Android keeps its importance, so repeat calls here cannot raise it.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.update_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(context.getString(R.string.update_notification_channel_description));
        NotificationManagerCompat.from(context).createNotificationChannel(channel);
    }

    /**
     * Posting requires the POST_NOTIFICATIONS permission.
     */
    public static boolean canPostNotifications(Context context) {
        // Any answer other than PERMISSION_GRANTED gives false, so callers skip posting rather
        // than letting notify run without the permission.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Every unmet precondition ends the method quietly, with no notification and nothing thrown.
     */
    public static void notifyUpdateInstalled(Context context) {
        if (!canPostNotifications(context)) return;
        createChannel(context);

        // The package manager knows which activity is Tamanu's main one; using
        // it here means this never needs to name an activity that may not exist.
        Intent launchApp = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // A null launch intent means the package has no launcher activity for a tap to open, so
        // nothing is posted.
        if (launchApp == null) return;
        // NEW_TASK is needed because the intent is started outside an activity. CLEAR_TOP brings
        // an existing instance forward instead of stacking another copy on top.
        launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With request code 0 and UPDATE_CURRENT, every post reuses one PendingIntent and
        // refreshes its intent. IMMUTABLE stops whoever fires it from changing that intent.
        PendingIntent openApp = PendingIntent.getActivity(
                context,
                0,
                launchApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // PRIORITY_HIGH only matters where channels are not used. setAutoCancel removes the
        // notification once it is tapped.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                // The launcher icon doubles as the notification's small icon.
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.update_notification_title))
                .setContentText(context.getString(R.string.update_notification_body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build();

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification);
    }
}
