package com.welrovex.chaos.plugin.hook.jni;

/**
 * Stand-in for the native library's hook installer, which cannot be built here: installs nothing.
 */
public class JniHooks {

    public static void install() {
    }
}
