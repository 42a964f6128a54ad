/*
 * Process-wide static state for the virtual runtime: device build details, host app identity,
 * manifest metadata about the cloned app, pointer width and this process's role. init(context)
 * fills it and must run before other members are used, because hostContext and packageName back
 * getHostPackageManager, createPackageContext and isHostPackage. init records identity and
 * metadata first, then bitness, then calls RuntimeSetup.init. It next derives the process role
 * from the process name suffix, runs startup tasks and device id lookups, and finishes by
 * installing JNI hooks. Other classes read these fields directly; for example, AccessFilter keys
 * its tables on plugPkg.
 */
package com.welrovex.chaos.os;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.cache.env.BundleUtils;
import com.welrovex.chaos.cache.util.DeviceIdUtils;
import com.welrovex.chaos.plugin.hook.jni.CNative;

import java.lang.reflect.Method;
import java.util.List;

import ref.FieldRef;
import ref.android.app.ActivityThreadRef;

public class CRuntime {

    public static int sdkInt;

    /**
     * Stays 0 below API 23, where PREVIEW_SDK_INT is not available.
     */
    public static int previewSdkInt = 0;

    // deviceinfo
    public static String manufacturer;
    public static String brand;
    public static String model;
    public static String buildDisplay;
    /**
     * Filled from DeviceIdUtils during init, after the process role is known.
     */
    public static String deviceIdHash;

    public static String deviceInfo;
    public static int uid;
    // virtual
    public static String defaultAppName = "小X分身";
    public static String hostPackage = "com.welrovex.dkplat";

    public static String pluginPackage;

    public static String pluginName;
    public static String pluginLabel;

    public static String coreVersionName = "";

    public static String pluginVersionName;

    /**
     * allowBlockedPackages, isVip, sandboxFlag and the other flags below are plain shared fields;
     * init sets only some of them.
     */
    public static boolean allowBlockedPackages;

    public static boolean isVip;

    public static boolean sandboxFlag;

    public static int coreVersion;

    public static int randomSeed;

    public static boolean sdcardVirtual;

    public static boolean extraMode;

    public static String extraTag;

    public static String packageName;

    public static String appLabel;

    public static String hostProcess;

    /**
     * Package of the cloned app now running, read through getPlugPkg. AccessFilter keys its
     * per-app rules on it.
     */
    public static String plugPkg;

    public static String plugProcess;

    public static int targetSdk;

    public static boolean use64Bit;

    public static boolean debugEnabled = true;
    public static boolean disabledFlag = false;
    public static boolean harmonyOs = false;
    /**
     * Roles come from the process name: the bare package name is MAIN, the ":hs" suffix is HOST
     * and a ":p" prefix is PLUGIN. Any other name leaves Other.
     */
    public enum ProcessType {
        HOST, PLUGIN, MAIN, Other
    }

    public static ProcessType processType = ProcessType.Other;

    /**
     * init sets this to the pid of whichever process calls it.
     */
    public static int mainPid = -1;

    public static int processIndex = -1;
    public static int pluginIndex = -1;
    public static int appSdkFlag = 0;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static boolean sdcardFlag = false;
    public static boolean extraFlag = false;
    public static String extraInfo;
    public static String cpuAbi;
    public static String fixTime;
    public static String deviceId;
    public static boolean bugFlag;
    public static boolean disableCacheClear;
    public static Object hostTask;

    public static boolean is64Bit() {
        return use64Bit;
    }

    // 1 when the process runs as 32-bit, 0 when it runs as 64-bit
    public static int get32BitFlag() {
        return is64Bit() ? 0 : 1;
    }

    public static String getPlugPkg() {
        return plugPkg;
    }

    public static PackageManager getHostPackageManager() {
        return hostContext.getPackageManager();
    }

    /**
     * CONTEXT_INCLUDE_CODE lets the returned context load the target package's classes. A missing
     * package is logged and yields null, so callers must check.
     */
    public static Context createPackageContext(String packageName) {
        try {
            return hostContext.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getDevice() {
        return deviceInfo;
    }

    public static String getHostProcess() {
        return hostProcess;
    }

    public static String getPlugProcess() {
        return plugProcess;
    }

    /**
     * Throws if init has not set packageName yet. A null pkg gives false.
     */
    public static boolean isHostPackage(String pkg) {
        return packageName.equals(pkg);
    }

    public static boolean isHostProcess() {
        return processType == ProcessType.HOST;
    }

    public static boolean isPluginProcess() {
        return processType == ProcessType.PLUGIN;
    }

    public static boolean isMainProcess() {
        return processType == ProcessType.MAIN;
    }

    public static Object activityThread;

    public static Context hostContext;

    // -2 for the ":hs" process, -1 for the main process, N for a ":pN" process, -3 otherwise
    private static int findProcessIndex(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = am
                .getRunningAppProcesses();
        if (appProcessInfos != null) {
            int myPid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo processInfo : appProcessInfos) {
                if (processInfo.pid == myPid) {
                    if (processInfo.processName.equals(packageName + ":hs")) {
                        return -2;
                    } else if (processInfo.processName.startsWith(packageName + ":p")) {
                        try {
                            String indexStr = processInfo.processName.substring((packageName + ":p").length());
                            return Integer.parseInt(indexStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (processInfo.processName.equals(packageName)) {
                        return -1;
                    }
                }
            }
        }
        return -3;
    }

    /**
     * Builds a log prefix such as "[p2 name]" for a plugin process, using plugProcess and falling
     * back to hostProcess, or "[hs]", "[main]" or "[other]" otherwise.
     */
    public static String getProcessTag() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        if (CRuntime.processType != null) {
            switch (CRuntime.processType) {
                case PLUGIN: {
                    builder.append("p").append(CRuntime.pluginIndex);
                }
                break;
                case HOST: {
                    builder.append("hs");
                }
                break;
                case MAIN: {
                    builder.append("main");
                }
                break;
                case Other: {
                    builder.append("other");
                }
                break;
            }

        }
        if (isPluginProcess()) {
            builder.append(" ");
            if (CRuntime.plugProcess != null) {
                builder.append(CRuntime.plugProcess);
            } else {
                builder.append(CRuntime.hostProcess);
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Call once, early, with the host context; the rest of the class and VirtualDirs read what it
     * stores.
     */
    public static void init(Context context) {
        manufacturer = Build.MANUFACTURER;
        brand = Build.BRAND;
        model = Build.MODEL;
        buildDisplay = Build.DISPLAY;
        deviceInfo = model + "," + manufacturer;
        sdkInt = Build.VERSION.SDK_INT;
        if (FeatureFlags.isAtLeastM()) {
            previewSdkInt = Build.VERSION.PREVIEW_SDK_INT;
        }
        uid = Process.myUid();
        hostContext = context;
        // Read back by isHostPackage and by the process-name checks further down.
        packageName = context.getPackageName();
        mainPid = Process.myPid();

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            targetSdk = packageInfo.applicationInfo.targetSdkVersion;
            appLabel = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            Bundle bd = packageInfo.applicationInfo.metaData;
            // Manifest metadata is read only when present. Without it pluginPackage stays null and
            // the version lookup below is skipped.
            if (bd != null) {
                CRuntime.pluginPackage = BundleUtils.getString(bd, "PLUGIN_PACKAGE", "");
                CRuntime.pluginName = BundleUtils.getString(bd, "PLUGIN_NAME", "");
                BundleUtils.getAsString(bd, "PLUGIN_ID", "");
                coreVersionName = BundleUtils.getString(bd, "CORE_VERSION_NAME", "");
                coreVersion = BundleUtils.getInt(bd, "CORE_VERSION", 0);
                fixTime = BundleUtils.getString(bd, "FIX_TIME", "");
                randomSeed = BundleUtils.getInt(bd, "RANDOM_L", 0);
                sdcardVirtual = BundleUtils.getInt(bd, "SDCARD_VIRTUAL", 0) == 1;
                try {
                    // Version lookup for the cloned app's package; if that package is not
                    // installed, the failure is ignored.
                    pluginVersionName = packageManager.getPackageInfo(pluginPackage, 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // the cloned app is not on the device yet; its version name stays unset
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // API 23+ asks Process directly. Older releases try VMRuntime through reflection, and if
        // that is unavailable the value stays false.
        use64Bit = false;
        if (FeatureFlags.isAtLeastM()) {
            use64Bit = Process.is64Bit();
        } else if (ref.dalvik.system.VMRuntimeRef.is64Bit != null) {
            use64Bit = ref.dalvik.system.VMRuntimeRef.is64Bit.invoke(ref.dalvik.system.VMRuntimeRef.getRuntime.invoke());
        }

        // Runs after metadata and bitness are recorded but before the process role is known.
        com.welrovex.chaos.plugclient.core.runtime.setup.RuntimeSetup.init();

        FieldRef<String> primaryCpuAbi = ref.android.content.pm.ApplicationInfoLRef.primaryCpuAbi;
        if (primaryCpuAbi != null && packageInfo != null) {
            cpuAbi = primaryCpuAbi.get(packageInfo.applicationInfo);
        }

        activityThread = ActivityThreadRef.currentActivityThread.invoke();
        // The current process name decides processType; a name matching none of the three patterns
        // keeps Other.
        hostProcess = ActivityThreadRef.getProcessName.invoke(activityThread);
        if (hostProcess.equals(packageName)) {
            processType = ProcessType.MAIN;
        } else if (hostProcess.equals(packageName + ":hs")) {
            processType = ProcessType.HOST;
        } else if (hostProcess.startsWith(packageName + ":p")) {
            processType = ProcessType.PLUGIN;
        }
        if (isMainProcess()) {
            CNative.fixIfreeTalk();
        }

        com.welrovex.chaos.cache.startup.StartupTasks.run();

        // Device ids are looked up after startup tasks have run.
        hostDeviceId = DeviceIdUtils.getHostDeviceId(context);
        deviceIdHash = DeviceIdUtils.getDeviceIdHash(context);

        StubIntents.setHostPackage(packageName);
        // Only for the listed device families: it first asks a vendor build class through
        // reflection, then checks for a marker class. Any reflection failure is swallowed, so
        // harmonyOs stays false.
        if (FeatureFlags.isHuawei() || FeatureFlags.isHonor() || FeatureFlags.isHuaweiFamily()) {
            try {
                Class<?> BuildEx = Class.forName("com.huawei.system.BuildEx");
                Method getOsBrand = BuildEx.getMethod("getOsBrand");
                harmonyOs = "harmony".equals(getOsBrand.invoke(BuildEx));
            } catch (Exception e) {
            }
            if (!harmonyOs) {
                try {
                    Class<?> harmonyClass = Class.forName("ohos.abilityshell.HarmonyApplication");
                    if (harmonyClass != null) {
                        harmonyOs = true;
                    }
                } catch (Exception e) {
                }
            }
        }
        // Set after hostContext and packageName exist, since findProcessIndex relies on both.
        processIndex = findProcessIndex(hostContext);

        com.welrovex.chaos.plugin.hook.jni.JniHooks.install();
    }

    public static Application getApplication() {
        return ActivityThreadRef.mInitialApplication.get(activityThread);
    }

    /**
     * Looks up the ActivityThread's record for this token. It returns null when no record exists,
     * and activityThread must already be set by init.
     */
    public static Activity findActivity(IBinder iBinder) {
        Object r = ActivityThreadRef.mActivities.get(activityThread).get(iBinder);
        if (r != null) {
            return ActivityThreadRef.ActivityClientRecordRef.activity.get(r);
        }
        return null;
    }

    public static String hostDeviceId;

    public static boolean isArtVm() {
        // ART reports a VM version starting with 2, while Dalvik reports 1.x.
        return System.getProperty("java.vm.version").startsWith("2");
    }

    /**
     * Prefers the running Application's own target SDK and falls back to the host manifest value
     * captured in init when no Application exists yet.
     */
    public static int getTargetSdk() {
        Application application = CRuntime.getApplication();
        if (application != null) {
            return application.getApplicationInfo().targetSdkVersion;
        } else {
            return targetSdk;
        }
    }
}
