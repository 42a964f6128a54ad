/*
 * Hooks the connectivity service: VPN preparation and establishment, tethering queries and, from R
 * on, network capability and request calls. The hook is built from the service's Stub.asInterface
 * reference under the name connectivity. Several R-level hooks also rewrite the argument second
 * from the end when running on S or later, before the last-argument check runs. establishVpn sets
 * the VpnConfig user field to the stub VPN service class name.
 */
package com.welrovex.chaos.hook.network;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.FirstArgHook;
import com.welrovex.chaos.plugin.hook.base.LastArgHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.stub.VpnServiceStub;

import java.lang.reflect.Method;

import ref.android.net.IConnectivityManagerStub;
import ref.com.android.internal.net.VpnConfig;

public class ConnectivityHook extends BinderHook {

    public ConnectivityHook() {
        super(IConnectivityManagerStub.asInterface, "connectivity");

        // getActiveNetworkInfo and getNetworkInfo are passed to silenceMethod at construction,
        // before any hook is registered.
        silenceMethod("getActiveNetworkInfo");
        silenceMethod("getNetworkInfo");
    }

    public static void install() {
        new ConnectivityHook();
    }

    @Override
    public void registerHooks() {
        putHook("prepareVpn", new FirstArgHook());

        putHook("establishVpn", new ConnectivityVpnHook());

        // isTetheringSupported is registered with a ConstantHook holding true.
        putHook("isTetheringSupported", new ConstantHook(true));

        if (FeatureFlags.isAtLeastQ()) {
            putHook("getLatestTetheringEntitlementResult", new LastArgHook());
            putHook("registerTetheringEventCallback", new LastArgHook());
            putHook("unregisterTetheringEventCallback", new LastArgHook());
        }

        if (FeatureFlags.isAtLeastR()) {
            putHook("getNetworkCapabilities", new LastArgHook() {
                @Override
                public boolean shouldReplace(Object who, Method method, Object[] args) {
                    if (FeatureFlags.isAtLeastS()) {
                        // On S and later, replaceStringArg receives -2 before the base check; on
                        // R, only the base check runs.
                        replaceStringArg(args, -2);
                    }
                    return super.shouldReplace(who, method, args);
                }
            });

            putHook("listenForNetwork", new LastArgHook() {
                @Override
                public boolean shouldReplace(Object who, Method method, Object[] args) {
                    if (FeatureFlags.isAtLeastS()) {
                        replaceStringArg(args, -2);
                    }
                    return super.shouldReplace(who, method, args);
                }
            });

            putHook("requestNetwork", new LastArgHook() {
                @Override
                public boolean shouldReplace(Object who, Method method, Object[] args) {
                    // Here the second-to-last argument is written directly, and only when it is a
                    // String; the instanceof test also excludes null. For example, with 6
                    // arguments, args[4] becomes CRuntime.packageName. This relies on args having
                    // at least two entries.
                    if (FeatureFlags.isAtLeastS() && args[args.length - 2] != null && args[args.length - 2] instanceof String) {
                        args[args.length - 2] = CRuntime.packageName;
                    }
                    return super.shouldReplace(who, method, args);
                }
            });

            putHook("pendingRequestForNetwork", new LastArgHook());

            putHook("registerConnectivityDiagnosticsCallback", new LastArgHook());
        }
    }

    @Override
    public String getServiceName() {
        return "connectivity";
    }

    private class ConnectivityVpnHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            // Point the VPN config's user at the stub service.
            if (args != null && args.length > 0 && args[0].getClass() == VpnConfig.TYPE) {
                // The test compares exact classes, so a VpnConfig subclass is left as is, and a
                // null first argument throws NullPointerException from getClass.
                VpnConfig.user.set(args[0], VpnServiceStub.class.getCanonicalName());
            }
            // The config is changed in place before super decides whether the call is replaced.
            return super.shouldReplace(who, method, args);
        }
    }
}
