package com.welrovex.chaos.host.packages;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welrovex.chaos.os.CRuntime;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Permissions a virtual package holds as the host holds them (the host's runtime permissions and
 * its install-time extras), and activity lookups over the virtual packages.
 */
public class PermissionWhitelist {
    public static final Set<String> permissions = new HashSet<>(Arrays.asList(
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA",
            "android.permission.READ_PHONE_STATE", "android.permission.RECORD_AUDIO",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"));
    public static final Set<String> extraPermissions = new HashSet<>(Arrays.asList(
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.QUERY_ALL_PACKAGES"));

    /** A virtual package holds what the host holds; any other package answers for itself. */
    public int checkPermission(String permName, String packageName) {
        PackageManager pm = CRuntime.getHostPackageManager();
        if (packageName == null || PackageCacheService.getInstance().isInstalled(packageName)) {
            packageName = CRuntime.hostContext.getPackageName();
        }
        return pm.checkPermission(permName, packageName);
    }

    /** The package's MAIN/LAUNCHER activity as an explicit intent, or null. */
    public Intent getLaunchIntentForPackage(String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        ResolveInfo info = resolveActivity(intent, 0);
        if (info == null) {
            return null;
        }
        Intent launch = new Intent(intent);
        launch.setPackage(null);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launch;
    }

    /** The first activity of the intent's (virtual) package whose filter matches. */
    public ResolveInfo resolveActivity(Intent intent, int flags) {
        List<ResolveInfo> list = PackageManagerService.getInstance().resolver.queryIntentActivities(intent, flags, null);
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
