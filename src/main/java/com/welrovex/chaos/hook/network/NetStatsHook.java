/*
 * Hooks the netstats service for usage-stats sessions and usage callbacks, with a last-argument
 * hook and a first-argument hook respectively. isBypassed is overridden to report the hook as
 * bypassed.
 */
package com.welrovex.chaos.hook.network;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.FirstArgHook;
import com.welrovex.chaos.plugin.hook.base.LastArgHook;

import ref.android.net.INetworkStatsServiceStub;

@RequiresApi(Build.VERSION_CODES.M)
public class NetStatsHook extends BinderHook {

    public NetStatsHook() {
        super(INetworkStatsServiceStub.asInterface, "netstats");
    }

    public static void install() {
        new NetStatsHook();
    }

    @Override
    public void registerHooks() {
        putHook("openSessionForUsageStats", new LastArgHook());

        putHook("registerUsageCallback", new FirstArgHook());
    }

    @Override
    public String getServiceName() {
        return "netstats";
    }

    @Override
    public boolean isBypassed() {
        return true;
    }
}
