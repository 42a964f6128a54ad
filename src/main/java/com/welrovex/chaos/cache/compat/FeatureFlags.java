package com.welrovex.chaos.cache.compat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welrovex.chaos.os.CRuntime;

/**
 * Platform level and vendor checks the engine branches on. Each flag names the API level where
 * the framework member it guards appeared.
 */
public class FeatureFlags {

    private static boolean atLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    private static boolean vendor(String name) {
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean atLeastLollipop() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isAtLeastM() {
        return atLeast(Build.VERSION_CODES.M);
    }

    public static boolean isAtLeastN() {
        return atLeast(Build.VERSION_CODES.N);
    }

    public static boolean isAtLeastO() {
        return atLeast(Build.VERSION_CODES.O);
    }

    public static boolean isAtLeastOMr1() {
        return atLeast(Build.VERSION_CODES.O_MR1);
    }

    public static boolean isAtLeastP() {
        return atLeast(Build.VERSION_CODES.P);
    }

    public static boolean isAtLeastQ() {
        return atLeast(Build.VERSION_CODES.Q);
    }

    public static boolean isAtLeastR() {
        return atLeast(Build.VERSION_CODES.R);
    }

    public static boolean isAtLeastS() {
        return atLeast(Build.VERSION_CODES.S);
    }

    public static boolean isAtLeastSv2() {
        return atLeast(Build.VERSION_CODES.S_V2);
    }

    public static boolean isAtLeastT() {
        return atLeast(Build.VERSION_CODES.TIRAMISU);
    }

    public static boolean isAtLeastU() {
        return atLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
    }

    // vendors
    public static boolean isHuawei() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHonor() {
        return "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // devices sold under either brand, whoever made them
    public static boolean isHuaweiFamily() {
        return vendor("huawei") || vendor("honor");
    }

    public static boolean isOppo() {
        return vendor("oppo");
    }

    public static boolean isOnePlus() {
        return vendor("oneplus");
    }

    public static boolean isRealme() {
        return vendor("realme");
    }

    public static boolean isSamsung() {
        return vendor("samsung");
    }

    // splash screen (host screens)
    public static boolean supportsSplashScreen() {
        return isAtLeastS();
    }

    // from S the system splash screen replaces the starting window, so a copied theme shows nothing
    public static boolean isThemeSyncEnabled() {
        return !supportsSplashScreen();
    }

    public static boolean needsStoragePermission() {
        return isAtLeastM();
    }

    public static boolean isPermissionTipEnabled() {
        return isAtLeastM();
    }

    // whether the host platform app is installed
    public static boolean isAppInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(CRuntime.hostPackage, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // activity thread and tasks
    public static boolean useProviderHolder() {
        return isAtLeastO();
    }

    // androidx libraries need API 14
    public static boolean supportsAndroidX() {
        return atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    public static boolean useItemActivityToken() {
        return isAtLeastU();
    }

    public static boolean patchLaunchRecord() {
        return isAtLeastS();
    }

    public static boolean hasActivityClient() {
        return isAtLeastS();
    }

    public static boolean needsNetworkConfig() {
        return isAtLeastN();
    }

    public static boolean useThreadedRenderer() {
        return isAtLeastM();
    }

    public static boolean useRenderScriptCacheDir() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    public static boolean hasBaseActivity() {
        return isAtLeastM();
    }

    public static boolean supportsDocumentMode() {
        return atLeastLollipop();
    }

    public static boolean shouldFixRecentTasks() {
        return atLeastLollipop();
    }

    public static boolean shouldFixTaskBaseIntent() {
        return atLeastLollipop();
    }

    // services
    // these vendors cap the alarms a uid may hold and throw IllegalStateException past the cap
    public static boolean shouldInvokeAlarmDirectly() {
        return isSamsung() || isHuaweiFamily();
    }

    public static boolean hasEdgeNotificationApi() {
        return isSamsung();
    }

    public static boolean needsZeroIdCancel() {
        return isHuaweiFamily();
    }

    public static boolean isStandbyBucketSupported() {
        return isAtLeastP();
    }

    public static boolean isSliceSupported() {
        return isAtLeastP();
    }

    public static boolean isFutureSupported() {
        return isAtLeastR();
    }

    // world readable data went away with N
    public static boolean needsWorldAccess() {
        return !isAtLeastN();
    }

    public static boolean useParserV5() {
        return isAtLeastT();
    }

    public static boolean useSigningDetails() {
        return isAtLeastP();
    }

    public static boolean useParserV3() {
        return isAtLeastN();
    }

    public static boolean useParserV2() {
        return atLeastLollipop();
    }

    public static boolean supportsNoteProxyOperation() {
        return isAtLeastM();
    }

    public static boolean supportsSyncNotedAppOp() {
        return isAtLeastR();
    }

    public static boolean supportsAsyncNotedOps() {
        return isAtLeastR();
    }

    public static boolean supportsCheckAudioOperation() {
        return atLeastLollipop();
    }

    public static boolean supportsResultReceiverCallbacks() {
        return isAtLeastR();
    }

    public static boolean hasAttributionSource() {
        return isAtLeastS();
    }

    public static boolean hasExtendedCallArgs() {
        return isAtLeastR();
    }

    public static boolean hasProviderRefresh() {
        return isAtLeastR();
    }

    public static boolean hasPackageNameArg() {
        return isAtLeastM();
    }

    public static boolean hasRemoveActivityFlag() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    public static boolean hasAddExplicitlyPackageArg() {
        return isAtLeastT();
    }

    public static boolean supportsInputMethodServiceCache() {
        return isAtLeastU();
    }

    public static boolean supportsAutofill() {
        return isAtLeastO();
    }
}
