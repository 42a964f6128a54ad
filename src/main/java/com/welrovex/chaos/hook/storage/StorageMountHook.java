/*
 * From O on, wraps the storage manager's "mount" binder service, and install writes its proxy into
 * StorageManager's static sStorageManager. Paths for mkdirs and fixupAppDir pass through
 * CNative.getRedirectedPath first. getVolumeList is sent the runtime's uid (below T) and process
 * name, and for one hard-coded plugin package its returned volume paths are moved under the
 * plugin's external app directory. getAllocatableBytes and allocateBytes take LastArgHook from O
 * MR1.
 */
package com.welrovex.chaos.hook.storage;

import android.os.Build;
import android.os.IInterface;
import android.os.storage.StorageVolume;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.cache.util.ObjectFields;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.VirtualDirs;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.LastArgHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.jni.CNative;

import java.io.File;
import java.lang.reflect.Method;

import ref.android.os.storage.StorageManager;
import ref.android.os.storage.StorageManagerStub;

@RequiresApi(api = Build.VERSION_CODES.O)
public class StorageMountHook extends BinderHook {
    public static StorageMountHook instance = null;
    public static String serviceName = "mount";
    File pluginDir = null;

    public StorageMountHook() {
        super(StorageManagerStub.asInterface, serviceName);
        silenceMethod("getVolumeList");
        // Computed once at construction from CRuntime.getPlugPkg(); when null, getVolumeList
        // results are left as they are.
        pluginDir = VirtualDirs.getExternalAppDir(CRuntime.getPlugPkg());
    }

    public static void install() {
        instance = new StorageMountHook();
        IInterface proxy = instance.getProxy();
        // The proxy is installed only when both it and the static field reference exist.
        if (proxy != null && StorageManager.sStorageManager != null) {
            StorageManager.sStorageManager.set(proxy);
        }
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void registerHooks() {
        putHook("mkdirs", new MethodHook() {
            @Override
            public boolean shouldReplace(Object who, Method method, Object[] args) {
                String p = (String) args[1];
                // The directory is made at the redirected path, not the one passed in.
                String toPath = CNative.getRedirectedPath(p);
                File file = new File(toPath);
                if (!file.exists())
                    file.mkdirs();
                // The result is null from Q on and 0 before.
                return setResult(FeatureFlags.isAtLeastQ() ? null : 0);
            }
        });
        putHook("getVolumeList", new MethodHook() {
            /**
             * For this package, moves each volume's mPath under the plugin's external directory.
             */
            @Override
            public Object transformResult(Object who, Method method, Object[] args, Object result) {
                // Rewrites only for this one plugin package. Each volume's mPath is set by
                // reflection, so the array itself changes. For example, /storage/emulated/0 with
                // pluginDir /d/ext becomes /d/ext/storage/emulated/0, because new File(parent,
                // child) appends the child. Paths already under pluginDir are skipped, so repeated
                // calls do not nest.
                if (("de.bmw.connected.mobile20.cn").equals(CRuntime.plugPkg)) {
                    if (result != null &&
                            pluginDir != null &&
                            result instanceof StorageVolume[]) {
                        StorageVolume[] volumes = (StorageVolume[]) result;
                        if (volumes != null) {
                            for (StorageVolume volume : volumes) {
                                ObjectFields volumeRef = ObjectFields.on(volume);
                                File path = (File) volumeRef.get("mPath");
                                if (path != null && !path.getAbsolutePath().startsWith(pluginDir.getAbsolutePath())) {
                                    volumeRef.set("mPath",
                                            new File(pluginDir, path.getAbsolutePath()));
                                }
                            }
                        }
                    }
                }
                // The base transformResult runs, but its return value is dropped and the possibly
                // changed array is returned.
                super.transformResult(who, method, args, result);
                return result;
            }

            @Override
            public boolean shouldReplace(Object who, Method method, Object[] args) {
                if (args.length >= 2 && args[0] instanceof Integer && args[1] instanceof String) {
                    // From T on, args[0] keeps the caller's value and only the process name is
                    // replaced.
                    if (!FeatureFlags.isAtLeastT()) {
                        args[0] = CRuntime.uid;
                    }
                    args[1] = getProcessName();
                }
                return super.shouldReplace(who, method, args);
            }
        });

        if (FeatureFlags.isAtLeastOMr1()) {
            putHook("getAllocatableBytes", new LastArgHook());
            putHook("allocateBytes", new LastArgHook());
        }

        putHook("fixupAppDir", new FixupAppDirHook());
    }

    private class FixupAppDirHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            // The app directory at args[0] is redirected in place before the call continues.
            args[0] = CNative.getRedirectedPath((String) args[0]);
            return super.shouldReplace(who, method, args);
        }
    }
}
