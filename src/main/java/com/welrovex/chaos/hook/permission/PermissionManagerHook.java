/*
 * From R on, wraps the permission manager binder service and answers checkPermission for installed
 * plugin apps from ConfigStore instead of the system. install first invokes disablePermissionCache
 * when that method exists, then builds the hook and writes its proxy into the host's fields.
 * registerHooks maps each method name to a handler; most are fixed values or argument handlers,
 * while checkPermission goes through CheckPermissionHook.
 */
package com.welrovex.chaos.hook.permission;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IInterface;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.app.proxy.ChaosPackageManager;
import com.welrovex.chaos.app.proxy.ConfigStore;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.FirstArgHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

import ref.android.app.ActivityThread;
import ref.android.app.ApplicationPackageManager;
import ref.android.permission.PermissionManager;
import ref.android.permission.PermissionManagerStub;

@RequiresApi(api = Build.VERSION_CODES.R)
public class PermissionManagerHook extends BinderHook {
    static PermissionManagerHook instance;
    public static String serviceName = "permissionmgr";

    public PermissionManagerHook() {
        super(PermissionManagerStub.asInterface, serviceName);
    }

    public static void install() {
        if (FeatureFlags.isAtLeastR()) {
            if (PermissionManager.disablePermissionCache != null) {
                // Invoked before the proxy is created; skipped when the reflected method is
                // absent.
                PermissionManager.disablePermissionCache.invoke();
            }

            // This is the object whose mPermissionManager field receives the proxy below S.
            PackageManager pm = CRuntime.getHostPackageManager();
            instance = new PermissionManagerHook();
            IInterface proxy = instance.getProxy();
            // The proxy goes into the host package manager's field and into ActivityThread's
            // static field, so both lookups reach it. Each write is skipped when that field is
            // absent. From S on that field holds the PermissionManager object, not the binder
            // interface, so only the static field is written there.
            if (proxy != null) {
                if (ApplicationPackageManager.mPermissionManager != null && !FeatureFlags.isAtLeastS()) {
                    ApplicationPackageManager.mPermissionManager.set(pm, proxy);
                }
                if (ActivityThread.sPermissionManager != null) {
                    ActivityThread.sPermissionManager.set(proxy);
                }
            }
        }
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void registerHooks() {
        putHook("checkPermission", new CheckPermissionHook());
        putHook("checkDeviceIdentifierAccess", new FirstArgHook());
        putHook("addOnPermissionsChangeListener", new ConstantHook(null));

        // Permission edits get ConstantHook handlers: addPermission is given true, and the removal
        // and flag updates are given null.
        putHook("addPermission", new ConstantHook(true));
        putHook("removePermission", new ConstantHook(null));
        putHook("updatePermissionFlags", new ConstantHook(null));
        putHook("updatePermissionFlagsForAllApps", new ConstantHook(null));

        // The index handed to ArgIndexHook depends on the platform: 0 from S on, 1 before. For
        // example, on S the handler is built as ArgIndexHook(0).
        int argIndex = FeatureFlags.isAtLeastS() ? 0 : 1;
        putHook("shouldShowRequestPermissionRationale", new ArgIndexHook(argIndex));
    }

    /**
     * Takes over checkPermission when there are at least three arguments, with the permission name
     * as a String at args[0] and the package at args[1]. If ChaosPackageManager reports that
     * package as installed, ConfigStore's answer becomes the result and the call is replaced. Any
     * other call falls through to the default handling.
     */
    private static class CheckPermissionHook extends MethodHook {

        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            if (args != null && args.length >= 3 && args[0] instanceof String) {
                String permissionName = (String) args[0];
                String packageName = (String) args[1];
                if (ChaosPackageManager.getInstance().isAppInstalled(packageName)) {
                    // For example, ("android.permission.CAMERA", "com.example.app", 0) with
                    // com.example.app installed returns
                    // ConfigStore.get().checkPermission("android.permission.CAMERA",
                    // "com.example.app").
                    setResult(ConfigStore.get().checkPermission(permissionName, packageName));
                    return true;
                }
            }
            return super.shouldReplace(who, method, args);
        }
    }
}
