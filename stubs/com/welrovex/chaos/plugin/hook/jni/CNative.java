package com.welrovex.chaos.plugin.hook.jni;

import android.content.pm.ApplicationInfo;

/**
 * Stand-in for the engine's native library, which cannot be built here. It loads no library,
 * hooks nothing and redirects no file: every path stays the path it was given.
 */
public class CNative {

    public static String getRedirectedPath(String path) {
        return path;
    }

    public static void redirectIO(ApplicationInfo info) {
    }

    public static void installNativeHook() {
    }

    public static void afterInvokeMakeApplication() {
    }

    public static void fixIfreeTalk() {
    }
}
