/*
 * Wraps one media session controller binder, obtained from SessionHook.getController, and changes
 * how its volume and package-name calls behave. The volume hooks pick their argument index from
 * the platform level. On R and later they also rewrite the string argument at index 1. Binder
 * wrapping and service caching are both turned off for these per-controller hooks.
 */
package com.welrovex.chaos.hook.audio.session;

import android.os.IInterface;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

public class SessionControllerHook extends BinderHook {

    public static String serviceName = "ISessionController";

    public SessionControllerHook(IInterface oriIntf) {
        super(oriIntf, serviceName);
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void registerHooks() {
        // The index is chosen once, when registerHooks runs: 0 on P and later, 2 before P. On R
        // this means index 0 plus replaceStringArg on args[1]; on O it means index 2 with no
        // string rewrite.
        putHook("adjustVolume", new ArgIndexHook(FeatureFlags.isAtLeastP() ? 0 : 2) {

            @Override
            public boolean shouldReplace(Object who, Method method, Object[] args) {
                if (FeatureFlags.isAtLeastR()) {
                    // replaceStringArg runs before super.shouldReplace, so the base check sees the
                    // already rewritten array.
                    replaceStringArg(args, 1);
                }
                return super.shouldReplace(who, method, args);
            }
        });

        // setVolumeTo follows the same index and string rules as adjustVolume.
        putHook("setVolumeTo", new ArgIndexHook(FeatureFlags.isAtLeastP() ? 0 : 2) {

            @Override
            public boolean shouldReplace(Object who, Method method, Object[] args) {
                if (FeatureFlags.isAtLeastR()) {
                    replaceStringArg(args, 1);
                }
                return super.shouldReplace(who, method, args);
            }
        });


        // call package name.
        putHook("getPackageName", new MethodHook() {

            @Override
            public Object transformResult(Object who, Method method, Object[] args, Object result) {
                if (result != null) {
                    // Any non-null package name is replaced by the value of getProcessName(); a
                    // null result is passed through unchanged.
                    return getProcessName();
                }
                super.transformResult(who, method, args, result);
                return result;
            }
        });
    }

    @Override
    public boolean shouldWrapBinder() {
        // Both overrides return false for every controller hook, and each getController call
        // builds a new one.
        return false;
    }

    @Override
    public boolean shouldCacheService() {
        return false;
    }
}
