package com.welrovex.chaos.plugin.hook.android.app.usage;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.LastArgHook;

import ref.android.app.UsageStatsManagerStub;

/**
 * 应用使用情况统计
 *
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class UsageStatsHook extends BinderHook {
    static String serviceName = "usagestats";

    public UsageStatsHook() {
        super(UsageStatsManagerStub.asInterface, serviceName);
    }

    public static void install() {
        new UsageStatsHook();
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void registerHooks() {
        // The last argument is rewritten, whatever the arg count.
        putHook("queryEvents", new LastArgHook());
        putHook("queryUsageStats", new ArgIndexHook(3));

        putHook("queryConfigurationStats",new ArgIndexHook(3));

        putHook("queryEventsForPackage", new LastArgHook());
        // These return null without calling the service, so no events are queried and no observers
        // are registered or removed.
        putHook("queryEventsForUser", new ConstantHook(null));
        putHook("queryEventsForPackageForUser", new ConstantHook(null));

        // The rewritten index depends on FeatureFlags: 1 when standby buckets are supported, 0
        // otherwise.
        putHook("getAppStandbyBuckets",new ArgIndexHook(FeatureFlags.isStandbyBucketSupported() ? 1: 0));

        putHook("registerAppUsageObserver",new ConstantHook(null));
        putHook("unregisterAppUsageObserver",new ConstantHook(null));
        putHook("whitelistAppTemporarily",new ConstantHook(null));
    }
}
