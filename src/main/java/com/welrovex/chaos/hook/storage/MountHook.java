/*
 * Wraps the legacy "mount" binder service, and install creates it only below O. mkdirs is carried
 * out locally with java.io.File and answered with 0. From M on, getVolumeList has its uid and
 * package arguments rewritten to the runtime's uid and process name before the call goes on.
 */
package com.welrovex.chaos.hook.storage;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.io.File;
import java.lang.reflect.Method;

import ref.android.os.mount.MountServiceStub;

public class MountHook extends BinderHook {

    public MountHook() {
        super(MountServiceStub.asInterface, "mount");
    }

    public static void install() {
        if (!FeatureFlags.isAtLeastO()) {
            new MountHook();
        }
    }

    @Override
    public void registerHooks() {

        putHook("mkdirs", new MethodHook() {
            @Override
            public boolean shouldReplace(Object who, Method method, Object[] args) {
                // Requires a String path at args[1]. For example, "/sdcard/a/b" creates b and any
                // missing parents. 0 is set as the result whatever mkdirs returns.
                if (args.length > 1 && args[1] instanceof String) {
                    File file = new File((String) args[1]);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    return setResult(0);
                } else {
                    // Calls without a String path at args[1] get the default handling.
                    return super.shouldReplace(who, method, args);
                }
            }
        });

        if (FeatureFlags.isAtLeastM()) {
            putHook("getVolumeList", new MethodHook() {
                @Override
                public boolean shouldReplace(Object who, Method method, Object[] args) {
                    if (args.length >= 2 && args[0] instanceof Integer && args[1] instanceof String) {
                        // Rewritten in place, so the call goes on with CRuntime.uid and
                        // getProcessName().
                        args[0] = CRuntime.uid;
                        args[1] = getProcessName();
                    }
                    return super.shouldReplace(who, method, args);
                }
            });
        }
    }

    @Override
    public String getServiceName() {
        return "mount";
    }

}
