/*
 * Intercepts calls on the backup service binder, obtained through IBackupManagerStub.asInterface,
 * by mapping interface method names to hook objects in methodHooks. Most entries are ConstantHook
 * instances holding null, false, true or an empty String array, while getCurrentTransport gets its
 * own MethodHook subclass. install only constructs an instance and keeps no reference to it.
 */
package com.welrovex.chaos.plugin.hook.android.app.backup;

import android.content.Context;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

import ref.android.app.backup.IBackupManagerStub;

public class BackupHook extends BinderHook {

    public BackupHook() {
        super(IBackupManagerStub.asInterface, Context.BACKUP_SERVICE);
    }

    public static void install() {
        new BackupHook();
    }

    @Override
    public void registerHooks() {
        methodHooks.put("dataChanged", new ConstantHook(null));
        methodHooks.put("clearBackupData", new ConstantHook(null));
        methodHooks.put("agentConnected", new ConstantHook(null));
        methodHooks.put("agentDisconnected", new ConstantHook(null));
        methodHooks.put("restoreAtInstall", new ConstantHook(null));
        methodHooks.put("setBackupEnabled", new ConstantHook(null));
        methodHooks.put("setAutoRestore", new ConstantHook(null));
        methodHooks.put("setBackupProvisioned", new ConstantHook(null));
        methodHooks.put("backupNow", new ConstantHook(null));
        methodHooks.put("fullBackup", new ConstantHook(null));
        methodHooks.put("fullTransportBackup", new ConstantHook(null));
        methodHooks.put("fullRestore", new ConstantHook(null));
        methodHooks.put("acknowledgeFullBackupOrRestore", new ConstantHook(null));
        methodHooks.put("getCurrentTransport", new CurrentTransportHook());
        methodHooks.put("listAllTransports", new ConstantHook(new String[0]));
        methodHooks.put("selectBackupTransport", new ConstantHook(null));
        // The false here and from hasBackupPassword report that backup is off and no password is
        // set, while setBackupPassword reports success.
        methodHooks.put("isBackupEnabled", new ConstantHook(false));
        methodHooks.put("setBackupPassword", new ConstantHook(true));
        methodHooks.put("hasBackupPassword", new ConstantHook(false));
        methodHooks.put("beginRestoreSession", new ConstantHook(null));
        methodHooks.put("selectBackupTransportAsync", new ConstantHook(null));
        // updateTransportAttributes is registered only from P on and the per-user variant only
        // from Q on, while getAvailableRestoreTokenForUser is registered on every version.
        if (FeatureFlags.isAtLeastP()) {
            methodHooks.put("updateTransportAttributes", new ConstantHook(null));
        }
        if (FeatureFlags.isAtLeastQ()) {
            methodHooks.put("updateTransportAttributesForUser", new ConstantHook(null));
        }
        methodHooks.put("getAvailableRestoreTokenForUser", new ConstantHook(null));
    }

    @Override
    public String getServiceName() {
        return Context.BACKUP_SERVICE;
    }

    // Replaces the call without setting a result
    private class CurrentTransportHook extends MethodHook {
        /**
         * Unlike the ConstantHook entries it holds no value, and shouldReplace ignores who, method
         * and args.
         */
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            return true;
        }
    }
}
