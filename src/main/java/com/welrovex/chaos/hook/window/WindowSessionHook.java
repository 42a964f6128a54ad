/*
 * Wraps one IWindowSession returned by openSession and filters the LayoutParams of each add or
 * relayout call before the session gets them. AddWindowHook runs LayoutParamsFilter and sets the
 * process name as packageName. For system-level window types it either answers
 * ADD_STARTING_NOT_NEEDED without calling the session or switches the type to
 * TYPE_APPLICATION_OVERLAY. shouldCacheService returns false for these session hooks.
 */
package com.welrovex.chaos.hook.window;

import android.os.IInterface;
import android.provider.Settings;
import android.view.WindowManager;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.plugclient.setup.window.LayoutParamsFilter;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

import ref.android.view.WindowManagerGlobal;

public class WindowSessionHook extends BinderHook {

    public WindowSessionHook(IInterface proxyIntf) {
        super(proxyIntf, "IWindowSession");
    }

    @Override
    public void registerHooks() {
        // One handler serves every add variant and relayout, because it finds the LayoutParams by
        // type rather than at a fixed index.
        putHook("add", new AddWindowHook());
        putHook("addToDisplay", new AddWindowHook());
        putHook("addWithoutInputChannel", new AddWindowHook());
        putHook("addToDisplayWithoutInputChannel", new AddWindowHook());
        putHook("relayout", new AddWindowHook());
        // relayoutForTranslate is hooked only from Sv2 on, and addToDisplayAsUser only from R on.
        if (FeatureFlags.isAtLeastSv2()) {
            putHook("relayoutForTranslate", new AddWindowHook());
        }
        if (FeatureFlags.isAtLeastR()) {
            putHook("addToDisplayAsUser", new AddWindowHook());
        }
    }

    @Override
    public String getServiceName() {
        return "IWindowSession";
    }

    @Override
    public boolean isBypassed() {
        return true;
    }

    @Override
    public boolean shouldCacheService() {
        return false;
    }

    private static class AddWindowHook extends MethodHook {

        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            // The search starts at index 0. When no argument is a LayoutParams, it returns -1 and
            // the call passes on unchanged.
            int paramsIndex = BinderHook.findArgIndexFrom(args, WindowManager.LayoutParams.class, 0);
            if (paramsIndex != -1) {
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) args[paramsIndex];
                WindowManager.LayoutParams newParams = LayoutParamsFilter.filter(layoutParams);
                // When the filter returns null, the original params are kept; otherwise its
                // params go on to the service.
                if (newParams != null) layoutParams = newParams;
                // Written back so the session receives the filtered object.
                args[paramsIndex] = layoutParams;
                // The process name is set on whichever params go out, original or filtered.
                layoutParams.packageName = getProcessName();

                // System-level windows: skipped without overlay permission, otherwise shown as an application overlay from O on
                int type = layoutParams.type;
                if (type == WindowManager.LayoutParams.TYPE_PHONE ||
                        type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ||
                        type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY ||
                        type == WindowManager.LayoutParams.TYPE_PRIORITY_PHONE ||
                        type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR ||
                        type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                    // Below M there is no permission check. From M on, without overlay
                    // permission, ADD_STARTING_NOT_NEEDED is returned and the service is not
                    // called. Below O the type stays, as those platforms lack the overlay type.
                    if (FeatureFlags.isAtLeastM()) {
                        if (!Settings.canDrawOverlays(CRuntime.hostContext)) {
                            // The constant is read through WindowManagerGlobal's reflected field
                            // and becomes the call's result.
                            setResult(WindowManagerGlobal.ADD_STARTING_NOT_NEEDED.get());
                            return true;
                        }
                    }
                    if (FeatureFlags.isAtLeastO()) {
                        // For example, TYPE_PHONE on O with overlay permission goes out as
                        // TYPE_APPLICATION_OVERLAY.
                        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    }
                }
            }
            return super.shouldReplace(who, method, args);
        }
    }

}
