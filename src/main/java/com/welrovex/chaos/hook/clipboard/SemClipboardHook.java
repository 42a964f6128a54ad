/*
 * Wraps the "semclipboard" binder service and, from O on, writes its proxy into whichever holder
 * exists. That is either the mService field of the object returned by getSystemService or, failing
 * that, the static sService. Method handlers come from ClipboardHookRegistrar.
 */
package com.welrovex.chaos.hook.clipboard;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.core.hook.service.clipboard.ClipboardHookRegistrar;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;

import ref.android.clipboard.SemClipboardManager;
import ref.android.clipboard.SemClipboardServiceHolder;
import ref.android.sec.service.SemClipboardServiceStub;

public class SemClipboardHook extends BinderHook {
    static SemClipboardHook instance;
    static String serviceName = "semclipboard";

    public SemClipboardHook() {
        super(SemClipboardServiceStub.asInterface, serviceName);
    }

    public static void install() {
        // The instance is kept in the static field even below O, where no holder is written.
        instance = new SemClipboardHook();

        if (FeatureFlags.isAtLeastO()) {
            // Without a proxy there is nothing to install, so the holders keep their original
            // binder.
            if (instance.getProxy() == null) {
                return;
            }

            Object clipboard = CRuntime.hostContext.getSystemService("semclipboard");
            if (clipboard != null) {
                // mService is written on the manager object itself; the static sService is used
                // only when the mService reference is absent.
                if (SemClipboardManager.mService != null) {
                    SemClipboardManager.mService.set(clipboard, instance.getProxy());
                } else if (SemClipboardServiceHolder.sService != null) {
                    SemClipboardServiceHolder.sService.set(instance.getProxy());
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
        ClipboardHookRegistrar.registerHooks(this);
    }
}
