package com.welrovex.chaos.plugin.hook.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.welrovex.chaos.app.proxy.ConfigStore;
import com.welrovex.chaos.os.CRuntime;

import java.lang.reflect.Method;

/**
 * 方法替换
 */
public class MethodHook {

    private String name;
    private Object value = null;
    private boolean replaced = false;

    public MethodHook() {
    }

    public MethodHook(String name) {
        this.name = name;
    }

    public Context getContext() {
        return CRuntime.hostContext;
    }

    public String getProcessName() {
        return CRuntime.packageName;
    }

    public String getName() {
        return name;
    }

    public String getPluginPackage() {
        return CRuntime.plugPkg;
    }

    /**
     * 获取返回结果
     */
    public Object getResult() {
        return value;
    }

    public Application getApplication() {
        return CRuntime.getApplication();
    }

    public ApplicationInfo getApplicationInfo() {
        return getApplication().getApplicationInfo();
    }

    /**
     * This is synchronized because replaced and value are per-instance state shared by every call
     * to this hook; both are reset first. A replacement needs shouldReplace to return true and
     * setResult to have been called, and a null result set that way is still returned.
     */
    public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
        replaced = false;
        value = null;
        if (shouldReplace(who, method, args)) {
            if (replaced) {
                return value;
            }
        }
        // default will call super function
        return transformResult(who, method, args, method.invoke(who, args));
    }

    /**
     * This is called only on the real-call path; replaced results skip it.
     */
    public Object transformResult(Object who, Method method, Object[] args, Object result) {
        return result;
    }


    /**
     * "不允许启动"
     */
    public boolean isBlocked(String pkg) {
        return ConfigStore.getInstance().isPackageBlocked(pkg);
    }


    /**
     * 通过更改参数替换结果
     */
    public boolean shouldReplace(Object who, Method method, Object[] theArgs) {
        // default return false to call
        // origin method
        return false;
    }

    /**
     * 替换方法参数
     */
    public void replaceStringArg(Object[] args, int index) {
        if (args == null) {
            return;
        }
        // A negative index counts from the end: -1 with three args gives 2.
        if (index < 0) {
            index = args.length + index;
        }
        if (index < 0 || index >= args.length) {
            return;
        }
        // Only null or String values are rewritten, to getProcessName(); other types are left
        // alone.
        if (args[index] == null || args[index] instanceof String) {
            args[index] = getProcessName();
        }
    }

    /**
     * Always returns true, so a shouldReplace can end with return setResult(x).
     */
    public boolean setResult(Object o) {
        value = o;
        replaced = true;
        return true;
    }

}
