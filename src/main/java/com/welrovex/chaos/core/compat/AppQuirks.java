package com.welrovex.chaos.core.compat;

import android.content.pm.ApplicationInfo;

import com.welrovex.chaos.os.VirtualDirs;

/**
 * Per-app fixes applied while the cloned app is bound. No process in this build needs its
 * providers installed late or the native step after makeApplication, and no push providers are
 * patched.
 */
public class AppQuirks {
    public static boolean fixPushProviders = false;

    // the record comes from the installed app; its data lives in the virtual space instead
    public static void fixApplicationInfo(ApplicationInfo info) {
        info.dataDir = VirtualDirs.getAppDataDir(info.packageName).getPath();
        info.deviceProtectedDataDir = VirtualDirs.getDeviceEncryptedDir(info.packageName).getPath();
        info.credentialProtectedDataDir = info.dataDir;
    }

    public static boolean installProvidersLate(String processName) {
        return false;
    }

    public static boolean needsAfterMakeApplication(String processName) {
        return false;
    }
}
