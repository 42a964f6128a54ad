/*
 * Answers allow, block and visibility questions for the cloned app running in this process, using
 * static tables filled in the static initializers. Most checks key on CRuntime.getPlugPkg(), so a
 * table entry applies only while that package is the one being run. isPackageBlocked is the
 * central test: a package is never blocked for itself or when the host app is the current package.
 * Otherwise it is blocked by HostFilterUtils, by the global blocklist or by the current package's
 * own blocklist, in that order. filterPackageNames and filterPackages apply that test to lists in
 * place. CRuntime.init must have run first, since isHostPackage reads CRuntime.packageName.
 */
package com.welrovex.chaos.os;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.preinstall.HostFilterUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccessFilter {

    /**
     * Global allow set checked first by isPackageVisible; nothing in this class adds to it, so it
     * stays empty unless filled elsewhere.
     */
    private static Set<String> allowedPackages = new HashSet<>();

    /**
     * Maps the current cloned app's package to the extra packages it may see, as read by
     * isPackageVisible.
     */
    private static Map<String, Set<String>> pluginWhitelist = new HashMap<>();

    static {
        addPackageWhitelist("com.xiaomi.gamecenter.sdk.service", "com.xiaomi");
        addPackageWhitelist("com.meizu.gamecenter.service", "com.meizu.account");
        addPackageWhitelist("com.google.android.wearable.app", "com.google.android.wearable.app.cn");
    }

    /**
     * Merges into an existing set or creates one on first use, so repeated calls for the same key
     * accumulate and duplicate names collapse. A null varargs array leaves the map untouched, not
     * even an empty set is added.
     */
    private static void addToMap(Map<String, Set<String>> map, String from, String... pkg) {
        if (pkg != null) {
            Set<String> set = map.get(from);
            if (set == null) {
                set = new HashSet<>();
                map.put(from, set);
            }
            for (String p : pkg) {
                set.add(p);
            }
        }
    }

    public static void addPackageWhitelist(String from, String... pkg) {
        addToMap(pluginWhitelist, from, pkg);
    }

    /**
     * Maps the current package to packages hidden only from it. It is declared before the static
     * block that fills it, and static initializers run in textual order, so the map exists by
     * then.
     */
    static Map<String, Set<String>> pluginBlocked = new HashMap<>();

    public static void addPluginBlocklist(String from, String... pkg) {
        addToMap(pluginBlocked, from, pkg);
    }

    /**
     * Blocked for every cloned app, apart from the app itself.
     */
    static Set<String> blockedPackages = new HashSet<>();

    static {
        blockedPackages.add("com.oplus.vip");
        blockedPackages.add("com.huawei.lbs");
        blockedPackages.add("com.vivo.gamecube");
        blockedPackages.add("com.android.carrierdefaultapp");
        // FeatureFlags is read once at class load, so these extra entries depend on the device
        // maker seen then and are not revisited.
        if (FeatureFlags.isOppo() || FeatureFlags.isOnePlus() || FeatureFlags.isRealme()) {
            blockedPackages.add("com.oplus.account");
            blockedPackages.add("com.heytap.openid");
            blockedPackages.add("com.heytap.vip");
            blockedPackages.add("com.heytap.usercenter");
        }
    }
    private static Set<String> securityActions;

    /**
     * Both maps are created only in a later static block; calling addActionWhitelist or
     * addServiceWhitelist from an earlier initializer would find them null.
     */
    private static Map<String, Set<String>> actionAllowMap;
    /**
     * Holds component class names per current package, filled through addServiceWhitelist and read
     * by isActivityAllowed.
     */
    private static Map<String, Set<String>> componentAllowMap;
    public static void addActionWhitelist(String from, String... action) {
        addToMap(actionAllowMap, from, action);
    }

    public static void addServiceWhitelist(String from, String... classNames) {
        addToMap(componentAllowMap, from, classNames);
    }

    /**
     * Actions that let a service of another package pass isServiceAllowed, whatever the current
     * package is.
     */
    private static Set<String> serviceActions;
    static {
        addPluginBlocklist("com.facebook.katana", "com.facebook.lite");
        addPluginBlocklist("com.xiaomi.gamecenter.sdk.service", "com.xiaomi.channel");
        addPluginBlocklist("com.meizu.gamecenter.service", "com.meizu.account");
        addPluginBlocklist("com.sec.knox.provider", "com.sec.knox.provider2");
        if (FeatureFlags.isSamsung()) {
            addPluginBlocklist("com.samsung.android.video", "com.samsung.android.videolist");
        }
    }

    static {
        securityActions = new HashSet<>();
        securityActions.add("com.google.android.gms.settings.SECURITY_SETTINGS");
        securityActions.add("android.app.action.ADD_DEVICE_ADMIN");
        securityActions.add("com.google.android.apps.plus.PRIVACY_SETTINGS");

        actionAllowMap = new HashMap<>();
        componentAllowMap = new HashMap<>();

        serviceActions = new HashSet<>();
        addActionWhitelist("com.xiaomi.account",
                "android.intent.action.XIAOMI_ACCOUNT_AUTHORIZE",
                "com.xiaomi.account.action.BIND_XIAOMI_ACCOUNT_SERVICE",
                "android.intent.action.BIND_XIAOMI_ACCOUNT_SERVICE");
        addActionWhitelist("com.coloros.encryption",
                "com.coloros.encryption.EncyptionService");

        addServiceWhitelist("com.samsung.android.beaconmanager",
                "com.samsung.android.beaconmanager.BeaconService");
        addServiceWhitelist("com.huawei.hwid",
                "com.huawei.android.pushagentproxy.PushService");
        serviceActions.add("com.eg.android.AlipayGphone.IAlixPay");
    }

    private static Set<String> providerAuthorities;
    static {
        providerAuthorities = new HashSet<>();
        providerAuthorities.add("com.facebook.katana.provider.AttributionIdProvider");
        providerAuthorities.add("com.huawei.easygo.easygoprovider");
    }

    static Set<String> hiddenPackages;

    private static Set<String> naverPackages;

    private static Map<String, Integer> packageLimits;

    static {
        naverPackages = new HashSet<>();
        naverPackages.add("jp.naver.line.android");

        packageLimits = new HashMap<>();
        packageLimits.put("com.tencent.mm", 5);
        packageLimits.put("com.baidu.tieba", 5);
        packageLimits.put("com.duoyi.shenwu", 5);
        packageLimits.put("com.dimoo.renrenpinapp", 5);
        packageLimits.put("com.funplus.familyfarm", 5);
        packageLimits.put("jp.naver.line.android", 0);
    }

    static {
        hiddenPackages = new HashSet<>();
        hiddenPackages.add("tv.danmaku.bili");
        hiddenPackages.add("com.taobao.taobao");
        hiddenPackages.add("com.quark.browser");
    }

    /**
     * Empty or null names are never visible. A name in the global set is always visible. Otherwise
     * the per-package whitelist counts only when plugin is true and the current package is not the
     * host, so the host itself gets false here. For example, while
     * "com.xiaomi.gamecenter.sdk.service" runs, "com.xiaomi" is visible but "com.xiaomi.x" is not,
     * because the match is an exact set lookup.
     */
    public static boolean isPackageVisible(String pkg, boolean plugin) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        if (allowedPackages.contains(pkg)) {
            return true;
        }
        if (plugin) {
            String plugPkg = CRuntime.getPlugPkg();
            if (!CRuntime.isHostPackage(plugPkg)) {
                Set<String> pkgs = pluginWhitelist.get(plugPkg);
                if (pkgs == null) {
                    return false;
                }
                return pkgs.contains(pkg);
            }
        }
        return false;
    }

    public static boolean isProviderAllowed(String authority) {
        return providerAuthorities.contains(authority);
    }

    public static boolean isSecurityIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            return AccessFilter.isSecurityAction(intent.getAction());
        }
        return false;
    }

    public static boolean isSecurityAction(String action) {
        return securityActions.contains(action);
    }

    public static boolean isHiddenPackage(String pkg) {
        return hiddenPackages.contains(pkg);
    }

    /**
     * Accounts and authenticators of the real device (fromHost) stay hidden from the cloned app
     * unless its whitelist names their type; its own virtual ones are always shown.
     */
    public static boolean isHidden(String type, boolean fromHost) {
        return fromHost && !isPackageVisible(type, true);
    }


    /**
     * An explicit component decides the package before the intent's package field does. An intent
     * with neither is treated as not blocked.
     */
    public static boolean isIntentPackageBlocked(Intent intent) {
        if (intent != null) {
            if (intent.getComponent() != null) {
                String packageName = intent.getComponent().getPackageName();
                return isPackageBlocked(packageName);
            } else if (intent.getPackage() != null) {
                String packageName = intent.getPackage();
                return isPackageBlocked(packageName);
            }
        }
        return false;
    }

    public static boolean isComponentBlocked(ComponentInfo componentInfo) {
        if (componentInfo != null && componentInfo.applicationInfo != null) {
            String packageName = componentInfo.applicationInfo.packageName;
            return isPackageBlocked(packageName);
        }
        return false;
    }

    /**
     * The two early returns come before any table lookup, so the app's own package and every query
     * made while the host app is current always pass. Example: running "com.facebook.katana",
     * asking about "com.facebook.lite" falls through the global checks and is blocked by that
     * package's entry in pluginBlocked.
     */
    public static boolean isPackageBlocked(String pkg) {
        String plugPkg = CRuntime.getPlugPkg();
        if (TextUtils.equals(plugPkg, pkg)) {
            return false;
        }
        if (CRuntime.isHostPackage(plugPkg)) {
            return false;
        }
        if (HostFilterUtils.isFilteredPackage(pkg)) {
            return true;
        }
        if (blockedPackages.contains(pkg)) {
            return true;
        }
        Set<String> pkgs = pluginBlocked.get(plugPkg);
        if (pkgs != null) {
            return pkgs.contains(pkg);
        }
        return false;
    }

    /**
     * Needs both a ServiceInfo and an intent action. A service belonging to the cloned app itself
     * is never reported allowed here. For any other package, the result is simply whether the
     * action is in serviceActions.
     */
    public static boolean isServiceAllowed(Intent intent, ServiceInfo serviceInfo) {
        if (serviceInfo != null) {
            if (intent != null && intent.getAction() != null) {
                if (TextUtils.equals(CRuntime.getPlugPkg(), serviceInfo.packageName)) {
                    return false;
                } else {
                    return serviceActions.contains(intent.getAction());
                }
            }
        }
        return false;
    }

    /**
     * Returns false while the host app is current, or for the app's own components. For another
     * package, it compares the full class name against the current package's componentAllowMap
     * entry, and with no entry the result is false.
     */
    public static boolean isActivityAllowed(ComponentName componentName) {
        if (componentName != null) {
            String plugPkg = CRuntime.getPlugPkg();
            if (TextUtils.equals(plugPkg, CRuntime.packageName)
                    || TextUtils.equals(plugPkg, componentName.getPackageName())) {
                return false;
            }
            Set<String> activityWhitelist = componentAllowMap.get(plugPkg);
            if (activityWhitelist != null) {
                return activityWhitelist.contains(componentName.getClassName());
            }
        }
        return false;
    }

    /**
     * intent must not be null because getAction is called on it directly. The rules match
     * isActivityAllowed, but here the action is checked against actionAllowMap.
     */
    public static boolean isReceiverAllowed(String packageName, Intent intent) {
        if (intent.getAction() != null) {
            String plugPkg = CRuntime.getPlugPkg();
            if (TextUtils.equals(plugPkg, CRuntime.packageName)
                    || TextUtils.equals(plugPkg, packageName)) {
                return false;
            }
            Set<String> actionWhitelist = actionAllowMap.get(plugPkg);
            if (actionWhitelist != null) {
                return actionWhitelist.contains(intent.getAction());
            }
        }
        return false;
    }

    /**
     * Removes blocked names through the iterator, so the list must support remove. A null list is
     * ignored.
     */
    public static void filterPackageNames(List<String> packageNames) {
        if (packageNames != null) {
            for (Iterator<String> iterator = packageNames.iterator(); iterator.hasNext(); ) {
                if (isPackageBlocked(iterator.next())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Same in-place filtering as filterPackageNames, keyed on each PackageInfo's packageName.
     */
    public static void filterPackages(List<PackageInfo> packages) {
        if (packages != null) {
            for (Iterator<PackageInfo> iterator = packages.iterator(); iterator.hasNext(); ) {
                if (isPackageBlocked(iterator.next().packageName)) {
                    iterator.remove();
                }
            }
        }
    }

}
