/*
 * Before a hooked provider call goes ahead, rewrites its first argument so that it names the host
 * package. replaceStringArg is applied to index 0. On platforms with AttributionSource, an
 * AttributionSource in that slot is either replaced through withPackageName or has its inner
 * state's packageName set in place. MethodHook.shouldReplace then decides the outcome.
 */
package com.welrovex.chaos.hook.idprovider;

import android.content.AttributionSource;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

import ref.RefMethod;

public class AttributionSourceHook extends MethodHook {
    // Makes the attribution source report the host package.
    @Override
    public boolean shouldReplace(Object proxy, Method method, Object[] args) {
        replaceStringArg(args, 0);
        if(FeatureFlags.hasAttributionSource()) {
            if(args[0] instanceof AttributionSource) {
                // A new AttributionSource is built only for this plugin package; for every other
                // plugin the existing object is changed in place.
                if("com.twitter.android".equals(CRuntime.plugPkg)) {
                    if(ref.android.content.AttributionSourceRef.withPackageName != null) {
                        args[0] = ref.android.content.AttributionSourceRef.withPackageName.invoke(args[0], CRuntime.packageName);
                    }
                }else {
                    // mAttributionSourceState
                    AttributionSource attributionSource = (AttributionSource) args[0];
                    // A null reflected field or null state object leaves the argument unchanged.
                    if(attributionSource != null && ref.android.content.AttributionSourceRef.mAttributionSourceState != null) {
                        Object user = ref.android.content.AttributionSourceRef.mAttributionSourceState.get(attributionSource);
                        if(user != null) {
                            ref.Reflector reflector = ref.Reflector.on(user);
                            reflector.safeSet("packageName", CRuntime.packageName);
                        }
                    }
                    args[0] = attributionSource;
                }
            }
        }
        return super.shouldReplace(proxy, method, args);
    }
}
