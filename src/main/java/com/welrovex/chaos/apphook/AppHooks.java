package com.welrovex.chaos.apphook;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.welrovex.chaos.hook.packagemanager.PackageManagerHook;
import com.welrovex.chaos.plugin.hook.android.app.ActivityManagerHook;
import com.welrovex.chaos.plugin.hook.base.SystemServiceHooks;

import ref.android.app.ApplicationPackageManager;

/**
 * Installs the hooks of the cloned app's process: the system services, the activity manager and
 * the package manager before its Application is made, and the package manager of that
 * Application's own context after.
 */
public class AppHooks {

    public static void installHooks(ApplicationInfo appInfo) {
        SystemServiceHooks.installAll();
        ActivityManagerHook.install();
        PackageManagerHook.install();
    }

    public static void applyPackageHooks(Application app) {
        ApplicationPackageManager.mPM.set(app.getPackageManager(), PackageManagerHook.getInstance().getInterface());
    }
}
