/*
 * Parses an APK into per-component info maps through a version-specific subclass chosen by create,
 * reading the platform parser's package object by reflection. Construction runs parse at once:
 * prepareParse, implemented by the subclass, has to leave packageObj and packageName set, since
 * collectComponents then walks that package's activities, receivers, services, providers,
 * permissions and permission groups. Each component is stored three ways under its ComponentName:
 * the raw parser object, a built info with a fixed process name, and a copy of its intent filters.
 * Component maps are written under their own locks, the per-name getters take the same locks, and
 * queries such as resolveServiceInfo read from them.
 */
package com.welrovex.chaos.host.packages;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.cache.util.ChaosIntentLauncher;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.parcel.ReceiverInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract public class PackageParser {

    /**
     * Raw parser objects keyed by component; the matching info and intent maps use the same keys.
     */
    private final Map<ComponentName, Object> activityObjs = new HashMap();
    private final Map<ComponentName, List<IntentFilter>> activityIntents = new HashMap();
    private final Map<ComponentName, Object> providerObjs = new HashMap();
    private final Map<ComponentName, Object> serviceObjs = new HashMap();
    private final Map<ComponentName, List<IntentFilter>> serviceIntents = new HashMap();
    /**
     * After collectComponents, an empty process name here has already been replaced by the package
     * name.
     */
    private final Map<ComponentName, ActivityInfo> activityInfos = new HashMap();
    private final Map<ComponentName, List<IntentFilter>> providerIntents = new HashMap();
    private final Map<ComponentName, ServiceInfo> serviceInfos = new HashMap();
    private final Map<ComponentName, ProviderInfo> providerInfos = new HashMap();
    private final Map<ComponentName, Object> receiverObjs = new HashMap();
    private final Map<ComponentName, List<IntentFilter>> receiverIntents = new HashMap();
    /**
     * Receiver infos, typed as ActivityInfo because buildReceiverInfo returns that type.
     */
    private final Map<ComponentName, ActivityInfo> receiverActivityInfos = new HashMap();
    /**
     * Keyed by permission name, so a later entry with the same name replaces an earlier one.
     * Unlike the component maps, these two are written without a lock.
     */
    private final Map<String, PermissionInfo> permissions = new HashMap();
    private final Map<String, PermissionGroupInfo> permissionGroups = new HashMap();
    protected File apkFile;
    protected String appName;
    protected Object parserObj;
    protected String packageName;
    protected Object packageObj;
    /**
     * Starts at 0 and is read by getStatus; nothing in this class assigns it.
     */
    protected int status = 0;
    /**
     * Static, so once the first create call with a non-null context sets it, later calls in the
     * process skip the host package lookup.
     */
    protected static boolean initialized;

    /**
     * Picks the parser variant whose feature flag is on, in this order: V5, then signing details
     * (V4), V3, V2, and finally V1. Each variant gets default flags 4. A NameNotFoundException
     * from the host lookup is printed, and initialized is still set, so the lookup is not retried.
     */
    public static PackageParser create(Context context, String path, int type) {
        if (!initialized && context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                int[] gids = info.gids;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            initialized = true;
        }
        // Checked before the chain below, so V5 wins even when the signing-details flag is also
        // on.
        if (FeatureFlags.useParserV5()) {
            return new PackageParserV5(path, type, 4);
        }
        if (FeatureFlags.useSigningDetails()) {
            return new PackageParserV4(path, type, 4);
        } else if (FeatureFlags.useParserV3()) {
            return new PackageParserV3(path, type, 4);
        } else if (FeatureFlags.useParserV2()) {
            return new PackageParserV2(path, type, 4);
        } else {
            return new PackageParserV1(path, type, 4);
        }
    }

    /**
     * apkFile is set before parse so that prepareParse can read it. Because parse runs inside this
     * constructor, subclass overrides of prepareParse and the load methods execute before the
     * subclass's own field initializers and constructor body.
     */
    public PackageParser(String apkPath, int parseFlag, int defFlags) {
        apkFile = new File(apkPath);
        parse(parseFlag, defFlags);
    }

    public void parse(int flag, int defFlags) {
        // Has to come first, since collectComponents reads packageObj and packageName.
        prepareParse(flag);
        collectComponents(flag);
    }

    public abstract void prepareParse(int flag);

    /**
     * Flag bit value 2 calls applyStatus(0) first, and bit value 1 collects everything. Example:
     * flag 3 does both, while flag 2 only applies status and leaves every map empty. Running this
     * again overwrites entries with equal names but removes none.
     */
    public void collectComponents(int flag) {
        if ((flag & 2) != 0) {
            applyStatus(0);
        }
        if ((flag & 1) != 0) {
            List activityList;
            // Each raw activity object is keyed by packageName plus the class name read from it.
            activityList = ref.android.content.pm.parser.PackageRef.activities.get(packageObj);
            for (Object act : activityList) {
                ComponentName componentName = new ComponentName(packageName, ref.android.content.pm.parser.ComponentRef.className.get(act));
                synchronized (activityObjs) {
                    activityObjs.put(componentName, act);
                }
                synchronized (activityInfos) {
                    ActivityInfo info = buildActivityInfo(act, 0);
                    // Catches a name still empty after the build step, whose fix replaces only
                    // null names.
                    if (TextUtils.isEmpty(info.processName)) {
                        info.processName = info.packageName;
                    }
                    activityInfos.put(componentName, info);
                }
                List<IntentFilter> filters = ref.android.content.pm.parser.ComponentRef.intents.get(act);
                synchronized (activityIntents) {
                    activityIntents.remove(componentName);
                    // The filters are copied, so later changes to the parser object's list don't
                    // reach the stored one.
                    activityIntents.put(componentName, new ArrayList<>(filters));
                }
            }
            // Receivers go through the same steps as activities but land in the receiver maps; the
            // list variable is reused for each kind.
            activityList = ref.android.content.pm.parser.PackageRef.receivers.get(packageObj);
            for (Object act : activityList) {
                ComponentName name = new ComponentName(packageName, ref.android.content.pm.parser.ComponentRef.className.get(act));
                synchronized (receiverObjs) {
                    receiverObjs.put(name, act);
                }
                synchronized (receiverActivityInfos) {
                    ActivityInfo info = buildReceiverInfo(act, 0);
                    if (TextUtils.isEmpty(info.processName)) {
                        info.processName = info.packageName;
                    }
                    receiverActivityInfos.put(name, info);
                }
                List<IntentFilter> filters = ref.android.content.pm.parser.ComponentRef.intents.get(act);
                synchronized (receiverIntents) {
                    receiverIntents.remove(name);
                    receiverIntents.put(name, new ArrayList<>(filters));
                }
            }
            // Services follow the same steps and land in the service maps.
            activityList = ref.android.content.pm.parser.PackageRef.services.get(packageObj);
            for (Object act : activityList) {
                ComponentName name = new ComponentName(packageName, ref.android.content.pm.parser.ComponentRef.className.get(act));
                synchronized (serviceObjs) {
                    serviceObjs.put(name, act);
                }
                synchronized (serviceInfos) {
                    ServiceInfo info = buildServiceInfo(act, 0);
                    if (TextUtils.isEmpty(info.processName)) {
                        info.processName = info.packageName;
                    }
                    serviceInfos.put(name, info);
                }
                List<IntentFilter> filters = ref.android.content.pm.parser.ComponentRef.intents.get(act);
                synchronized (serviceIntents) {
                    serviceIntents.remove(name);
                    serviceIntents.put(name, new ArrayList<>(filters));
                }
            }
            // Providers follow the same steps and land in the provider maps.
            activityList = ref.android.content.pm.parser.PackageRef.providers.get(packageObj);
            for (Object act : activityList) {
                ComponentName name = new ComponentName(packageName, ref.android.content.pm.parser.ComponentRef.className.get(act));
                synchronized (providerObjs) {
                    providerObjs.put(name, act);
                }
                synchronized (providerInfos) {
                    ProviderInfo info = buildProviderInfo(act, 0);
                    if (TextUtils.isEmpty(info.processName)) {
                        info.processName = info.packageName;
                    }
                    providerInfos.put(name, info);
                }
                List<IntentFilter> filters = ref.android.content.pm.parser.ComponentRef.intents.get(act);
                synchronized (providerIntents) {
                    providerIntents.remove(name);
                    providerIntents.put(name, new ArrayList<>(filters));
                }
            }
            // Permissions and permission groups are stored by name only; no process-name fix
            // applies to them.
            activityList = ref.android.content.pm.parser.PackageRef.permissions.get(packageObj);
            for (Object act : activityList) {
                PermissionInfo info = ref.android.content.pm.parser.PermissionRef.info.get(act);
                permissions.put(info.name, info);
            }
            activityList = ref.android.content.pm.parser.PackageRef.permissionGroups.get(packageObj);
            for (Object act : activityList) {
                PermissionGroupInfo info = ref.android.content.pm.parser.PermissionGroupRef.info.get(act);
                permissionGroups.put(info.name, info);
            }
        }
    }

    public abstract ApplicationInfo loadApplicationInfo(int flags);

    /**
     * Final, so every caller gets the process-name fix applied to whatever the subclass loads.
     */
    public final ApplicationInfo buildApplicationInfo(int flags) {
        return fixApplicationProcessName(loadApplicationInfo(flags));
    }

    /**
     * A null process name becomes the package name. A set one is passed with the package name
     * through ChaosIntentLauncher.resolveProcessName. The same object is changed in place and
     * returned.
     */
    private static <T extends ApplicationInfo> T fixApplicationProcessName(T info) {
        if (info.processName == null) {
            info.processName = info.packageName;
        } else {
            info.processName = ChaosIntentLauncher.resolveProcessName(info.processName, info.packageName);
        }
        return info;
    }

    public abstract ActivityInfo loadActivityInfo(Object info, int flags);

    public final ActivityInfo buildActivityInfo(Object info, int flags) {
        return fixComponentProcessName(loadActivityInfo(info, flags));
    }

    public abstract ActivityInfo loadReceiverInfo(Object info, int flags);

    public final ActivityInfo buildReceiverInfo(Object info, int flags) {
        return fixComponentProcessName(loadReceiverInfo(info, flags));
    }

    public abstract ServiceInfo loadServiceInfo(Object info, int flags);

    public final ServiceInfo buildServiceInfo(Object info, int flags) {
        return fixComponentProcessName(loadServiceInfo(info, flags));
    }

    public abstract ProviderInfo loadProviderInfo(Object info, int flags);

    public final ProviderInfo buildProviderInfo(Object info, int flags) {
        return fixComponentProcessName(loadProviderInfo(info, flags));
    }

    public abstract void applyStatus(int flag);

    /**
     * The application info is fixed first, so a component inherits the already resolved
     * application process name, not the raw one. Example: with both the application's and the
     * component's process names null, both end up as the package name.
     */
    private static <T extends ComponentInfo> T fixComponentProcessName(T info) {
        // a component without its own process name runs in its application's
        fixApplicationProcessName(info.applicationInfo);
        if (info.processName == null) {
            info.processName = info.applicationInfo.processName;
        } else {
            info.processName = ChaosIntentLauncher.resolveProcessName(info.processName,
                    info.packageName);
        }
        return info;
    }

    public String getAppName() {
        return appName;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns a copy of the values, read without the map's lock; the order follows the HashMap and
     * is unspecified.
     */
    public List<ActivityInfo> getActivityInfos() {
        return new ArrayList<ActivityInfo>(activityInfos.values());
    }

    /**
     * Builds the records straight from the raw parser objects, reading their info by reflection.
     * They therefore skip the process-name fix that the infos in receiverActivityInfos received.
     */
    public List<ReceiverInfo> getReceiverInfos() {
        List<ReceiverInfo> list = new ArrayList<>();
        Map<ComponentName, Object> receivers = this.receiverObjs;
        if (receivers != null) {
            for (Object receiver : receivers.values()) {
                ActivityInfo info = ref.android.content.pm.parser.ActivityRef.info.get(receiver);
                List filters = ref.android.content.pm.parser.ComponentRef.intents.get(receiver);
                list.add(new ReceiverInfo(info, (IntentFilter[]) filters.toArray(new IntentFilter[0])));
            }
        }
        return list;
    }

    /**
     * Read by reflection from packageObj on every call.
     */
    public List<String> getRequestedPermissions() {
        return ref.android.content.pm.parser.PackageRef.requestedPermissions.get(packageObj);
    }

    public List<ProviderInfo> getProviderInfos() {
        return new ArrayList<ProviderInfo>(providerInfos.values());
    }

    public List<ServiceInfo> getServiceInfos() {
        return new ArrayList<ServiceInfo>(serviceInfos.values());
    }

    /**
     * Returns the stored list itself, or null for an unknown component.
     */
    public List<IntentFilter> getServiceIntents(ComponentName componentName) {
        synchronized (serviceIntents) {
            return serviceIntents.get(componentName);
        }
    }

    public List<IntentFilter> getActivityIntents(ComponentName componentName) {
        synchronized (activityIntents) {
            return activityIntents.get(componentName);
        }
    }

    public Object getServiceObj(ComponentName componentName) {
        synchronized (serviceObjs) {
            return serviceObjs.get(componentName);
        }
    }

    /**
     * Walks the services in map order and returns the first qualifying filter match;
     * IntentFilter.match gives a negative value for no match. Without MATCH_DEFAULT_ONLY, the
     * first matching filter wins with isDefault false. With it, a matching filter lacking
     * CATEGORY_DEFAULT is skipped and the search continues. Returns null when nothing qualifies.
     */
    public ResolveInfo resolveServiceInfo(Intent intent, int flags) {
        List<ServiceInfo> infos = getServiceInfos();
        if (infos != null && infos.size() >= 0) {
            for (ServiceInfo si : infos) {
                ComponentName componentName = new ComponentName(si.packageName, si.name);
                List<IntentFilter> filters = getServiceIntents(componentName);
                if (filters != null && filters.size() > 0) {
                    for (IntentFilter f : filters) {
                        // Passing resolve as true lets the filter look up the intent's type
                        // through the host content resolver.
                        int match = f.match(CRuntime.hostContext.getContentResolver(), intent, true,
                                "");
                        if (match >= 0) {
                            // A fresh ServiceInfo is built from the raw object with the caller's
                            // flags, instead of reusing the stored one built with 0.
                            ServiceInfo ai = buildServiceInfo(getServiceObj(componentName), flags);
                            if ((flags & PackageManager.MATCH_DEFAULT_ONLY) == 0) {
                                ResolveInfo ri = buildResolveInfo(ai, f);
                                ri.match = match;
                                ri.isDefault = false;
                                return ri;
                            }
                            if (f.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                ResolveInfo ri = buildResolveInfo(ai, f);
                                ri.match = match;
                                ri.isDefault = true;
                                return ri;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sets one of activityInfo, serviceInfo or providerInfo according to the runtime type; any
     * other ComponentInfo subclass gets none of them but still gets the shared fields. filter has
     * to be non-null because its priority is read. specificIndex is fixed at 1 and preferredOrder
     * at 0.
     */
    public static ResolveInfo buildResolveInfo(ComponentInfo componentInfo, IntentFilter filter) {
        ResolveInfo info = new ResolveInfo();
        if (componentInfo instanceof ActivityInfo) {
            info.activityInfo = (ActivityInfo) componentInfo;
        } else if (componentInfo instanceof ServiceInfo) {
            info.serviceInfo = (ServiceInfo) componentInfo;
        } else if (componentInfo instanceof ProviderInfo) {
            info.providerInfo = (ProviderInfo) componentInfo;
        }
        info.filter = filter;
        info.resolvePackageName = componentInfo.packageName;

        info.labelRes = componentInfo.labelRes;
        info.icon = componentInfo.icon;
        info.specificIndex = 1;
        info.priority = filter.getPriority();
        info.preferredOrder = 0;
        return info;
    }

    /**
     * Returns the live map, so changes made by callers affect this parser.
     */
    public Map<String, PermissionInfo> getPermissions() {
        return permissions;
    }

    /**
     * Uses the same feature flag as create's V4 choice to pick between SigningDetails and the
     * package's mSignatures field.
     */
    public void setSignatures(Signature[] signature) {
        if (FeatureFlags.useSigningDetails()) {
            ref.android.content.pm.signing.SigningDetailsRef.signatures.set(ref.android.content.pm.signing.PackageSigningRef.mSigningDetails.get(packageObj), signature);
        } else {
            ref.android.content.pm.parser.PackageRef.mSignatures.set(packageObj, signature);
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public Object getParserObj() {
        return parserObj;
    }

    /**
     * Dumps every map, so the output grows with the number of components.
     */
    @Override
    public String toString() {
        return "CPackageParser{" +
                "\npackageName=" + packageName +
                ", \napkFile=" + apkFile +
                ", \nparserObj=" + parserObj +
                ", \npackageObj=" + packageObj +
                ", \nstatus=" + status +
                ", \nactivityObjs=" + activityObjs +
                ", \nproviderObjs=" + providerObjs +
                ", \nserviceObjs=" + serviceObjs +
                ", \nreceiverObjs=" + receiverObjs +
                ", \nactivityIntents=" + activityIntents +
                ", \nserviceIntents=" + serviceIntents +
                ", \nproviderIntents=" + providerIntents +
                ", \nreceiverIntents=" + receiverIntents +
                ", \nactivityInfos=" + activityInfos +
                ", \nserviceInfos=" + serviceInfos +
                ", \nproviderInfos=" + providerInfos +
                ", \nreceiverActivityInfos=" + receiverActivityInfos +
                ", \npermissions=" + permissions +
                ", \npermissionGroups=" + permissionGroups +
                "\n}";
    }
}
