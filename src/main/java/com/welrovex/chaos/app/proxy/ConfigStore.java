package com.welrovex.chaos.app.proxy;

import android.content.pm.ApplicationInfo;

import com.welrovex.chaos.host.packages.PackageManagerService;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.parcel.ChaosPackageInfo;
import com.welrovex.chaos.preinstall.HostFilterUtils;

/**
 * What the cloned app's process asks about the packages of the virtual space: their records,
 * their permissions, and which packages it must not see.
 */
public class ConfigStore {
    private static final ConfigStore sInstance = new ConfigStore();

    public static ConfigStore getInstance() {
        return sInstance;
    }

    public static ConfigStore get() {
        return sInstance;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        return PackageManagerService.getInstance().getApplicationInfo(packageName, flags);
    }

    public ChaosPackageInfo getPackageInfo(String packageName) {
        return ChaosPackageManager.getInstance().getPackageInfo(packageName);
    }

    public boolean isPackageReady(String packageName) {
        return getPackageInfo(packageName) != null;
    }

    public boolean isPackageBlocked(String packageName) {
        return HostFilterUtils.isBlockedPackage(packageName) && !CRuntime.allowBlockedPackages;
    }

    public boolean isExcludedPackage(String packageName) {
        return HostFilterUtils.isFilteredPackage(packageName);
    }

    public int checkPermission(String permission, String packageName) {
        return PackageManagerService.getInstance().checkPackagePermission(packageName, permission);
    }
}
