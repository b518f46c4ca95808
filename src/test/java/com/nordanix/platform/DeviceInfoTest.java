/*
 * Checks, under Robolectric, that DeviceInfo reads screen size, display cutout, Android ID,
 * storage and permission state from the emulated framework. Each test first sets one piece of
 * framework state through Robolectric (resource qualifiers, Settings.Secure, ShadowStatFs, granted
 * permissions) and then reads it back through the DeviceInfo built in setUp.
 */
package com.nordanix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import games.my.whalekit.vitals.VitalsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Application app;
    private DeviceInfo deviceInfo;

    @Before
    public void setUp() {
        // As the game does: the Unity activity is up before C# creates DeviceInfo.
        Robolectric.buildActivity(VitalsActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        deviceInfo = new DeviceInfo();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void screenDiagonalComesFromSizeAndDensity() {
        // 1080x1920 pixels at 480 dpi: 2.25 by 4 inches.
        assertEquals(Math.sqrt(2.25 * 2.25 + 4 * 4), deviceInfo.getScreenDiagonalInches(), 0.01);
    }

    @Test
    public void plainWindowHasNoCutout() {
        // No cutout is configured for the test window, so notchesExist must report false.
        assertFalse(deviceInfo.notchesExist());
    }

    @Test
    public void androidIdComesFromSettings() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3a9c0d2b1e7a65");
        assertEquals("4f3a9c0d2b1e7a65", deviceInfo.getAndroidId());
    }

    @Test
    public void storageComesFromTheExternalFilesVolume() {
        // registerStats takes total, free and available block counts; the expected values assume
        // 4096-byte blocks, so free space must match the available count (200 × 4096 = 819200),
        // not the free count of 300.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 300, 200);
        assertEquals(1000L * 4096, deviceInfo.getTotalSpace());
        assertEquals(200L * 4096, deviceInfo.getFreeSpace());
    }

    @Test
    public void permissionStatus() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(deviceInfo.checkPermission(Manifest.permission.CAMERA));
        // RECORD_AUDIO was never granted, so the check has to report it as denied rather than
        // default to true.
        assertFalse(deviceInfo.checkPermission(Manifest.permission.RECORD_AUDIO));
    }
}
