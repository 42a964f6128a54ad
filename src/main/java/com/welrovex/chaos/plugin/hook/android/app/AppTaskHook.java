/*
 * Wraps an app-task binder so that getTaskInfo reports the task the hosted app asked for rather
 * than the stub that runs it. StubIntents inspects the base intent of the real result. When that
 * intent carries stub info with an inner intent, the inner intent replaces the base intent. Where
 * the platform has the field, the base activity also becomes the stub info's component.
 */
package com.welrovex.chaos.plugin.hook.android.app;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.IInterface;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

public class AppTaskHook extends BinderHook {
    public AppTaskHook(IInterface realObj) {
        super(realObj, "IAppTask");
    }

    @Override
    public void registerHooks() {
        putHook("getTaskInfo", new TaskInfoHook());
    }
    @Override
    public boolean shouldCacheService() {
        return false;
    }
    @Override
    public String getServiceName() {
        return "IAppTask";
    }
    
    private static class TaskInfoHook extends MethodHook {

        @Override
        public Object transformResult(Object proxyObject, Method method, Object[] args, Object resultValue) {
            // The RecentTaskInfo is modified in place and the same object is returned. A base
            // intent without stub info, or stub info without an intent, leaves it unchanged.
            ActivityManager.RecentTaskInfo recentTaskInfo = (ActivityManager.RecentTaskInfo) resultValue;
            StubIntents.StubInfo stubInfo = StubIntents.parseStubInfo(recentTaskInfo.baseIntent);
            if (stubInfo != null) {
                Intent intent = stubInfo.intent;
                if (intent != null) {
                    recentTaskInfo.baseIntent = intent;
                    if (FeatureFlags.hasBaseActivity()) recentTaskInfo.baseActivity = stubInfo.componentName;
                }
            }
            return resultValue;
        }
    }

}
