/*
 * Decides whether the Unity player should be forced onto Vulkan or OpenGL ES by running the
 * VKQuality library, optionally with a custom data file, and turns the result into a command-line
 * flag. RunAsync or RunSync does the setup and runs ExecuteVkQuality on a new thread or inline;
 * ExecuteVkQuality stores its decision in apiOverride. Wait joins the thread, and Apply appends
 * -force-vulkan or -force-gles. Two cache-directory marker files gate the work: a kill-switch
 * file, written after each completed check, skips all later checks, and a force_gles file forces
 * GLES. Calls must come in the order Run, Wait, Apply.
 */
package games.my.whalekit.vitals;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.games.vkquality.VKQuality;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class VkQualityImpl {
    private static final String VKQUALITY_TAG = "VKQuality";

    /**
     * Custom kill-switch filename, which, if present in the cache directory,
     * makes us skip GPU prediction at all.
     */
    private static final String KILLSWITCH_FILENAME = "vkqkill";
    /**
     * Create file with this name in your app's cache directory in order to override VKQuality
     * and launch in OpenGL ES.
     * See: {@link Context#getCacheDir()}
     */
    private static final String FORCE_GLES_FILENAME = "force_gles";

    /**
     * apiOverride stays OVERRIDE_NONE when the check is skipped or VKQuality fails to start, and
     * Apply then adds nothing.
     */
    private static final int OVERRIDE_NONE = 0;
    private static final int OVERRIDE_GLES = 1;
    private static final int OVERRIDE_VULKAN = 2;

    private final Context _context;
    private int apiOverride = OVERRIDE_NONE;
    /**
     * Static, so values set by one instance persist for later instances and for
     * getCustomConfigFilePath; they are overwritten only when a valid custom path is configured.
     */
    private static String _customConfigName = "";
    private static String _customConfigPath = "";

    public VkQualityImpl(Context context) {
        this._context = context;
    }

    public static String getCustomConfigFilePath() {
        return _customConfigPath;
    }

    public void RunAsync(Bundle metaData, String cmdLine) {
        Run(metaData, cmdLine, true);
    }

    public void RunSync(Bundle metaData, String cmdLine) {
        Run(metaData, cmdLine, false);
    }

    private void Run(Bundle metaData, String cmdLine, boolean createThread) {
        // An API flag already on the command line wins: the whole check is skipped and Apply will
        // add nothing. A null cmdLine passes this test, but metaData must not be null.
        if (cmdLine != null && (cmdLine.contains("-force-gles") || cmdLine.contains("-force-vulkan"))) {
            Log.w(VKQUALITY_TAG, "Skipping VKQuality because there is an extra override supplied with the Intent. " +
                    "Full cmdLine: " + cmdLine);
            return;
        }

        // Opt-in: nothing runs unless the metadata sets runVkQuality to true.
        if (!metaData.getBoolean("runVkQuality", false)) {
            return;
        }

        Log.d(VKQUALITY_TAG, "Running VKQuality");

        // Check if custom config file present
        String customVkQualityFilePath = "";
        // A non-empty name without ".vkq" is rejected with an error and treated as no custom file;
        // an empty value means no custom file.
        String possibleConfigPath = metaData.getString("customVkQualityFilePath", "");

        // Make sure the custom filename contains the .vkq suffix intended for VKQuality data
        // Otherwise, VKQuality skips the probe completely and returns `NOT_INITIALIZED` (-1)
        if (!possibleConfigPath.isEmpty() && !possibleConfigPath.contains(".vkq")) {
            Log.e(VKQUALITY_TAG, "customVkQualityFilePath must contain \".vkq\", otherwise VKQuality skips prediction and returns NOT_INITIALIZED. Got: " + possibleConfigPath);
        } else {
            customVkQualityFilePath = possibleConfigPath;
        }

        if (!customVkQualityFilePath.isEmpty()) {
            // The name is resolved against the app's files directory; for example "gpu.vkq" yields
            // filesDir/gpu.vkq as the path and "gpu.vkq" as the asset name.
            File filePath = new File(_context.getFilesDir(), customVkQualityFilePath);
            _customConfigPath = filePath.getAbsolutePath();
            Log.d(VKQUALITY_TAG, "Expecting custom config file at path: " + filePath);
            _customConfigName = customVkQualityFilePath;
        }

        // Start a new thread for VKQuality initialization to avoid blocking the UI thread
        if (createThread) {
            Log.i(VKQUALITY_TAG, "Running in threaded mode");
            // The lambda reads the static path and name only when the thread runs, after they have
            // been set above.
            vkQualityThread = new Thread(() -> ExecuteVkQuality(_customConfigPath, _customConfigName), "VkQualityInit");
            vkQualityThread.start();
        } else {
            Log.i(VKQUALITY_TAG, "Running synchronously in the same thread");
            ExecuteVkQuality(_customConfigPath, _customConfigName);
        }
    }

    private void ExecuteVkQuality(String filePath, String assetPath) {
        // In threaded mode this runs on the VKQuality thread; its only output is apiOverride,
        // which the join in Wait makes visible to the caller.
        File killSwitch = getKillSwitchFile(_context);

        if (killSwitch.exists()) {
            Log.d(VKQUALITY_TAG, "Killswitch file present. Skipping VKQuality logic.");
            return;
        }

        File forceGLESFile = getForceGlesFile(_context);
        // force_gles is checked after the kill switch and returns before the kill switch is
        // written, so it keeps forcing GLES on every run until the file is removed.
        if (forceGLESFile.exists()) {
            apiOverride = OVERRIDE_GLES;
            Log.d(VKQUALITY_TAG, "Forcing GLES using file " + forceGLESFile.getAbsolutePath());
            return; // Ignore everything else
        }

        if (!assetPath.isEmpty()) {
            File configFileCheck = new File(filePath);
            // A zero-length file counts as absent.
            boolean configExistsInFileSystem = configFileCheck.isFile() && configFileCheck.length() > 0;

            if (configExistsInFileSystem) {
                // Prefer using the file from file system instead
                Log.i(VKQUALITY_TAG, "VKQuality custom configuration file found in file system at: " + filePath);
            } else if (assetExists(_context, assetPath)) {
                Log.i(VKQUALITY_TAG, "VKQuality custom configuration file found in APK assets: " + assetPath);
            } else {
                Log.i(VKQUALITY_TAG, "VKQuality custom configuration file is absent both at path " + filePath + " and in APK assets as " + assetPath + ". Falling back to the built-in data file.");
                // Clearing assetPath makes VKQuality use its built-in data; when the file exists
                // on disk or in the assets, the name is passed on unchanged.
                assetPath = ""; // Do not pass anything, fall back to default data file
            }
        }

        VKQuality vkQuality = new VKQuality(_context);
        // Flags are 0. Any non-zero result is an error code: it is logged, and apiOverride stays
        // OVERRIDE_NONE.
        int startResult = vkQuality.StartVkQualityWithFlags(assetPath, 0);
        if (startResult == 0) {
            int recommendation = vkQuality.GetVkQuality();
            Log.i(VKQUALITY_TAG, FormatVkQualityResult(recommendation));
            // Anything other than a Vulkan recommendation forces GLES
            switch (recommendation) {
                // Codes 0, 1 and 2 select Vulkan; every other value, including not-ready (-2) and
                // not-initialized (-1), selects GLES.
                case 0:
                case 1:
                case 2:
                    apiOverride = OVERRIDE_VULKAN;
                    break;
                default: // Prediction = GLES or it wasn't ready
                    apiOverride = OVERRIDE_GLES;
            }

            // StopVkQuality is called only after a successful start.
            vkQuality.StopVkQuality();
        } else {
            Log.e(VKQUALITY_TAG, FormatVkQualityError(startResult));
        }

        try {
            // Reached whether or not VKQuality started, so each check runs at most once until the
            // cache file is deleted; createNewFile returns false if the file already exists.
            boolean killSwitchResult = killSwitch.createNewFile();
            Log.d(VKQUALITY_TAG, "KillSwitch file creation: " + (killSwitchResult ? "Success" : "Failure"));
        } catch (IOException e) {
            Log.e(VKQUALITY_TAG, "Failed to create killswitch file. This is not good, could've become a disaster in certain circumstances.");
            Log.wtf(VKQUALITY_TAG, e);
        }
    }

    public void Wait() {
        // No thread exists after RunSync or when RunAsync returned early, so Wait then does
        // nothing.
        if (vkQualityThread == null) return;
        try {
            // Blocks the caller, the preloading thread in the preloading flow, until the check
            // finishes; after an interrupt the wait ends early and apiOverride may not be set yet.
            vkQualityThread.join();
        } catch (InterruptedException e) {
            Log.e(VKQUALITY_TAG, "VKQuality initialization thread got interrupted.");
            Log.wtf(VKQUALITY_TAG, e);
        }

        Log.d(VKQUALITY_TAG, "VKQuality thread joined");
    }

    /**
     * For example, cmdLine "-foo" with a Vulkan decision returns "-foo -force-vulkan", and null
     * returns "-force-vulkan"; with no decision, cmdLine comes back unchanged, even when null.
     */
    public String Apply(String cmdLine) {
        // Apply the API override based on the VKQuality result
        if (apiOverride == OVERRIDE_VULKAN) {
            Log.i(VKQUALITY_TAG, "Passing -force-vulkan");
            cmdLine = appendCommandLineArgument(cmdLine, "-force-vulkan");
        } else if (apiOverride == OVERRIDE_GLES) {
            Log.i(VKQUALITY_TAG, "Passing -force-gles");
            cmdLine = appendCommandLineArgument(cmdLine, "-force-gles");
        } else {
            Log.i(VKQUALITY_TAG, "No override passed");
        }
        return cmdLine;
    }


    private static boolean assetExists(Context context, String assetPath) {
        if (assetPath == null || assetPath.isEmpty()) {
            return false;
        }

        try {
            // Opening the stream is the existence test. The stream is closed right away, and any
            // IOException, including file-not-found, yields false.
            InputStream is = context.getResources().getAssets().open(assetPath);
            if (is != null) {
                is.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Both marker files live in the cache directory, which the system or the user can clear; that
     * removes the kill switch and re-enables the check.
     */
    public static File getKillSwitchFile(Context context) {
        return new File(context.getCacheDir(), KILLSWITCH_FILENAME);
    }

    public static File getForceGlesFile(Context context) {
        return new File(context.getCacheDir(), FORCE_GLES_FILENAME);
    }

    /**
     * Used only to log the recommendation code in readable form.
     */
    private String FormatVkQualityResult(int result) {
        switch (result) {
            case -2:
                return "RECOMMENDATION_NOT_READY";
            case -1:
                return "RECOMMENDATION_ERROR_NOT_INITIALIZED";
            case 0:
                return "RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH";
            case 1:
                return "RECOMMENDATION_VULKAN_BECAUSE_PREDICTION_MATCH";
            case 2:
                return "RECOMMENDATION_VULKAN_BECAUSE_FUTURE_ANDROID";
            case 3:
                return "RECOMMENDATION_GLES_BECAUSE_OLD_DEVICE";
            case 4:
                return "RECOMMENDATION_GLES_BECAUSE_OLD_DRIVER";
            case 5:
                return "RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH";
            case 6:
                return "RECOMMENDATION_GLES_BECAUSE_PREDICTION_MATCH";
            default:
                return "Unknown getVkQuality result: " + result;
        }
    }

    private String FormatVkQualityError(int error) {
        switch (error) {
            case -1:
                return "ERROR_INITIALIZATION_FAILURE";
            case -2:
                return "ERROR_NO_VULKAN";
            case -3:
                return "ERROR_INVALID_DATA_VERSION";
            case -4:
                return "ERROR_INVALID_DATA_FILE";
            case -5:
                return "ERROR_MISSING_DATA_FILE";
            default:
                return "Unknown startVkQuality result: " + error;
        }
    }

    /**
     * A null or empty cmdLine yields the argument alone, with no leading space.
     */
    private String appendCommandLineArgument(String cmdLine, String argument) {
        if (argument == null || argument.isEmpty()) {
            return cmdLine;
        }
        if (cmdLine != null && !cmdLine.isEmpty()) {
            return cmdLine + " " + argument;
        } else {
            return argument;
        }
    }

    /**
     * Set only in threaded mode; otherwise it stays null.
     */
    private Thread vkQualityThread = null;
}
