/*
 * Drives VitalsPreloadingActivity through a launch as the system would and inspects the intent it
 * starts next: the target activity, the Unity command-line extras and any view-intent data. The
 * activity works on a static background thread, so launch() joins that thread and then idles the
 * main looper before reading the result. Vulkan is reported as present so the VkQuality check
 * runs, and setMetaData edits the activity's manifest meta-data through the shadow package
 * manager.
 */
package games.my.whalekit.vitals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VitalsPreloadingActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // Log output goes to standard out, so the preloading log is visible when a test fails.
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // Without the Vulkan feature the check gives no override, and the -force-gles extra
        // asserted below would be missing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true);
    }

    private Intent launcherIntent() {
        // The unity extra holds the Unity command line that the check appends its API flag to.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, VitalsPreloadingActivity.class).putExtra("unity", "-logFile log.txt");
    }

    /** Runs the launch as the system does and returns the intent it started. */
    private Intent launch(Intent intent) throws Exception {
        VitalsPreloadingActivity activity = Robolectric.buildActivity(VitalsPreloadingActivity.class, intent).create().get();
        // _preloadingThread is static and read by reflection; the 10-second join limit lets a
        // stuck preload fail the assertions instead of hanging the run.
        Field thread = VitalsPreloadingActivity.class.getDeclaredField("_preloadingThread");
        thread.setAccessible(true);
        ((Thread) thread.get(null)).join(10_000);
        // Anything the thread posted to the main thread runs only once the paused looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private void setMetaData(String key, String value) throws Exception {
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(app, VitalsPreloadingActivity.class), PackageManager.GET_META_DATA);
        // The returned ActivityInfo is changed in place and then re-registered, so the next launch
        // reads the new value.
        info.metaData.putString(key, value);
        shadowOf(pm).addOrUpdateActivity(info);
    }

    @Test
    public void launchLoadsLibrariesAndStartsVitalsActivityWithOverride() throws Exception {
        Intent started = launch(launcherIntent());

        assertTrue(VitalsPreloadingActivity.isInitialized());
        assertEquals(VitalsActivity.class.getName(), started.getComponent().getClassName());
        // The built-in device list does not name this device, so the check chose GLES.
        assertEquals("-logFile log.txt -force-gles", started.getStringExtra("unity"));
        assertEquals("-preloading", started.getStringExtra("wlk.vitals"));
        assertTrue(ShadowLog.getLogsForTag("PreloadingActivity").stream()
                .anyMatch(log -> log.msg.startsWith("NATIVE LIBRARIES LOADED")));
    }

    @Test
    public void proxyActivityMetaDataPicksTargetAndUnknownClassFallsBack() throws Exception {
        setMetaData("proxyActivity", RestartActivity.class.getName());
        assertEquals(RestartActivity.class.getName(), launch(launcherIntent()).getComponent().getClassName());

        // A class name that cannot be found must not break the launch: the target falls back to
        // VitalsActivity.
        setMetaData("proxyActivity", "games.my.whalekit.vitals.NoSuchActivity");
        assertEquals(VitalsActivity.class.getName(), launch(launcherIntent()).getComponent().getClassName());
    }

    @Test
    public void viewIntentDataReachesTargetUnlessLaunchedFromHistory() throws Exception {
        Uri link = Uri.parse("game://open/level/3");
        Intent view = new Intent(Intent.ACTION_VIEW, link).setClass(app, VitalsPreloadingActivity.class);
        Intent started = launch(view);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getData());

        // A launch marked FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY must not pass the link on, so the
        // started intent carries no data.
        assertNull(launch(new Intent(view).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).getData());
    }

    @Test
    public void getMetaDataBundleReturnsManifestMetaData() {
        // The test manifest's meta-data must set runVkQuality to true for this to pass.
        assertTrue(VitalsPreloadingActivity.GetMetaDataBundle(app).getBoolean("runVkQuality"));
    }
}
