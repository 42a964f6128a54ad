package com.welrovex.chaos.app.bridge;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welrovex.chaos.app.proxy.ChaosPackageManager;
import com.welrovex.chaos.cache.env.BundleUtils;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.stub.StubBridgeActivity;
import com.welrovex.chaos.plugin.stub.StubBridgePrepareActivity;
import com.welrovex.dkplat.PackageChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hands an activity intent of the cloned app over the border of the virtual space. One for an
 * app users log in, pay or share with goes to StubBridgePrepareActivity, where the user picks the
 * real app or a clone of it (another engine APK); that APK's StubBridgeActivity starts it in its
 * own virtual space. One that lands on this APK itself goes to this APK's StubBridgeActivity, to
 * be started for the cloned app launched last. Both activities read the bundle under
 * KEY_STUB_BUNDLE, which travels unchanged from one APK to the other.
 */
public class ActivityBridge {
    public static final String KEY_STUB_BUNDLE = "chaos.bridge.bundle";
    public static final String KEY_INTENT = "chaos.bridge.intent";
    public static final String KEY_OPTIONS = "chaos.bridge.options";
    public static final String KEY_REQUEST_CODE = "chaos.bridge.request_code";
    // the cloned app that runs the intent on the receiving side, and its process
    public static final String KEY_HOST_PACKAGE = "chaos.bridge.host_package";
    public static final String KEY_HOST_PROCESS = "chaos.bridge.host_process";
    public static final String KEY_CALLER_TAG = "chaos.bridge.caller_tag";
    public static final String KEY_TARGET_COMPONENT = "chaos.bridge.target_component";
    // 1: start without the "launching" toast
    public static final String KEY_SILENT = "chaos.bridge.silent";
    // set on the start of an older StubBridgeActivity, which needs it to launch in its plugin
    public static final String KEY_PLUGIN_LAUNCH = "chaos.bridge.plugin_launch";

    // apps whose login, payment or share screens the bridge offers in their clones as well
    private static final Set<String> bridgePackages = new HashSet<>();

    static {
        bridgePackages.add("com.tencent.mm");
        bridgePackages.add("com.tencent.mobileqq");
        bridgePackages.add("com.eg.android.AlipayGphone");
        bridgePackages.add("com.unionpay");
        bridgePackages.add("com.ss.android.ugc.aweme");
    }

    /**
     * True when the user should choose who takes the intent: the activity is a real app outside
     * the virtual space, and either one of the login/payment apps or the receiver of a share
     * while a clone of it is installed.
     */
    public static boolean shouldHandleInHost(Intent intent, ActivityInfo info) {
        String pkg = info.packageName;
        if (CRuntime.isHostPackage(pkg) || ChaosPackageManager.getInstance().isAppInstalled(pkg)) {
            return false;
        }
        return bridgePackages.contains(pkg) || (isShareIntent(intent, pkg) && !getAppsForPackage(pkg).isEmpty());
    }

    /** True when the intent resolved to this APK itself, so its cloned app has to take it. */
    public static boolean shouldHandleInPlugin(ActivityInfo info) {
        return CRuntime.isHostPackage(info.packageName);
    }

    /**
     * A share (send) of content. Every app takes a share the same way, so the receiving package
     * does not change the answer.
     */
    public static boolean isShareIntent(Intent intent, String pkg) {
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /** This APK's chooser for the intent, which targets the real app's activity info. */
    public static Intent createHostIntent(Intent intent, int requestCode, Bundle options, ActivityInfo info, String callerTag) {
        Bundle bundle = createBundle(intent, requestCode, options, info.packageName, info.processName);
        bundle.putString(KEY_CALLER_TAG, callerTag);
        bundle.putParcelable(KEY_TARGET_COMPONENT, new ComponentName(info.packageName, info.name));
        Intent stub = new Intent();
        stub.setClassName(CRuntime.packageName, StubBridgePrepareActivity.class.getName());
        stub.putExtra(KEY_STUB_BUNDLE, bundle);
        return stub;
    }

    /**
     * This APK's StubBridgeActivity, starting the intent quietly in the virtual space for pkg. The
     * intent resolved to this APK's own filters, so it is aimed at pkg instead.
     */
    public static Intent createPluginIntent(Intent intent, int requestCode, Bundle options, String pkg) {
        Intent target = new Intent(intent);
        target.setComponent(null);
        target.setPackage(pkg);
        Bundle bundle = createBundle(target, requestCode, options, pkg, pkg);
        bundle.putInt(KEY_SILENT, 1);
        Intent stub = new Intent();
        stub.setClassName(CRuntime.packageName, StubBridgeActivity.class.getName());
        stub.putExtra(KEY_STUB_BUNDLE, bundle);
        return stub;
    }

    /**
     * The engine APKs on the phone that clone pkg (their PLUGIN_PACKAGE meta-data). An APK that
     * is not the first clone of pkg gets status 1, as the splash screen treats it.
     */
    public static List<BridgeAppEntry> getAppsForPackage(String pkg) {
        PackageManager pm = CRuntime.hostContext.getPackageManager();
        List<BridgeAppEntry> entries = new ArrayList<>();
        for (PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_META_DATA)) {
            Bundle metaData = pi.applicationInfo.metaData;
            if (metaData == null || !pkg.equals(metaData.getString("PLUGIN_PACKAGE"))) {
                continue;
            }
            int status = PackageChecker.hasOtherInstance(CRuntime.hostContext, pi.packageName, pkg) ? 1 : 0;
            entries.add(new BridgeAppEntry(pi.packageName, pi.applicationInfo.loadLabel(pm).toString(),
                    BundleUtils.getInt(metaData, "CORE_VERSION", 0), status));
        }
        return entries;
    }

    private static Bundle createBundle(Intent intent, int requestCode, Bundle options, String hostPackage, String hostProcess) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_INTENT, intent);
        bundle.putParcelable(KEY_OPTIONS, options);
        bundle.putInt(KEY_REQUEST_CODE, requestCode);
        bundle.putString(KEY_HOST_PACKAGE, hostPackage);
        bundle.putString(KEY_HOST_PROCESS, hostProcess);
        return bundle;
    }
}
