/*
 * Wraps the "window" service and writes its proxy into WindowManagerGlobal.sWindowManagerService
 * and WindowManagerHolder.sWindowManager, each only when that field reference exists. Sessions
 * returned by openSession are wrapped in WindowSessionHook, so window add and relayout calls on
 * them are filtered too. fetchSystemSetting keys have the plugin package swapped for the process
 * name.
 */
package com.welrovex.chaos.hook.window;

import android.os.IBinder;
import android.os.IInterface;

import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.FirstArgHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

import ref.android.os.ServiceManager;
import ref.android.view.WindowManagerGlobal;
import ref.android.view.WindowManagerStub;
import ref.compat.view.window.manager.WindowManagerHolder;

public class WindowManagerHook extends BinderHook {
    public static WindowManagerHook instance;

    public WindowManagerHook(IInterface proxyIntf) {
        super(proxyIntf, "window");
    }

    public static void install() {
        // The binder is looked up by name and converted to an interface. When that gives null,
        // nothing is installed and instance stays unset.
        IBinder target = ServiceManager.checkService.invoke("window");
        IInterface oriIntf = WindowManagerStub.asInterface.invoke(target);
        if (oriIntf != null) {
            instance = new WindowManagerHook(oriIntf);
            if (WindowManagerGlobal.sWindowManagerService != null)
                WindowManagerGlobal.sWindowManagerService.set(instance.getProxy());
            if (WindowManagerHolder.sWindowManager != null)
                WindowManagerHolder.sWindowManager.set(instance.getProxy());
        }
    }

    @Override
    public void registerHooks() {
        putHook("openSession", new MethodHook() {
            @Override
            public Object transformResult(Object who, Method method, Object[] args, Object result) {
                if (result != null && result instanceof IInterface) {
                    // Each session gets its own WindowSessionHook, and that hook's proxy is
                    // returned in place of the raw session.
                    return new WindowSessionHook((IInterface) result).getProxy();
                }
                super.transformResult(who, method, args, result);
                return result;
            }
        });
        // overridePendingAppTransitionInPlace is given a FirstArgHook.
        putHook("overridePendingAppTransitionInPlace", new FirstArgHook());

        putHook("fetchSystemSetting", new MethodHook() {
            @Override
            public boolean shouldReplace(Object who, Method method, Object[] args) {
                if (args != null && args.length > 0) {
                    String s = (String) args[0];
                    // Rewrite the setting key to carry getProcessName() instead of getPluginPackage()
                    if (s != null && s.contains(getPluginPackage())) {
                        // Every occurrence is replaced. For example, "anim_com.a" with plugin
                        // package "com.a" and process name "com.b" becomes "anim_com.b".
                        args[0] = s.replace(getPluginPackage(), getProcessName());
                    }
                }
                return super.shouldReplace(who, method, args);
            }
        });
    }

    @Override
    public boolean isBypassed() {
        return false;
    }

    @Override
    public String getServiceName() {
        return "window";
    }
}
