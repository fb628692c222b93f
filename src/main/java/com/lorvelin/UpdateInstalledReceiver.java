package com.lorvelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Android sends MY_PACKAGE_REPLACED (see the manifest) once an update has replaced the app. */
public class UpdateInstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateNotifications.notifyUpdateInstalled(context);
    }
}
