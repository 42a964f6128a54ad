package com.welrovex.chaos.plugin.hook.android.app;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.welrovex.chaos.app.proxy.AppManager;
import com.welrovex.chaos.os.CRuntime;

import ref.android.app.ActivityThread;

/**
 * Takes the place of ActivityThread's Instrumentation in the cloned app's process and keeps the
 * one it replaced. Creating objects, Application.onCreate, activity creation and destruction are
 * handed to that original; around activity creation and destruction AppManager is told.
 */
public class InstrumentationProxy extends Instrumentation {
    static InstrumentationProxy instance;
    private final Instrumentation base;

    InstrumentationProxy(Instrumentation base) {
        this.base = base;
    }

    /**
     * Wraps whatever instrumentation ActivityThread holds now, so one an app put there during
     * onCreate is kept as well. Does nothing while a proxy is in place.
     */
    public static void hook() {
        Instrumentation current = ActivityThread.mInstrumentation.get(CRuntime.activityThread);
        if (current instanceof InstrumentationProxy) {
            return;
        }
        instance = new InstrumentationProxy(current);
        ActivityThread.mInstrumentation.set(CRuntime.activityThread, instance);
    }

    /**
     * The instrumentation the proxy wraps; before the first hook, the one ActivityThread holds.
     */
    public static Instrumentation getOriInstrumentation() {
        if (instance != null) {
            return instance.base;
        }
        return ActivityThread.mInstrumentation.get(CRuntime.activityThread);
    }

    @Override
    public Application newApplication(ClassLoader cl, String className, Context context)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return base.newApplication(cl, className, context);
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return base.newActivity(cl, className, intent);
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        base.callApplicationOnCreate(app);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        onCreating(activity, icicle);
        base.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        onCreating(activity, icicle);
        base.callActivityOnCreate(activity, icicle, persistentState);
    }

    /**
     * After onDestroy the record goes; a record marked for relaunch survives this once.
     */
    @Override
    public void callActivityOnDestroy(Activity activity) {
        base.callActivityOnDestroy(activity);
        AppManager.getInstance().removeActivityRecord(ref.android.app.Activity.mToken.get(activity));
    }

    /**
     * Runs before onCreate, so the declared theme and the context's package are in place when the
     * activity sets up its views.
     */
    private static void onCreating(Activity activity, Bundle icicle) {
        AppManager.getInstance().attachActivity(activity);
        AppManager.getInstance().onActivityCreated(activity, icicle);
    }
}
