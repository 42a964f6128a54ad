package com.welrovex.chaos.cache.compat;

import android.content.pm.ApplicationInfo;

import com.welrovex.chaos.os.CRuntime;

/**
 * Fits a cloned app's ApplicationInfo to the process that runs it.
 */
public class ApplicationInfoCompat {

    // the cloned app runs under the host's uid, so checks of uid against package must see that uid
    public static void apply(ApplicationInfo info) {
        if (info != null) {
            info.uid = CRuntime.uid;
        }
    }
}
