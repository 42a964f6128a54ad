package com.welrovex.chaos.os;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Which packages and actions the engine lets through, and what a plugin needs from the user. */
public class PermissionChecker {

    /** Packages whose broadcasts are delivered even when the host filter would drop them. */
    public static final String[] DEFAULT_BYPASS = {"com.google.android.gms", "com.google.android.gsf"};

    private static final Set<String> bypass = new HashSet<>(Arrays.asList(DEFAULT_BYPASS));

    /** Google Play services (chimera) service actions the stub may start. */
    private static final Set<String> allowedActions = new HashSet<>();

    /** Packages whose Application is created after the first activity launch is queued. */
    private static final Set<String> loadAfterLaunch = new HashSet<>();

    private static final String[] EXTRA_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    public static boolean isAllowedPackage(String packageName) {
        return bypass.contains(packageName);
    }

    public static boolean isAllowed(String action) {
        return allowedActions.contains(action);
    }

    public static boolean shouldLoadAfterLaunch(String packageName) {
        return loadAfterLaunch.contains(packageName);
    }

    /** True when the installed package asks for camera, microphone or location. */
    public static boolean needsExtraPermissions(String packageName) {
        try {
            PackageInfo info = CRuntime.hostContext.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (Arrays.asList(EXTRA_PERMISSIONS).contains(p)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }
}
