/*
 * Stand-in for the VKQuality device library, which probes the Vulkan driver against a device list.
 * Here a device list is plain text, one model name a line: the device gets Vulkan when
 * Build.MODEL is a line of the list. The built-in list is empty.
 */
package com.google.android.games.vkquality;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import games.my.whalekit.vitals.VkQualityImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives a recommendation from a plain-text device list: StartVkQualityWithFlags loads the list
 * from VkQualityImpl's custom file when it is non-empty, or else from the named asset;
 * GetVkQuality matches Build.MODEL against it. The public library has no hook into VkQualityImpl.
 */
public class VKQuality {
    private static final int RECOMMENDATION_ERROR_NOT_INITIALIZED = -1;
    private static final int RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH = 0;
    private static final int RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH = 5;
    private static final int ERROR_NO_VULKAN = -2;
    private static final int ERROR_MISSING_DATA_FILE = -5;

    private final Context _context;
    private List<String> _devices;

    public VKQuality(Context context) {
        this._context = context;
    }

    public int StartVkQualityWithFlags(String assetFilename, int flags) {
        if (!_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION)) {
            return ERROR_NO_VULKAN;
        }
        if (assetFilename.isEmpty()) {
            _devices = new ArrayList<>();
            return 0;
        }
        File file = new File(VkQualityImpl.getCustomConfigFilePath());
        try (InputStream in = file.isFile() && file.length() > 0
                ? new FileInputStream(file) : _context.getAssets().open(assetFilename)) {
            _devices = readLines(in);
            return 0;
        } catch (IOException e) {
            return ERROR_MISSING_DATA_FILE;
        }
    }

    public int GetVkQuality() {
        if (_devices == null) {
            return RECOMMENDATION_ERROR_NOT_INITIALIZED;
        }
        return _devices.contains(Build.MODEL)
                ? RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH : RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH;
    }

    public void StopVkQuality() {
        _devices = null;
    }

    private static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line.trim());
        }
        return lines;
    }
}
