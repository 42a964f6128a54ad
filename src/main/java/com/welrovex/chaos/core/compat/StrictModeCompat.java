package com.welrovex.chaos.core.compat;

import android.os.StrictMode;

/**
 * Apps built for Android below N may hand out file:// URIs: the VM policy that forbids it is
 * replaced by an empty one.
 */
public class StrictModeCompat {

    public static void apply() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
