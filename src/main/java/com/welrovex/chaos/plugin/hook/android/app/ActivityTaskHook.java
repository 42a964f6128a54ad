/*
 * Proxies the activity-task manager service, available from API 29. Activity starts, task queries
 * and several task-control calls pass through handlers shared with ActivityManagerHook or through
 * generic base handlers. install fetches the real service, wraps it, and swaps the proxy into the
 * framework singleton so later lookups get it. When the platform has a separate activity client,
 * the getActivityClientController handler links the two hooks: the controller this service hands
 * out is passed to ActivityClientHook, and its proxy is returned instead.
 */
package com.welrovex.chaos.plugin.hook.android.app;

import android.os.IInterface;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

@RequiresApi(29)
public class ActivityTaskHook extends BinderHook {
    public static ActivityTaskHook instance;
    public ActivityTaskHook(IInterface oriService) {
        super(oriService, "activity_task");
    }

    public ActivityTaskHook(IInterface oriService, String serviceName) {
        super(oriService, serviceName);
    }

    /**
     * Does nothing below Q, when the service is missing, or when the current service is already
     * our proxy. If the singleton field is absent, the hook object is still created but nothing is
     * swapped, so calls keep reaching the real service.
     */
    public static void install() {
        if (!FeatureFlags.isAtLeastQ()) return;
        IInterface service = ref.android.app.ActivityTaskManager.getService.invoke();
        if (service == null || (instance != null && instance.getProxy() == service)) return;
        instance = new ActivityTaskHook(service);
        if (ref.android.app.ActivityTaskManager.IActivityTaskManagerSingleton != null) {
            // The singleton receives the interface taken from the proxy binder.
            IInterface proxy = instance.getProxyBinder().getIntf();
            ref.android.util.Singleton.mInstance.set(ref.android.app.ActivityTaskManager.IActivityTaskManagerSingleton.get(), proxy);
        }
    }
    @Override
    public void registerHooks() {
        putHook("startActivity", new ActivityManagerHook.StartActivityHook());
        putHook("startActivities", new ActivityManagerHook.StartActivitiesHook());
        putHook("startActivityIntentSender", new ActivityManagerHook.StartActivityIntentSenderHook());
        // startActivityAndWait, startActivityWithConfig and startActivityAsCaller share the plain
        // startActivity handler.
        putHook("startActivityAndWait", new ActivityManagerHook.StartActivityHook());
        putHook("startActivityWithConfig", new ActivityManagerHook.StartActivityHook());
        putHook("startActivityAsCaller", new ActivityManagerHook.StartActivityHook());
        putHook("startVoiceActivity", new ActivityManagerHook.StartVoiceActivityHook());
        putHook("startNextMatchingActivity", new ConstantHook(false));
        putHook("finishActivity", new ActivityManagerHook.FinishActivityHook());
        putHook("activityDestroyed", new ActivityManagerHook.ActivityDestroyedHook());
        putHook("getCallingPackage", new ActivityManagerHook.GetCallingPackageHook());
        putHook("getCallingActivity", new ActivityManagerHook.GetCallingActivityHook());
        putHook("getAppTasks", new ActivityManagerHook.GetAppTasksHook());
        putHook("getTasks", new ActivityManagerHook.GetTasksHook());
        putHook("getRecentTasks", new ActivityManagerHook.GetRecentTasksHook());
        putHook("navigateUpTo", new ActivityManagerHook.NavigateUpToHook());
        putHook("setTaskDescription", new ActivityManagerHook.SetTaskDescriptionHook());
        putHook("updateConfiguration", new ConstantHook(null));
        putHook("getRootTaskInfo", new ConstantHook(null));
        putHook("moveTaskToFront", new ArgIndexHook(1));
        putHook("moveActivityTaskToBack", new ActivityManagerHook.MoveActivityTaskToBackHook());
        putHook("shouldUpRecreateTask", new ActivityManagerHook.ShouldUpRecreateTaskHook());
        // The controller handler is registered only when FeatureFlags reports an activity client
        // on this platform.
        if (FeatureFlags.hasActivityClient()) {
            putHook("getActivityClientController", new ActivityClientControllerHook());
        }
        putHook("getMainStageRootTaskInfo", new ConstantHook(null));
        putHook("getSideStageRootTaskInfo", new ConstantHook(null));
    }

    /**
     * Runs on the result of the real call. A non-null controller is handed to
     * ActivityClientHook.install, and if a hook instance exists afterwards, its proxy is returned
     * in place of the real controller. When ActivityClientHook has never been installed, the
     * result passes through unchanged.
     */
    private class ActivityClientControllerHook extends MethodHook {
        @Override
        public Object transformResult(Object proxyObject, Method method, Object[] args, Object resultValue) {
            final IInterface oldValue = (IInterface) resultValue;
            if (oldValue != null && (ActivityClientHook.instance != null && ActivityClientHook.instance != oldValue)) {
                ActivityClientHook.install(oldValue);
                if (ActivityClientHook.instance != null) return ActivityClientHook.instance.getProxy();
            }
            return resultValue;
        }
    }

    @Override
    public String getServiceName() {
        return "activity_task";
    }
}
