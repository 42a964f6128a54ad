/*
 * Proxies the alarm service so that alarm calls are adjusted before they reach the system. The set
 * handler rewrites the caller package and drops any WorkSource. On Q and later, or when a feature
 * flag asks for it, the handler invokes the call itself. setTime, setTimeZone and
 * canScheduleExactAlarms are mapped to generic base handlers. install only constructs the hook and
 * keeps no reference to it.
 */
package com.welrovex.chaos.plugin.hook.android.app;

import android.content.Context;
import android.os.WorkSource;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.FirstArgHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ref.android.app.IAlarmManagerStub;

public class AlarmHook extends BinderHook {

    public AlarmHook() {
        super(IAlarmManagerStub.asInterface, Context.ALARM_SERVICE);
    }

    public static void install() {
        new AlarmHook();
    }

    @Override
    public void registerHooks() {
        putHook("set", new AlarmSetHook());
        putHook("setTime", new ConstantHook(false));
        putHook("setTimeZone", new ConstantHook(null));
        putHook("canScheduleExactAlarms", new FirstArgHook());
    }

    @Override
    public String getServiceName() {
        return Context.ALARM_SERVICE;
    }

    private class AlarmSetHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object proxyObject, Method method, Object[] args) {
            // Only the first String argument is replaced with the runtime package name; any later
            // String arguments are left as they are.
            int idx = findArgIndexFrom(args, String.class, 0);
            if (idx >= 0) {
                args[idx] = CRuntime.packageName;
            }
            int ws = findArgIndexFrom(args, WorkSource.class, 0);
            if (ws >= 0) {
                 // Any WorkSource argument is cleared to null.
                 args[ws] = null;
            }

            // Invoke the call here and hand back its result; failures are swallowed
            if (FeatureFlags.isAtLeastQ() || FeatureFlags.shouldInvokeAlarmDirectly()) {
                // If the invocation fails with an access, security or target exception, ret stays
                // null and null becomes the result. An IllegalStateException is printed on Q and
                // later but rethrown below Q.
                Object ret = null;
                try {
                    ret = method.invoke(proxyObject, args);
                } catch (IllegalAccessException | SecurityException | InvocationTargetException ignored) {
                }  catch (IllegalStateException e) {
                    if (FeatureFlags.isAtLeastQ()) e.printStackTrace();
                    else throw e;
                }
                setResult(ret);
                return true;
            }
            // Returning false leaves the call to the normal path, now with the rewritten
            // arguments.
            return false;
        }
    }

}
