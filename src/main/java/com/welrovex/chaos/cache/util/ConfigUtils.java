package com.welrovex.chaos.cache.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.welrovex.chaos.os.CRuntime;

import java.util.Set;

/**
 * The plugin's bit mode: detected on install, kept in the host's "plugin_prefs" and read back
 * when the package list is loaded. 0 is 64-bit, 1 is 32-bit, 2 (the default) is unknown.
 */
public class ConfigUtils {

    private static final int DEFAULT_CACHE_MODE = 2;

    private static SharedPreferences prefs() {
        return CRuntime.hostContext.getSharedPreferences("plugin_prefs", Context.MODE_PRIVATE);
    }

    public static int readCacheMode(String packageName) {
        return prefs().getInt("cache_mode_" + packageName, DEFAULT_CACHE_MODE);
    }

    /**
     * From the ABIs of the archive's native libraries (lib/&lt;abi&gt;/), judged by name: 0 when one
     * is 64-bit (arm64-v8a, x86_64), 1 when all are 32-bit, 2 when there are none.
     */
    public static int detectCacheMode(ApplicationInfo info, Set<String> abis) {
        int mode = abis.isEmpty() ? DEFAULT_CACHE_MODE : 1;
        for (String abi : abis) {
            if (abi.contains("64")) {
                mode = 0;
            }
        }
        prefs().edit().putInt("cache_mode_" + info.packageName, mode).apply();
        return mode;
    }

    public static String[] getSupportedAbis(boolean use64) {
        return use64 ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
    }
}
