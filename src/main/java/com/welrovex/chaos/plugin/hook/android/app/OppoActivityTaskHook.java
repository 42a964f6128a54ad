/*
 * Wraps the Oplus activity-task service in a proxy that keeps every ActivityTaskHook handler and
 * also makes two zoom-window calls return false. install resolves the singleton holder and the
 * live service, skips reinstalling when the service already is this proxy, and then stores the
 * proxy's interface in the singleton so later lookups return it.
 */
package com.welrovex.chaos.plugin.hook.android.app;

import android.os.Build;
import android.os.IInterface;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.plugin.hook.base.ConstantHook;

import ref.android.app.OplusActivityTaskManagerRef;
import ref.android.util.SingletonRef;

@RequiresApi(api = Build.VERSION_CODES.Q)
public class OppoActivityTaskHook extends ActivityTaskHook {
    public static OppoActivityTaskHook oppoInstance;

    OppoActivityTaskHook(IInterface origInterface) {
        super(origInterface, "activity_task_oppo");
    }

    public static void install() {
        // Without the singleton holder there is nowhere to place the proxy, so nothing is
        // installed.
        if (OplusActivityTaskManagerRef.IOplusActivityTaskManagerSingleton == null) {
            return;
        }
        if (OplusActivityTaskManagerRef.getInstance != null) {
            // getInstance is called, when resolvable, before getService, and its result is
            // discarded.
            OplusActivityTaskManagerRef.getInstance.invoke();
        }
        if (OplusActivityTaskManagerRef.getService == null) {
            return;
        }
        IInterface origInterface = OplusActivityTaskManagerRef.getService.invoke();
        if (origInterface == null) {
            return;
        }
        if (oppoInstance != null && oppoInstance.getProxy() == origInterface) {
            return;
        }
        oppoInstance = new OppoActivityTaskHook(origInterface);
        if (OplusActivityTaskManagerRef.IOplusActivityTaskManagerSingleton != null) {
            SingletonRef.mInstance.set(OplusActivityTaskManagerRef.IOplusActivityTaskManagerSingleton.get(), oppoInstance.getProxyBinder().getIntf());
        }
    }

    @Override
    public void registerHooks() {
        // The parent's handlers are registered first, then the two constant ones are added on top.
        super.registerHooks();
        putHook("registerZoomWindowObserver", new ConstantHook(false));
        putHook("isSupportZoomMode", new ConstantHook(false));
    }

    @Override
    public String getServiceName() {
        return "activity_task_oppo";
    }
}
