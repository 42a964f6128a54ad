package com.welrovex.chaos.plugin.hook.jni;

import android.os.Bundle;

/**
 * Stand-in for the native library's helpers, which cannot be built here. It has no token to
 * give, so the host platform app gets empty extras, and it applies no OS fix.
 */
public class NativeHookUtils {

    public static Bundle getNativeToken() {
        return new Bundle();
    }

    public static boolean applyOsFix(Bundle fix) {
        return false;
    }
}
