package com.welrovex.chaos.cache.helper;

/**
 * Switches for workarounds aimed at single third-party components.
 */
public class CompatFlags {
    // a service of the AppSealing protection SDK is not restarted after being killed
    public static boolean sealedWorkaround = true;
}
