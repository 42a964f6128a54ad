/*
 * Puts a proxy of the battery-stats binder into the host SystemHealthManager's mBatteryStats
 * field. install creates the hook and writes getProxy() into that field when the field can be
 * reflected. registerHooks adds no per-method handlers, so any behavior comes from the BinderHook
 * base.
 */
package com.welrovex.chaos.hook.appops;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.health.SystemHealthManager;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;

import ref.android.os.health.SystemHealthManagerRef;
import ref.com.android.internal.app.IBatteryStatsStubRef;

@TargetApi(Build.VERSION_CODES.N)
public class BatteryStatsHook extends BinderHook {

    static BatteryStatsHook sInstance;

    public BatteryStatsHook(){
        super(IBatteryStatsStubRef.asInterface, "batterystats");
    }

    public static void install(){
        SystemHealthManager systemHealthManager;

        sInstance = new BatteryStatsHook();
        // When the field cannot be reflected, sInstance is still created but the manager keeps its
        // original service.
        if(SystemHealthManagerRef.mBatteryStats != null) {
            systemHealthManager = (SystemHealthManager) CRuntime.hostContext.getSystemService("systemhealth");
            SystemHealthManagerRef.mBatteryStats.set(systemHealthManager, sInstance.getProxy());
        }
    }

    @Override
    public void registerHooks() {
    }

    @Override
    public String getServiceName() {
        return "batterystats";
    }


}
