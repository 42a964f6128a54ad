package com.welrovex.chaos.plugin.hook.base;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.hook.account.AccountManagerHook;
import com.welrovex.chaos.hook.appops.AppOpsHook;
import com.welrovex.chaos.hook.appops.BatteryStatsHook;
import com.welrovex.chaos.hook.audio.AudioManagerHook;
import com.welrovex.chaos.hook.audio.MediaRouterHook;
import com.welrovex.chaos.hook.audio.session.MediaSessionHook;
import com.welrovex.chaos.hook.autofill.AutofillHook;
import com.welrovex.chaos.hook.clipboard.DataBlockHook;
import com.welrovex.chaos.hook.clipboard.SemClipboardHook;
import com.welrovex.chaos.hook.inputmethod.InputMethodHook;
import com.welrovex.chaos.hook.network.ConnectivityHook;
import com.welrovex.chaos.hook.network.NetStatsHook;
import com.welrovex.chaos.hook.network.TetheringHook;
import com.welrovex.chaos.hook.network.vpn.VpnManagementHook;
import com.welrovex.chaos.hook.permission.PermissionManagerHook;
import com.welrovex.chaos.hook.persistentdata.PersistentDataBlockHook;
import com.welrovex.chaos.hook.storage.MountHook;
import com.welrovex.chaos.hook.storage.StorageMountHook;
import com.welrovex.chaos.hook.window.GraphicsStatsHook;
import com.welrovex.chaos.hook.window.WindowManagerHook;
import com.welrovex.chaos.plugin.hook.android.app.ActivityTaskHook;
import com.welrovex.chaos.plugin.hook.android.app.AlarmHook;
import com.welrovex.chaos.plugin.hook.android.app.NotificationHook;
import com.welrovex.chaos.plugin.hook.android.app.OppoActivityTaskHook;
import com.welrovex.chaos.plugin.hook.android.app.SearchHook;
import com.welrovex.chaos.plugin.hook.android.app.UriGrantsHook;
import com.welrovex.chaos.plugin.hook.android.app.backup.BackupHook;
import com.welrovex.chaos.plugin.hook.android.app.devicepolicy.DevicePolicyHook;
import com.welrovex.chaos.plugin.hook.android.app.jobscheduler.JobSchedulerHook;
import com.welrovex.chaos.plugin.hook.android.app.role.RoleHook;
import com.welrovex.chaos.plugin.hook.android.app.slice.SliceHook;
import com.welrovex.chaos.plugin.hook.android.app.usage.StorageStatsHook;
import com.welrovex.chaos.plugin.hook.android.app.usage.UsageStatsHook;

/**
 * The one list of system-service hooks the cloned app's process installs (apphook.AppHooks calls
 * installAll). Hooks whose install checks the platform itself are called on every level; the
 * others only from the level their class requires. ActivityThreadHandlerHook and
 * ActivityClientHook are installed by AppManager, the activity and package manager hooks by
 * AppHooks.
 */
public class SystemServiceHooks {

    public static void installAll() {
        WindowManagerHook.install();
        AppOpsHook.install();
        AudioManagerHook.install();
        MediaRouterHook.install();
        MediaSessionHook.install();
        ConnectivityHook.install();
        InputMethodHook.install();
        AlarmHook.install();
        SearchHook.install();
        BackupHook.install();
        DevicePolicyHook.install();
        UsageStatsHook.install();
        NotificationHook.install();
        JobSchedulerHook.install();
        AccountManagerHook.install();
        PersistentDataBlockHook.install();
        MountHook.install();
        PermissionManagerHook.install();
        ActivityTaskHook.install();
        AutofillHook.install();
        SliceHook.install();
        // OEM services: each skips itself where its service or class is absent.
        SemClipboardHook.install();
        DataBlockHook.install();
        OppoActivityTaskHook.install();
        if (FeatureFlags.isAtLeastM()) {
            GraphicsStatsHook.install();
            NetStatsHook.install();
        }
        if (FeatureFlags.isAtLeastN()) {
            BatteryStatsHook.install();
        }
        if (FeatureFlags.isAtLeastO()) {
            StorageMountHook.install();
            StorageStatsHook.install();
        }
        if (FeatureFlags.isAtLeastQ()) {
            RoleHook.install();
            UriGrantsHook.install();
        }
        if (FeatureFlags.isAtLeastR()) {
            TetheringHook.install();
            VpnManagementHook.install();
        }
    }
}
