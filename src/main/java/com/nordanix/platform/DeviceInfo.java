/*
 * Reports device facts to Unity callers: the physical screen diagonal, whether the window has a
 * display cutout, the Android ID, byte totals for the volume holding the app's external files
 * directory, and runtime permission status. The application context is captured once at
 * construction and shared by every method except the cutout check, which reads the live activity's
 * view. Both storage methods resolve the same directory, climb to an existing ancestor, then query
 * StatFs, returning 0 when external storage is unavailable.
 */
package com.nordanix.platform;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class DeviceInfo
{
    private static final String LOG_TAG = "DeviceInfo";
    private final Context mContext;

    /**
     * UnityPlayer.currentActivity must already be set; only its application context is kept.
     */
    public DeviceInfo()
    {
        mContext = UnityPlayer.currentActivity.getApplicationContext();
    }

    public double getScreenDiagonalInches()
    {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Pixels divided by pixels per inch gives inches. For 1080x1920 at 400 dpi that is 2.7 and
        // 4.8, giving sqrt(7.29 + 23.04) ≈ 5.51 inches.
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;

        return Math.sqrt( Math.pow(widthInches, 2) + Math.pow(heightInches, 2) );
    }

    public boolean notchesExist()
    {
        // Cutouts come from the content view's root window insets, so the answer reflects the
        // current window.
        DisplayCutout cutout = UnityPlayer.currentActivity.findViewById(android.R.id.content).getRootWindowInsets().getDisplayCutout();
        return cutout != null;
    }

    public String getAndroidId()
    {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public long getTotalSpace()
    {
        String filesPath = getExternalFilesPath();
        if (filesPath == null)
        {
            return 0;
        }
        File path = new File( filesPath ).getAbsoluteFile();

        // Walk up to the nearest existing directory
        while (path != null && !path.exists())
        {
            path = path.getParentFile();
        }
        if (path != null)
        {
            StatFs stat = new StatFs(path.getAbsolutePath());
            // Bytes are blocks times block size, for example 1,000,000 blocks of 4096 bytes gives
            // 4,096,000,000.
            return getTotalBlocksLong(stat) * getBlockSizeLong(stat);
        }

        return 0;
    }

    public long getFreeSpace()
    {
        String filesPath = getExternalFilesPath();
        if (filesPath == null)
        {
            return 0;
        }
        File path = new File( filesPath ).getAbsoluteFile();

        // Walk up to the nearest existing directory
        while (path != null && !path.exists())
        {
            path = path.getParentFile();
        }
        if (path != null)
        {
            StatFs stat = new StatFs(path.getAbsolutePath());
            // Counts only blocks available to applications, so it can be smaller than the raw free
            // space.
            return getAvailableBlocksLong(stat) * getBlockSizeLong(stat);
        }

        return 0;
    }

    private String getExternalFilesPath()
    {
        // Returns null when shared storage is not currently available.
        File externalFilesDir = mContext.getExternalFilesDir(null);
        if (externalFilesDir != null)
        {
            return externalFilesDir.getPath();
        }
        return null;
    }

    private static long getBlockSizeLong(StatFs stat)
    {
        return stat.getBlockSizeLong();
    }

    private static long getTotalBlocksLong(StatFs stat)
    {
        return stat.getBlockCountLong();
    }

    private static long getAvailableBlocksLong(StatFs stat)
    {
        return stat.getAvailableBlocksLong();
    }

    public boolean checkPermission(String permissionStr)
    {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mContext, permissionStr);
    }
}
