package com.welrovex.chaos.core.hook.service.clipboard;

import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

/**
 * The clipboard calls that carry the calling package: the first String argument becomes the
 * package the process runs as.
 */
public class ClipboardHookRegistrar {
    static final String[] METHODS = {"getPrimaryClip", "setPrimaryClip", "setPrimaryClipAsPackage",
            "getPrimaryClipDescription", "hasPrimaryClip", "hasClipboardText", "clearPrimaryClip",
            "addPrimaryClipChangedListener", "removePrimaryClipChangedListener", "getPrimaryClipSource"};

    public static void registerHooks(BinderHook hook) {
        for (String name : METHODS) {
            hook.putHook(name, new MethodHook() {
                @Override
                public boolean shouldReplace(Object who, Method method, Object[] args) {
                    int index = BinderHook.findArgIndex(args, String.class);
                    if (index != -1) {
                        replaceStringArg(args, index);
                    }
                    return super.shouldReplace(who, method, args);
                }
            });
        }
    }
}
