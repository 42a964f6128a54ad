/*
 * Intercepts messages on the ActivityThread's main handler by installing itself as that handler's
 * Callback. Launch and transaction messages go to AppManager first, which may consume them.
 * Relaunch messages notify AppManager that the old activity is being destroyed, and
 * service-creation messages in a plugin process are filtered and relabelled. Message codes are
 * read through reflection into static fields when an instance is created, with fixed fallbacks.
 * Anything not consumed goes to the previously installed callback, and returning false lets the
 * handler's own handleMessage run.
 */
package com.welrovex.chaos.plugin.hook.android.app;

import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.welrovex.chaos.app.proxy.AppManager;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.stub.ServiceStub;
import com.welrovex.chaos.plugin.stub.VpnServiceStub;

public class ActivityThreadHandlerHook implements Handler.Callback {
    static ActivityThreadHandlerHook instance = null;
    /**
     * The callback that was installed before this one; it stays null if there was none.
     */
    private Handler.Callback callback;
    public static int launchActivityCode;
    public static int executeTransactionCode;
    public static int relaunchActivityCode;
    public static int createServiceCode;

    /**
     * Re-entry guard: while one message is being handled, a nested call returns false at once so
     * the handler processes that message normally.
     */
    boolean handling ;
    public  ActivityThreadHandlerHook() {
        initCodes();
    }

    /**
     * A fresh instance is created unless this hook is already the installed callback. Any other
     * callback already installed is kept, so messages this hook does not consume are still passed
     * on to it.
     */
    public static ActivityThreadHandlerHook install() {
        final Handler mH = ref.android.app.ActivityThread.mH.get(CRuntime.activityThread);
        final Handler.Callback oldCb = ref.android.os.Handler.mCallback.get(mH);

        // Reusing an existing ActivityThreadHandlerHook keeps install repeatable; in that case
        // oldCb equals instance and nothing is reassigned, so the hook is never chained to itself.
        instance = oldCb instanceof ActivityThreadHandlerHook ? (ActivityThreadHandlerHook) oldCb : new ActivityThreadHandlerHook();
        if (oldCb != instance) {
            if (oldCb != null) instance.callback = oldCb;
            ref.android.os.Handler.mCallback.set(mH, instance);
        }
        return instance;
    }

    /**
     * A fallback number is used only when its reflected field is absent. An exception partway
     * leaves the remaining codes at their previous values, which are zero on first use.
     */
    private void initCodes() {
        try {
            launchActivityCode = ref.android.app.ActivityThread.H.LAUNCH_ACTIVITY != null ? ref.android.app.ActivityThread.H.LAUNCH_ACTIVITY.get() : 100;
            executeTransactionCode = ref.android.app.ActivityThread.H.EXECUTE_TRANSACTION != null ? ref.android.app.ActivityThread.H.EXECUTE_TRANSACTION.get() : 159;
            relaunchActivityCode = ref.android.app.ActivityThread.H.RELAUNCH_ACTIVITY != null ? ref.android.app.ActivityThread.H.RELAUNCH_ACTIVITY.get() : 160;
            createServiceCode = ref.android.app.ActivityThread.H.CREATE_SERVICE != null ? ref.android.app.ActivityThread.H.CREATE_SERVICE.get() : 114;
            if (ref.android.app.ActivityThread.H.BIND_SERVICE != null) {
                ref.android.app.ActivityThread.H.BIND_SERVICE.get().intValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (handling) return false;
        try {
            handling = true;
            // Both the transaction message and the launch message can carry a launch, so either
            // goes to AppManager. If it returns true, the message is consumed and the previous
            // callback never sees it.
            if(msg.what == executeTransactionCode || msg.what == launchActivityCode){
                if(AppManager.getInstance().handleLaunchActivity(msg)) return true;
            }else if(msg.what == relaunchActivityCode){
                // This message is not consumed: after AppManager is notified, it continues to the
                // previous callback and the handler.
                AppManager.getInstance().onActivityDestroy(msg.obj);
            }else if (msg.what == createServiceCode) {
                // Outside a plugin process, service creation is passed on untouched.
                if(CRuntime.isPluginProcess()){
                    if (ref.android.app.ActivityThread.CreateServiceData.info != null) {
                        ServiceInfo info = ref.android.app.ActivityThread.CreateServiceData.info.get(msg.obj);
                        // Services that are not our stubs are swallowed
                        if (!info.name.contains(ServiceStub.class.getName()) &&
                                !info.name.contains(VpnServiceStub.class.getName())
                        ) {
                            return true;
                        }
                        // A stub service is kept, but its package name is rewritten to the runtime
                        // package before the message continues.
                        info.packageName = CRuntime.packageName;
                    }
                }
            }
            return callback != null && callback.handleMessage(msg);
        } finally {
            // Clearing the flag in finally means a throwing handler cannot leave every later
            // message treated as re-entry.
            handling = false;
        }
    }
}
