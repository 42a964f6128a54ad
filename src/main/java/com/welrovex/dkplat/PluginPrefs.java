package com.welrovex.dkplat;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrovex.chaos.os.CRuntime;

/**
 * The app's own settings (shared preferences "plugin_prefs" of the host context).
 */
public class PluginPrefs {

    private static SharedPreferences prefs() {
        return CRuntime.hostContext.getSharedPreferences("plugin_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
