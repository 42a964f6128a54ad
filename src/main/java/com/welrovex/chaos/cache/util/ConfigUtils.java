package com.welrovex.chaos.cache.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.welrovex.chaos.os.CRuntime;

/**
 * The plugin's cache scan mode: detected on install, kept in the host's "plugin_prefs" and read
 * back when the package list is loaded. 2 is the default mode.
 */
public class ConfigUtils {

    private static final int DEFAULT_CACHE_MODE = 2;

    private static SharedPreferences prefs() {
        return CRuntime.hostContext.getSharedPreferences("plugin_prefs", Context.MODE_PRIVATE);
    }

    public static int readCacheMode(String packageName) {
        return prefs().getInt("cache_mode_" + packageName, DEFAULT_CACHE_MODE);
    }

    /** Apps targeting scoped storage (Q+) keep the default mode; older ones scan the legacy way. */
    public static int detectCacheMode(ApplicationInfo info) {
        int mode = info.targetSdkVersion >= Build.VERSION_CODES.Q ? DEFAULT_CACHE_MODE : 1;
        prefs().edit().putInt("cache_mode_" + info.packageName, mode).apply();
        return mode;
    }

    public static String[] getSupportedAbis(boolean use64) {
        return use64 ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
    }
}
