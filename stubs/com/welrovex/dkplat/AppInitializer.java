package com.welrovex.dkplat;

import android.app.Activity;

/**
 * Stand-in for the platform SDK start-up (application stage and first-screen stage). The SDK
 * itself can't be had, so both stages only record that they ran.
 */
public class AppInitializer {

    private static boolean appInited;
    private static boolean activityInited;

    public static void init() {
        appInited = true;
    }

    public static void init(Activity activity) {
        if (!appInited) {
            init();
        }
        activityInited = true;
    }
}
