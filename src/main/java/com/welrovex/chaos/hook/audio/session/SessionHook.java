/*
 * Wraps one media session binder produced through MediaSessionHook. It hooks getController so that
 * the controller it returns is itself wrapped in a SessionControllerHook. Like the controller
 * hook, it turns off binder wrapping and service caching.
 */
package com.welrovex.chaos.hook.audio.session;

import android.os.IInterface;

import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

public class SessionHook extends BinderHook {

    public static String serviceName = "ISession";

    public SessionHook(IInterface oriIntf) {
        super(oriIntf, serviceName);
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void registerHooks() {
        // Wraps the returned controller binder in its own hook.
        putHook("getController", new MethodHook(){
            @Override
            public Object transformResult(Object who, Method method, Object[] args, Object result) {
                // Only IInterface results are wrapped; null and any other value fall through and
                // are returned unchanged.
                if(result != null && result instanceof IInterface){
                    // A new controller hook is made on every call, so two getController calls
                    // yield two distinct proxies.
                    return new SessionControllerHook((IInterface)result).getProxy();
                }
                super.transformResult(who, method, args, result);
                return result;
            }
        });
    }

    @Override
    public boolean shouldWrapBinder() {
        return false;
    }

    @Override
    public boolean shouldCacheService() {
        return false;
    }
}
