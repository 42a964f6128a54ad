/*
 * Intercepts device policy service calls by registering hooks per method name on a binder obtained
 * through IDevicePolicyManagerStub.asInterface. When a proxy exists, install writes it into the
 * mService field of the host's DevicePolicyManager, so calls made through that manager reach the
 * hooks. Hooks come in three kinds: ConstantHook entries with fixed answers, ArgIndexHook entries
 * built with an argument position, and one anonymous MethodHook that edits an argument before
 * delegating. Entries are gated on the platform level through FeatureFlags, since the methods on
 * this interface differ between releases.
 */
package com.welrovex.chaos.plugin.hook.android.app.devicepolicy;

import android.content.Context;
import android.os.IInterface;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

import ref.FieldRef;
import ref.android.app.admin.DevicePolicyManager;
import ref.android.app.admin.IDevicePolicyManagerStub;

public class DevicePolicyHook extends BinderHook {
    /**
     * Set by install and holds the most recently installed instance.
     */
    static DevicePolicyHook instance;
    public DevicePolicyHook() {
        super(IDevicePolicyManagerStub.asInterface, Context.DEVICE_POLICY_SERVICE);
    }

    public static void install() {
        instance = new DevicePolicyHook();
        // If getProxy returns null nothing is written and the manager keeps its original service;
        // a null mService reference also skips the write.
        if (instance.getProxy() != null) {
            FieldRef<IInterface> mService = DevicePolicyManager.mService;
            if (mService != null) {
                // getSystemService on the host context returns the host's DevicePolicyManager,
                // whose mService field is replaced with this proxy.
                mService.set(CRuntime.hostContext.getSystemService(Context.DEVICE_POLICY_SERVICE), instance.getProxy());
            }
        }
    }

    @Override
    public void registerHooks() {
        // The fixed answers describe a device with no active admin, password quality 0, camera
        // enabled and provisioning done, and owner name lookups return an empty string rather than
        // null.
        putHook("setPasswordQuality", new ConstantHook(null));
        putHook("getPasswordQuality", new ConstantHook(0));
        putHook("isAdminActive", new ConstantHook(false));
        putHook("setActiveAdmin", new ConstantHook(null));
        putHook("removeActiveAdmin", new ConstantHook(null));
        putHook("lockNow", new ConstantHook(null));
        putHook("getTrustAgentConfiguration", new ConstantHook(null));
        putHook("getCameraDisabled", new ConstantHook(false));
        putHook("notifyPendingSystemUpdate", new ConstantHook(null));
        putHook("isDeviceProvisioned", new ConstantHook(true));
        putHook("getProfileOwnerName", new ConstantHook(""));
        putHook("getDeviceOwnerName", new ConstantHook(""));
        // These two methods are registered only from R on.
        if (FeatureFlags.isAtLeastR()) {
            putHook("getFactoryResetProtectionPolicy", new ConstantHook(null));
            putHook("isDeviceProvisioningConfigApplied", new ConstantHook(false));
        }

        if (FeatureFlags.isAtLeastN()) {
            // Registered directly on methodHooks rather than through putHook.
            methodHooks.put("getDeviceOwnerComponent", new MethodHook() {
                @Override
                public boolean shouldReplace(Object who, Method method, Object[] args) {
                    // Always pass true as the first argument before calling through
                    args[0] = true;
                    // Delegates to MethodHook's default after the edit, so the base decision sees
                    // the modified args; args needs at least one element or the write throws
                    // ArrayIndexOutOfBoundsException.
                    return super.shouldReplace(who, method, args);
                }
            });

            // ArgIndexHook receives the position of the argument it works on, here 0 for the first
            // argument.
            putHook("getStorageEncryptionStatus", new ArgIndexHook(0));
        }

        if (FeatureFlags.isAtLeastO()) {
            // Within this O block every entry uses index 1 except
            // isCallerApplicationRestrictionsManagingPackage, which uses 0.
            putHook("installCaCert", new ArgIndexHook(1));
            putHook("uninstallCaCerts", new ArgIndexHook(1));
            putHook("installKeyPair", new ArgIndexHook(1));
            putHook("removeKeyPair", new ArgIndexHook(1));
            putHook("setApplicationRestrictions", new ArgIndexHook(1));
            putHook("setKeepUninstalledPackages", new ArgIndexHook(1));
            putHook("isApplicationHidden", new ArgIndexHook(1));
            putHook("enforceCanManageCaCerts", new ArgIndexHook(1));
            putHook("setApplicationHidden", new ArgIndexHook(1));
            putHook("isCallerApplicationRestrictionsManagingPackage", new ArgIndexHook(0));
            putHook("enableSystemApp", new ArgIndexHook(1));
            putHook("enableSystemAppWithIntent", new ArgIndexHook(1));
            putHook("getKeepUninstalledPackages", new ArgIndexHook(1));
            putHook("getPermissionGrantState", new ArgIndexHook(1));
            putHook("setPackagesSuspended", new ArgIndexHook(1));
            putHook("isPackageSuspended", new ArgIndexHook(1));
            putHook("setPermissionGrantState", new ArgIndexHook(1));
            putHook("setPermissionPolicy", new ArgIndexHook(1));
            putHook("setUninstallBlocked", new ArgIndexHook(1));
        }

        if (FeatureFlags.isAtLeastS()) {
            // The entries added from S on all use index 0.
            putHook("hasKeyPair", new ArgIndexHook(0));
            putHook("setUsbDataSignalingEnabled", new ArgIndexHook(0));
            putHook("isUsbDataSignalingEnabled", new ArgIndexHook(0));
        }

        if (FeatureFlags.isAtLeastU()) {
            // From U on both account-type queries answer with an empty String array, so no account
            // type is reported as having management disabled.
            putHook("getAccountTypesWithManagementDisabled", new ConstantHook(new String[]{}));
            putHook("getAccountTypesWithManagementDisabledAsUser", new ConstantHook(new String[]{}));
        }
    }

    @Override
    public String getServiceName() {
        return Context.DEVICE_POLICY_SERVICE;
    }
}
