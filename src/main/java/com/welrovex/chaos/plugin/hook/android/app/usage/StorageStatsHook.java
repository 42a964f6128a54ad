package com.welrovex.chaos.plugin.hook.android.app.usage;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.ArgIndicesHook;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;

import ref.android.app.storage.StorageStatsManagerStub;

/**
 *
 * 文件大小统计
 */
@RequiresApi(Build.VERSION_CODES.O)
public class StorageStatsHook extends BinderHook {

    public StorageStatsHook() {
        super(StorageStatsManagerStub.asInterface, "storagestats");
    }

    public static void install() {
        // When the stub factory is unavailable, no hook is created, and storage-stats calls go to
        // the service untouched.
        if (StorageStatsManagerStub.asInterface != null) {
            new StorageStatsHook();
        }
    }

    @Override
    public String getServiceName() {
        return Context.STORAGE_STATS_SERVICE;
    }


    @Override
    public void registerHooks() {
        // Both index 1 and index 3 are rewritten; each is replaced only when it is null or a
        // String.
        putHook("queryStatsForPackage", new ArgIndicesHook(1, 3));
        // Quota support is always reported as false; the service is never asked.
        putHook("isQuotaSupported", new ConstantHook(false));
        putHook("getTotalBytes", new ArgIndexHook(1));
        putHook("getFreeBytes", new ArgIndexHook(1));
        putHook("getCacheBytes", new ArgIndexHook(1));
        putHook("getCacheQuotaBytes", new ArgIndexHook(2));
        putHook("queryStatsForUid", new ArgIndexHook(2));
        putHook("queryStatsForUser", new ArgIndexHook(2));


        putHook("queryExternalStatsForUser", new ArgIndexHook(2));
        putHook("isReservedSupported", new ArgIndexHook(1));
    }
}
