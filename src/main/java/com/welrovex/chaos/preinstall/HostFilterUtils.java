package com.welrovex.chaos.preinstall;

import android.content.Intent;
import android.text.TextUtils;

import com.welrovex.chaos.app.proxy.ChaosPackageManager;
import com.welrovex.chaos.os.CRuntime;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Package and broadcast filters between the host and the virtual space.
 */
public class HostFilterUtils {

    // system broadcasts whose manifest receivers stay registered for the whole process life
    public static final String[] PERSISTENT_ACTIONS = {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REMOVED,
            Intent.ACTION_PACKAGE_REPLACED,
            Intent.ACTION_USER_PRESENT,
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_SCREEN_OFF,
            "android.net.conn.CONNECTIVITY_CHANGE",
    };

    // vendor sdk helper packages: their activities and services are not started unless allowed
    private static final Set<String> BLOCKED_PACKAGES = new HashSet<>(Arrays.asList(
            PreinstallUtil.vivoSdkPluginPackage
    ));

    // the host platform app and this runtime stay hidden from the cloned app
    public static boolean isFilteredPackage(String pkg) {
        return TextUtils.equals(CRuntime.hostPackage, pkg) || TextUtils.equals(CRuntime.packageName, pkg);
    }

    public static boolean isBlockedPackage(String pkg) {
        return pkg != null && BLOCKED_PACKAGES.contains(pkg);
    }

    // app-defined broadcasts and the persistent system ones reach the cloned app's receivers
    public static boolean isAllowedBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action == null || !action.startsWith("android.")) {
            return true;
        }
        return Arrays.asList(PERSISTENT_ACTIONS).contains(action);
    }

    // a package (or process "pkg:name") not installed in the virtual space
    public static boolean isForeign(String name) {
        if (name == null) {
            return true;
        }
        int i = name.indexOf(':');
        String pkg = i >= 0 ? name.substring(0, i) : name;
        return ChaosPackageManager.getInstance().getPackageInfo(pkg) == null;
    }
}
