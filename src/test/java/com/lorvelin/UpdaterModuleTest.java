package com.lorvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdaterModuleTest {
    private final Js js = new Js();

    @Test
    public void getStatusOfTheModuleThatThePackageGivesJsOnAFreshApp() throws Exception {
        assertEquals(Map.of("canInstallPackages", false, "canPostNotifications", false,
                "hasInstallableDownload", false, "downloadedBytes", 0.0), js.call(js.module::getStatus).value);
    }

    @Test
    public void getFreeDiskBytesOfTheFilesDirectory() throws Exception {
        double free = (Double) js.call(js.module::getFreeDiskBytes).value;
        assertEquals(js.context.getFilesDir().getFreeSpace(), free, 100e6);
    }

    @Test
    public void openInstallPermissionSettingsOpensThisAppsPage() throws Exception {
        assertNull(js.call(js.module::openInstallPermissionSettings).code);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals("package:com.lorvelin", started.getDataString());
    }
}
