package com.welrovex.chaos.app.hook.runtime.sdk;

import dalvik.system.VMRuntime;

/**
 * The runtime's target SDK follows the cloned app's, not the host's. The value is set when the
 * app is bound and set again when its first activity is made.
 */
public class SdkVersionHook {
    private static int targetSdkVersion;

    public static void setTargetSdkVersion(int version) {
        targetSdkVersion = version;
        VMRuntime.getRuntime().setTargetSdkVersion(version);
    }

    public static void install() {
        if (targetSdkVersion > 0) {
            VMRuntime.getRuntime().setTargetSdkVersion(targetSdkVersion);
        }
    }
}
