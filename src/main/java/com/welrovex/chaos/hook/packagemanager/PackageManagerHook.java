package com.welrovex.chaos.hook.packagemanager;

import android.content.pm.ApplicationInfo;
import android.os.IInterface;
import android.text.TextUtils;

import com.welrovex.chaos.app.proxy.ConfigStore;
import com.welrovex.chaos.cache.compat.ApplicationInfoCompat;
import com.welrovex.chaos.core.compat.AppQuirks;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

import ref.android.app.ActivityThread;
import ref.android.app.ApplicationPackageManager;

/**
 * Hook for the "package" service as the cloned app's process sees it: its own application record
 * points at its virtual dirs and uid, and its permissions are the virtual space's.
 */
public class PackageManagerHook extends BinderHook {
    private static PackageManagerHook instance;

    private PackageManagerHook() {
        super(android.app.ActivityThread.getPackageManager(), "package");
    }

    public static synchronized PackageManagerHook getInstance() {
        if (instance == null) {
            instance = new PackageManagerHook();
        }
        return instance;
    }

    /** The hooked interface goes into ActivityThread and into the process's package manager. */
    public static void install() {
        ActivityThread.sPackageManager.set(getInstance().getInterface());
        ApplicationPackageManager.mPM.set(CRuntime.hostContext.getPackageManager(), getInstance().getInterface());
    }

    public IInterface getInterface() {
        return getProxy();
    }

    /** The platform's own interface, used while the app is made when AddTaskHook asks for it. */
    public IInterface getTemporaryInterface() {
        return getBase();
    }

    @Override
    public String getServiceName() {
        return "package";
    }

    @Override
    public void registerHooks() {
        putHook("getApplicationInfo", new MethodHook() {
            @Override
            public Object transformResult(Object who, Method method, Object[] args, Object result) {
                if (result instanceof ApplicationInfo && TextUtils.equals(((ApplicationInfo) result).packageName, CRuntime.plugPkg)) {
                    AppQuirks.fixApplicationInfo((ApplicationInfo) result);
                    ApplicationInfoCompat.apply((ApplicationInfo) result);
                }
                return result;
            }
        });
        putHook("checkPermission", new MethodHook() {
            @Override
            public boolean shouldReplace(Object who, Method method, Object[] args) {
                return setResult(ConfigStore.get().checkPermission((String) args[0], (String) args[1]));
            }
        });
    }
}
