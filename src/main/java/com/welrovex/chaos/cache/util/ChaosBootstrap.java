package com.welrovex.chaos.cache.util;

import android.content.Context;

import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.host.packages.PackageManagerService;

/**
 * Brings up the engine's host side in the launching process before the splash screen uses it.
 */
public class ChaosBootstrap {
    public static void init(Context context) {
        PackageManagerService.getInstance();
        ActivityManagerService.getInstance();
    }
}
