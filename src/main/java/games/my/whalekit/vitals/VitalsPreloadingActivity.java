/*
 * Entry activity that marks the process as initialized, then on a background thread loads the
 * Unity and IL2CPP native libraries and runs the VkQualityImpl graphics API check, both driven by
 * this activity's manifest metadata. When loading ends, successfully or not, it joins the
 * VKQuality work and appends its API override to the "unity" command line. It then starts the
 * target activity, VitalsActivity or the class named by the proxyActivity metadata, and finishes
 * itself on the main thread. A class-level lock keeps a single preloading thread alive at a time.
 */
package games.my.whalekit.vitals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class VitalsPreloadingActivity extends Activity {

    private static final String PRELOADING_TAG = "PreloadingActivity";

    /**
     * Static, so once onCreate runs it stays true for the life of the process; RestartActivity
     * reads it to detect a process that never passed through this activity.
     */
    private static boolean _isInitialized = false;

    private static Thread _preloadingThread;

    public static boolean isInitialized() {
        return _isInitialized;
    }

    /**
     * Returns this activity's manifest metadata, or null when the component is not found; metaData
     * itself is also null when the manifest declares none.
     */
    public static Bundle GetMetaDataBundle(Context context) {
        ComponentName componentName = new ComponentName(context, VitalsPreloadingActivity.class);
        try {
            PackageManager packageManager = context.getPackageManager();
            ActivityInfo activityInfo = packageManager.getActivityInfo(
                componentName,
                PackageManager.GET_META_DATA
            );
            return activityInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(PRELOADING_TAG, "VitalsPreloadingActivity not found by PackageManager.", e);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _isInitialized = true;

        super.onCreate(savedInstanceState);

        Runnable loadLibrariesThread = () -> {
            Intent intent = getIntent();
            String cmdLine = "";
            if (intent != null) {
                // getStringExtra returns null when the extra is absent, so cmdLine can be null
                // from here on; VkQualityImpl and the forwarded extra both accept null.
                cmdLine = intent.getStringExtra("unity");
            }
            // Default activity to start in case that metaData does not set its name
            Class<?> activity = VitalsActivity.class;
            VkQualityImpl vkQualityImpl = new VkQualityImpl(this.getApplicationContext());

            try {
                PackageManager packageManager = this.getPackageManager();
                ActivityInfo activityInfo = packageManager.getActivityInfo(
                    getComponentName(),
                    PackageManager.GET_META_DATA
                );
                // Both preloads default to true when a key is missing; a missing metadata bundle
                // throws here, and the catch below then falls back to the default activity.
                boolean preloadUnityLib = activityInfo.metaData.getBoolean("preloadUnityLib", true);
                boolean preloadIl2CppLib = activityInfo.metaData.getBoolean("preloadIl2cppLib", true);

                // Started before the libraries load so the GPU check can run in parallel with
                // them; it is joined in the finally block.
                vkQualityImpl.RunAsync(activityInfo.metaData, cmdLine);

                // Load the native libraries concurrently
                long startTimeNs = System.nanoTime();
                Log.d(PRELOADING_TAG, "LOADING NATIVE LIBRARIES IN A SEPARATE THREAD");
                if (preloadUnityLib) {
                    Log.d(PRELOADING_TAG, "Loading libunity.so");
                    System.loadLibrary("unity");
                }
                if (preloadIl2CppLib) {
                    Log.d(PRELOADING_TAG, "Loading libil2cpp.so");
                    System.loadLibrary("il2cpp");
                }

                // Total time spent loading libs
                long totalTimeSpentLoadingNs = System.nanoTime() - startTimeNs;
                Log.d(PRELOADING_TAG, "NATIVE LIBRARIES LOADED IN " + TimeUnit.NANOSECONDS.toMillis(totalTimeSpentLoadingNs) + "ms, STARTING UNITY");

                String proxyName = activityInfo.metaData.getString("proxyActivity", null);
                Log.d(PRELOADING_TAG, "Proxy activity name = " + proxyName);
                if (proxyName != null) {
                    // An unknown class name throws ClassNotFoundException, which the catch
                    // handles, leaving the default VitalsActivity as the target.
                    activity = Class.forName(proxyName);
                    Log.d(PRELOADING_TAG, "Proxy activity class found. Proceeding");
                }
            } catch (Throwable t) {
                // Any failure, including a library that fails to load, still reaches the finally
                // block, so a game activity is always started.
                Log.e(PRELOADING_TAG, "For some reason we've failed to load native libraries in the preloading thread.");
                Log.wtf(PRELOADING_TAG, t);
            } finally {
                // Wait returns at once when no VKQuality thread was started; Apply then returns
                // cmdLine unchanged unless a decision was made inline.
                vkQualityImpl.Wait();
                String cmdLineWithOverride = vkQualityImpl.Apply(cmdLine);
                Intent activityIntent = new Intent(this, activity);
                activityIntent.putExtra("unity", cmdLineWithOverride);
                activityIntent.putExtra("wlk.vitals", "-preloading");

                // Set Data URI in case we're opening a VIEW intent (used for deep linking)
                if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                        && intent.getData() != null
                        && 0 == (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
                    // Deep-link data is copied only for VIEW intents that carry data and were not
                    // launched from history, so reopening from recents does not replay an old
                    // link.
                    activityIntent.setAction(Intent.ACTION_VIEW).setData(intent.getData());
                }

                startActivity(activityIntent);
                // finish is posted to the main looper because this code runs on the preloading
                // thread.
                new Handler(getMainLooper()).post(this::finish);
            }
        };

        // The lock makes the check-and-start atomic. A duplicate onCreate while the thread is
        // alive logs and finishes this instance, as the running thread starts the target and
        // finishes only the instance that started it; a finished thread is replaced by a new one.
        synchronized (VitalsPreloadingActivity.class) {
            Thread t = _preloadingThread;
            if (t == null || !t.isAlive()) {
                _preloadingThread = new Thread(loadLibrariesThread, "NativePreloading");
                _preloadingThread.start();
            } else {
                Log.w(PRELOADING_TAG, "Preload already running; ignoring duplicate onCreate");
                finish();
            }
        }
    }
}
