package com.welrovex.chaos.plugin.hook.android.app.slice;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import ref.android.app.slice.SliceManagerStub;

@RequiresApi(Build.VERSION_CODES.P)
public class SliceHook extends BinderHook {


    public SliceHook() {
        super(SliceManagerStub.asInterface, "slice");
    }

    public static void install() {
        // The hook is only installed when FeatureFlags reports slice support; otherwise calls
        // reach the service unchanged.
        if (FeatureFlags.isSliceSupported()) {
            new SliceHook();
        }
    }

    @Override
    public String getServiceName() {
        return "slice";
    }

    @Override
    public void registerHooks() {
        putHook("pinSlice", new MethodHook() {
            @Override
            public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
                // With at least two args and a String first arg, pinSlice returns null and the
                // real service is never called. Any other call shape is forwarded unchanged.
                if (args != null && args.length > 1 && args[0] instanceof String) {
                    return null;
                }
                return super.invokeHook(who, method, args);
            }
        });
        putHook("unpinSlice", new MethodHook() {
            @Override
            public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
                if (args != null && args.length > 1 && args[0] instanceof String) {
                    return null;
                }
                return super.invokeHook(who, method, args);
            }
        });
        putHook("hasSliceAccess", new MethodHook() {
            @Override
            public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
                // hasSliceAccess answers false without calling the service whenever the first arg
                // is a String.
                if (args != null && args.length > 0 && args[0] instanceof String) {
                    return Boolean.FALSE;
                }
                return super.invokeHook(who, method, args);
            }
        });
        putHook("getPinnedSpecs", new MethodHook() {
            @Override
            public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
                // When index 1 is a String, this returns a one-element SliceSpec array built from
                // that string with revision 0. If the reflective construction fails, it returns
                // null instead, still without calling the service.
                if (args != null && args.length > 1 && args[1] instanceof String) {
                    try {
                        Class<?> sliceSpecCls = Class.forName("android.app.slice.SliceSpec");
                        Constructor<?> sliceSpecConstructor = sliceSpecCls.getDeclaredConstructor(String.class, int.class);
                        sliceSpecConstructor.setAccessible(true);
                        Object sliceSpecObj = sliceSpecConstructor.newInstance(args[1], 0);
                        Object sliceSpecArray = Array.newInstance(sliceSpecCls, 1);
                        Array.set(sliceSpecArray, 0, sliceSpecObj);
                        return sliceSpecArray;
                    } catch (Exception e) {
                        // ignore
                    }
                    return null;
                }
                return super.invokeHook(who, method, args);
            }
        });
        putHook("getPinnedSlices", new MethodHook() {
            @Override
            public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
                if (args != null && args.length > 0 && args[0] instanceof String) {
                    // This returns an empty Uri array, not null, whenever the first arg is a
                    // String.
                    return new Uri[0];
                }
                return super.invokeHook(who, method, args);
            }
        });
        putHook("grantSlicePermission", new MethodHook() {
            @Override
            public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
                // grantSlicePermission and revokeSlicePermission both become no-ops for this
                // argument shape.
                if (args != null && args.length > 1 && args[0] instanceof String) {
                    return null;
                }
                return super.invokeHook(who, method, args);
            }
        });
        putHook("revokeSlicePermission", new MethodHook() {
            @Override
            public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
                if (args != null && args.length > 1 && args[0] instanceof String) {
                    return null;
                }
                return super.invokeHook(who, method, args);
            }
        });
        putHook("checkSlicePermission", new MethodHook() {
            @Override
            public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
                // The String is checked at index 1 here, not index 0, and this needs at least
                // three args. The int result 0 is returned as-is.
                if (args != null && args.length > 2 && args[1] instanceof String) {
                    return 0;
                }
                return super.invokeHook(who, method, args);
            }
        });
        putHook("grantPermissionFromUser",new MethodHook(){
            @Override
            public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
                // With three or more args and a String at index 1, the user grant is dropped and
                // null is returned.
                if (args != null && args.length > 2 && args[1] instanceof String) {
                    return null;
                }
                return super.invokeHook(who, method, args);
            }
        });
    }
}
