package com.welrovex.chaos.plugin.hook.base;

import android.content.pm.ParceledListSlice;
import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.welrovex.chaos.cache.util.DebugFlags;
import com.welrovex.chaos.plugin.hook.android.app.ActivityClientHook;
import com.welrovex.chaos.plugin.hook.android.app.ActivityManagerHook;

import ref.StaticMethodRef;
import ref.android.content.pm.ParceledListSliceRef;
import ref.android.os.ServiceManagerRef;

/**
 * 代理binder
 */
public abstract class BinderHook implements InvocationHandler {
    /**
     * Method names in this set are never logged. They are not hooked unless a hook is put for
     * them; setupBinder puts one for asBinder.
     */
    static final Set<String> ignoredMethods = new HashSet();
    protected IInterface service;
    protected IBinderImpl proxyBinder;
    protected IInterface proxy;
    /**
     * Hooks are keyed by method name only, so overloaded methods share one hook.
     */
    protected Map<String, MethodHook> methodHooks = new HashMap<>();
    private Set<String> silentMethods = new HashSet();


    static {
        ignoredMethods.add("asBinder");
        ignoredMethods.add("hashCode");
        ignoredMethods.add("toString");
    }

    public BinderHook(StaticMethodRef<IInterface> factory, String oriName) {
        // fetchService may return null; the other constructor then leaves the hook inert.
        this(fetchService(factory, oriName), oriName);
    }

    public BinderHook(IInterface service, String serviceName) {
        this.service = service;
        // With no service, proxy and proxyBinder stay null, nothing is cached, and registerHooks
        // never runs.
        if (service == null) {
            return;
        }

        // The proxy implements every interface from the whole class chain, so it can be cast to
        // the AIDL interface.
        Class<?>[] cs = collectInterfaces(service.getClass());
        proxy = (IInterface) Proxy.newProxyInstance(
                service.getClass().getClassLoader(),
                cs,
                this);

        // setupBinder must run before cacheBinder; otherwise a null proxyBinder would be cached. A
        // subclass that disables wrapping but keeps caching stores null.
        if (shouldWrapBinder()) {
            setupBinder(proxy);
        }
        if (shouldCacheService()) {
            cacheBinder(serviceName, proxyBinder);
        }

        // An exception here is printed and swallowed. Hooks put before the failure stay active,
        // and the asBinder hook is already present.
        try {
            registerHooks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 收集接口
     */
    public static Class<?>[] collectInterfaces(Class<?> orig) {
        HashSet<Class<?>> ifcs = new HashSet<Class<?>>();
        addInterfaces(orig, ifcs);
        Class<?>[] ifaces = new Class<?>[ifcs.size()];
        ifcs.toArray(ifaces);
        return ifaces;
    }

    /**
     * 添加接口
     */
    public static void addInterfaces(Class orig, HashSet<Class<?>> ifcs) {
        Class<?>[] interfaces = orig.getInterfaces();
        if (interfaces.length != 0) {
            ifcs.addAll(Arrays.asList(interfaces));
        }
        // The recursion stops once the superclass is Object.
        if (orig.getSuperclass() != Object.class)
            addInterfaces(orig.getSuperclass(), ifcs);
    }

    public boolean shouldWrapBinder() {
        return true;
    }

    public boolean shouldCacheService() {
        return true;
    }

    public abstract String getServiceName();


    private static IInterface fetchService(StaticMethodRef<IInterface> factory, String oriName) {
        if (factory == null) {
            return null;
        }

        IInterface oriService = null;
        IBinder oriBinder = ServiceManagerRef.checkService.invoke(oriName);
        // A binder that is already an IBinderImpl is not wrapped again; null is returned and no
        // second proxy is built.
        if (oriBinder != null && !(oriBinder instanceof IBinderImpl)) {
            oriService = factory.invoke(oriBinder);

        }
        return oriService;
    }

    public abstract void registerHooks();

    public static int findArgIndex(Object[] args, Class cls) {
        return findArgIndexFrom(args, cls, 0);
    }

    /**
     * Returns the first index at or after fromIndex whose arg is an instance of cls. Null args
     * never match. Returns -1 when args is null or nothing matches.
     */
    public static int findArgIndexFrom(Object[] args, Class cls, int fromIndex) {
        if (args == null) {
            return -1;
        }
        for (int i = fromIndex; i < args.length; i++) {
            Object arg = args[i];
            if (cls.isInstance(arg)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This only builds a label for debug logging; it has no effect on call routing.
     */
    private String decorateName(String name, String method) {
        if ("account".equals(name)) {
            return "Account调试[" + name + "]";
        } else if ("content".equals(name)) {
            return "Content调试[" + name + "]";
        } else if (ActivityManagerHook.SERVICE_NAME.equals(name) || "activity_task".equals(name) || ActivityClientHook.serviceName.equals(name)) {
            if ("startActivity".equals(method) ||
                    "finishActivity".equals(method) ||
                    "activityDestroyed".equals(method) ||
                    "getCallingActivity".equals(method) ||
                    "getCallingPackage".equals(method)) {
                return "Activity调试[" + name + "]";
            }
            if ("bindService".equals(method) ||
                    "bindServiceInstance".equals(method) ||
                    "bindIsolatedService".equals(method) ||
                    "unbindService".equals(method) ||
                    "startService".equals(method) ||
                    "stopServiceToken".equals(method) ||
                    "setServiceForeground".equals(method) ||
                    "updateServiceGroup".equals(method) ||
                    "peekService".equals(method) ||
                    "getServices".equals(method)) {
                return "Service调试[" + name + "]";
            }
        } else if ("PackageInstaller".equals(name)) {
            return "Installer调试";
        } else if ("appops".equals(name)) {
            return "AppOps调试";
        } else if ("location".equals(name)) {
            return "Location调试";
        }
        return name;
    }

    private boolean isSilent(Method method) {
        String name = method.getName();
        return ignoredMethods.contains(name) || silentMethods.contains(name);
    }

    public static void cacheBinder(String name, IBinder binder) {
        // Stores into ServiceManager's static cache, so later getService lookups of this name get
        // the wrapped binder.
        ServiceManagerRef.sCache.get().put(name, binder);
    }

    protected void silenceMethod(String name) {
        silentMethods.add(name);
    }

    /**
     * add new method hook
     */
    public MethodHook registerHook(MethodHook methodHook) {
        if (!TextUtils.isEmpty(methodHook.getName())) {
            return putHook(methodHook.getName(), methodHook);
        }
        return null;
    }

    /**
     * put a method hook into methodHooks
     */
    public MethodHook putHook(String method, MethodHook hook) {
        // A later put for the same name replaces the earlier hook; the previous hook is returned.
        return methodHooks.put(method, hook);
    }

    public boolean isBypassed() {
        return false;
    }

    /**
     * @return 代理的binder
     */
    public IBinderImpl getProxyBinder() {
        return proxyBinder;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args) throws Throwable {
        // Logging happens only when debug flags are on, the hook is not bypassed, and the method
        // is not silenced.
        boolean loggingEnabled = DebugFlags.isEnabled();
        if (loggingEnabled) {
            loggingEnabled = !isBypassed();
        }
        if (loggingEnabled) {
            loggingEnabled = !isSilent(method);
        }

        Object result = null;
        String err = "";
        String beforeArgs = "";
        if (loggingEnabled && args != null) {
            // Args are captured before the call, so in-place rewrites by a hook show up as the
            // "->" part of the log line.
            beforeArgs = Arrays.toString(args);
        }
        try {
            MethodHook methodHook = getHook(method);
            if (methodHook != null) {
                // The hook receives the original service as who, not the proxy, so a real call
                // inside the hook does not loop back here.
                result = methodHook.invokeHook(service, method, args);
            } else {
                result = method.invoke(service, args);
            }
        } catch (InvocationTargetException e) {
            err = Log.getStackTraceString(e);
            throw e.getTargetException();
        } finally {
            if (loggingEnabled) {
                String afterArgs = "";
                if (args != null) {
                    afterArgs = Arrays.toString(args);
                }
                StringBuilder sb = new StringBuilder();
                sb.append(decorateName(getServiceName(), method.getName())).append(" ")
                        .append(method.getDeclaringClass().getSimpleName())
                        .append(".").append(method.getName())
                        .append("(" + beforeArgs + ")");
                if (!beforeArgs.equals(afterArgs)) {
                    sb.append(" -> (" + afterArgs + ")");
                }
                if (TextUtils.isEmpty(err)) {
                    String retStr = "null";
                    if (result != null) {
                        if (result instanceof Object[]) {
                            retStr = Arrays.toString((Object[]) result);
                        } else if (result instanceof int[]) {
                            retStr = Arrays.toString((int[]) result);
                        } else if (result instanceof long[]) {
                            retStr = Arrays.toString((long[]) result);
                        }else if (result instanceof short[]) {
                            retStr = Arrays.toString((short[]) result);
                        }else if (result instanceof  boolean[]) {
                            retStr = Arrays.toString((boolean[]) result);
                        } else if (result instanceof List) {
                            retStr = Arrays.toString(((List<?>) result).toArray());
                        } else if (result instanceof ParceledListSlice) {
                            List<?> list = ParceledListSliceRef.getList.invoke(result);
                            if (list != null) {
                                retStr = Arrays.toString(list.toArray());
                            }
                        } else if (result != null) {
                            retStr = result.toString();
                        } else if (method.getReturnType() == void.class) {
                            retStr = "void()";
                        }
                    }
                    sb.append(" => " + retStr);
                } else {
                    sb.append(" err=> " + err);
                }
                sb.toString();
            }
        }
        return result;
    }

    /**
     * get hook methodHook by method
     */
    public MethodHook getHook(Method method) {
        return methodHooks.get(method.getName());
    }

    /**
     * 获取原来的binder service
     */
    public IInterface getBase() {
        return service;
    }

    /**
     * @return 代理的接口
     */
    public IInterface getProxy() {
        return proxy;
    }

    /**
     * binder asBinder返回的就是IBinderImpl
     */
    public void setupBinder(IInterface base) {
        // The real binder is wrapped so that queryLocalInterface yields the proxy. asBinder is
        // then hooked to hand out that wrapper.
        proxyBinder = new IBinderImpl(service.asBinder(), base);
        methodHooks.put("asBinder", new AsBinderHook());
    }

    private class AsBinderHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            // While proxyBinder is null, asBinder falls through to the real service.
            if (proxyBinder == null) {
                return false;
            }
            setResult(proxyBinder);
            return true;
        }
    }
}
