package com.welrovex.chaos.preinstall;

import android.content.pm.PackageManager;
import android.os.Build;

import com.welrovex.chaos.app.proxy.ChaosPackageManager;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.parcel.InstallManager;

/**
 * Vendor sdk helper apps that a cloned app needs beside it in the virtual space.
 */
public class PreinstallUtil {

    public static final String vivoSdkPluginPackage = "com.vivo.sdkplugin";

    // on a vivo device the sdk plugin installed on the host is put into the space too
    public static void preinstallForDevice(String pluginPackage) {
        if (pluginPackage == null || !"vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
            return;
        }
        if (!isOnHost(vivoSdkPluginPackage) || ChaosPackageManager.getInstance().isAppInstalled(vivoSdkPluginPackage)) {
            return;
        }
        ChaosPackageManager.getInstance().installPackage(vivoSdkPluginPackage);
    }

    // a new FIX_TIME reinstalls the plugin: the helper apps installed beside the old one go first
    public static void uninstallConflictingApps() {
        if (ChaosPackageManager.getInstance().isAppInstalled(vivoSdkPluginPackage)) {
            InstallManager.getInstance().uninstall(vivoSdkPluginPackage, null);
        }
    }

    private static boolean isOnHost(String pkg) {
        try {
            CRuntime.hostContext.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
