/*
 * Replaces the process-wide activity-client controller with a proxy, so selected calls on it go
 * through the same handlers that ActivityManagerHook uses. install finds the real controller
 * through reflection and wraps it in a BinderHook. It then writes the proxy into both the
 * known-instance field and the cached value of the framework's controller singleton. The static
 * instance lets repeated installs see that the proxy is already in place, and ActivityTaskHook
 * calls install with controllers it sees returned.
 */
package com.welrovex.chaos.plugin.hook.android.app;

import android.os.IInterface;
import android.util.Log;

import com.welrovex.chaos.plugin.hook.base.BinderHook;

public class ActivityClientHook extends BinderHook {
    public static String serviceName = "activity_client";
    static ActivityClientHook instance;

    public ActivityClientHook(IInterface oriService, String serviceName) {
        super(oriService, serviceName);
    }

    /**
     * Returns null when the reflected method is not available, which makes install log its failure
     * and return false.
     */
    public static IInterface getActivityClientController() {
        if (ref.android.app.ActivityClient.getActivityClientController != null) {
            return ref.android.app.ActivityClient.getActivityClientController.invoke();
        }
        return null;
    }

    /**
     * Passing null makes install look up the controller itself. Returns true when the proxy is
     * installed or was already in place, and false after logging any failure. Exceptions are
     * caught and logged, never thrown.
     */
    public static boolean install(IInterface service) {
        try {
            if (service == null) {
                service = getActivityClientController();
            }
            if (service != null) {
                // If the given service is already our proxy, wrapping it again would proxy the
                // proxy, so stop here.
                if (instance != null && instance.getProxy() == service) {
                    return true;
                }
                instance = new ActivityClientHook(service, serviceName);
                IInterface proxy = instance.getProxy();
                if (service == proxy) return true;
                // getInstance is called only for its effect before the singleton field is read;
                // its return value is discarded.
                ref.android.app.ActivityClient.getInstance.invoke();
                if (ref.android.app.ActivityClient.INTERFACE_SINGLETON != null) {
                    Object singleton = ref.android.app.ActivityClient.INTERFACE_SINGLETON.get();
                    if (ref.android.app.ActivityClient.ActivityClientControllerSingleton.mKnownInstance != null) {
                        // The proxy goes into both the known-instance field and the base
                        // Singleton's cached value, so either read path yields the proxy.
                        ref.android.app.ActivityClient.ActivityClientControllerSingleton.mKnownInstance.set(singleton, proxy);
                        ref.android.util.Singleton.mInstance.set(singleton, proxy);
                        return true;
                    } else {
                        Log.e(serviceName, "hook 失败 mKnownInstance为空!!!");
                    }
                } else {
                    Log.e(serviceName, "hook 失败 INTERFACE_SINGLETON空位!!!");
                }
            } else {
                Log.e(serviceName, "hook 失败 oriIntf为空!!!");
            }
        } catch (Exception e) {
            Log.e(serviceName, "hook 异常!!!", e);
        }
        return false;
    }

    @Override
    public void registerHooks() {
        // These handlers are the same classes registered for the activity manager, so these calls
        // are treated alike whichever service receives them.
        putHook("getCallingPackage", new ActivityManagerHook.GetCallingPackageHook());
        putHook("getCallingActivity", new ActivityManagerHook.GetCallingActivityHook());
        putHook("finishActivity", new ActivityManagerHook.FinishActivityHook());
        putHook("activityDestroyed", new ActivityManagerHook.ActivityDestroyedHook());
        putHook("setTaskDescription", new ActivityManagerHook.SetTaskDescriptionHook());
        putHook("moveActivityTaskToBack", new ActivityManagerHook.MoveActivityTaskToBackHook());
        putHook("shouldUpRecreateTask", new ActivityManagerHook.ShouldUpRecreateTaskHook());
    }

    @Override
    public boolean shouldCacheService() {
        return false;
    }
    @Override
    public String getServiceName() {
        return serviceName;
    }
}
