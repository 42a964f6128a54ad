/*
 * Serves the AppThreadProxy calls inside a plugin process as a lazily created singleton and passes
 * each one on to AppManager or ServiceStubManager. Most calls first run checkInitialized, which
 * throws until setPackageCompat has recorded a package for a uid equal to CRuntime.uid;
 * getProviderBinder and getServices skip that check. resetState clears the package and ready
 * flags, and reconnect replays setPackageCompat with the values already in CRuntime. markReady
 * sets the ready flag, again only after the package is set.
 */
package com.welrovex.chaos.plugclient;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.parcel.ParcelableComponent;
import com.welrovex.chaos.app.proxy.AppManager;
import com.welrovex.chaos.app.proxy.PluginInitializer;
import com.welrovex.chaos.plugclient.setup.ProcessSetup;
import com.welrovex.chaos.plugclient.setup.window.LayoutParamsFilter;
import com.welrovex.chaos.plugin.stub.service.ServiceStubManager;

import java.util.List;

import ref.android.ddm.AppNameHandle;
import ref.android.os.ProcessRef;
import ref.com.android.internal.content.ReferrerIntent;

public class Config extends AppThreadProxy.Stub {
    /**
     * volatile, so the double-checked locking in getInstance never hands out a reference before
     * construction finishes.
     */
    static volatile Config sInstance;
    boolean mPackageSet = false;
    private boolean ready;

    public Config() {
        // PluginInitializer runs only when CRuntime reports a plugin process, once for each Config
        // constructed.
        if (CRuntime.isPluginProcess()) {
            PluginInitializer.initialize();
        }
    }

    private void checkInitialized() {
        // Reads mPackageSet under the same lock that setPackageCompat and resetState write it
        // under.
        synchronized (this) {
            if (!this.mPackageSet) {
                throw new RuntimeException("插件进程未初始化!");
            }
        }
    }

    public static Config initWithPackage(int uid, String packageName, String processName) {
        // setPackageCompat ignores the values when uid differs from CRuntime.uid, and the
        // singleton is returned either way.
        getInstance().setPackageCompat(uid, packageName, processName);
        return getInstance();
    }

    public static Config getInstance() {
        if (sInstance == null) {
            synchronized (Config.class) {
                if (sInstance == null) {
                    sInstance = new Config();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void finishActivity(IBinder token) {
        checkInitialized();
        AppManager.getInstance().finishActivity(token);
    }

    @Override
    public boolean startActivities(IBinder token, Intent[] intents, Bundle options) {
        checkInitialized();
        return AppManager.getInstance().startActivitiesForRecord(token, intents, options);
    }

    @Override
    public IBinder getProviderBinder(ProviderInfo providerInfo) {
        // Does not call checkInitialized, so this works before the package is set.
        return AppManager.getInstance().getProviderBinder(providerInfo);
    }

    @Override
    public void deliverNewIntent(IBinder token, String reason, Intent intent) {
        checkInitialized();
        // The intent and reason are wrapped by ReferrerIntent.ctor before AppManager delivers
        // them.
        AppManager.getInstance().deliverNewIntent(token, ReferrerIntent.ctor.newInstance(intent, reason));
    }

    @Override
    public void attachAppThread(AppThreadProxy plugInterface, IBinder binderService) {
        checkInitialized();
        try {
            // Any exception from ServiceStubManager is dropped, so the remote caller still gets a
            // normal reply.
            ServiceStubManager.getInstance().attachAppThread(plugInterface, binderService);
        } catch (Exception unused) {
        }
    }

    @Override
    public boolean startActivityFromRecord(IBinder token, Intent intent, Bundle options) {
        checkInitialized();
        return AppManager.getInstance().startActivityForRecord(token, intent, options);
    }

    public void killSelf() {
        System.exit(0);
    }

    @Override
    public void dispatchBroadcast(ComponentName componentName, ParcelableComponent parcelableComponent, Intent intent) {
        checkInitialized();
        AppManager.getInstance().dispatchReceiver(componentName, parcelableComponent, intent);
    }

    public void setPackageCompat(int uid, String packageName, String processName) {
        synchronized (this) {
            // A uid other than CRuntime.uid is ignored. Nothing is recorded, and
            // mPackageSet keeps its previous value.
            if (CRuntime.uid != uid) {
                return;
            }
            this.mPackageSet = true;
            CRuntime.uid = uid;
            CRuntime.plugPkg = packageName;
            CRuntime.plugProcess = processName;
            // Each reflected hook is skipped when its field is null; when present, each is given
            // plugProcess.
            if (ProcessRef.setArgV0 != null) {
                ProcessRef.setArgV0.invoke(CRuntime.plugProcess);
            }
            if (AppNameHandle.setAppName != null) {
                AppNameHandle.setAppName.invoke(CRuntime.plugProcess, 0);
            }
            // Process setup and the layout filter run after CRuntime holds the new package and
            // process name, and they run again on every accepted call, including reconnect.
            ProcessSetup.getInstance().setup();
            LayoutParamsFilter.install();
            android.os.Process.myPid();
        }
    }

    @Override
    public List getServices() {
        return ServiceStubManager.getInstance().getServices();
    }

    /**
     * Forgets the package this process was given; calls that need it throw until reconnect.
     */
    public void resetState() {
        synchronized (this) {
            this.mPackageSet = false;
            this.ready = false;
        }
    }

    /**
     * Sets this process up again with the uid, package and process name it already holds.
     */
    public void reconnect() {
        // CRuntime.uid is passed back to itself, so the uid check in setPackageCompat passes and
        // the whole setup runs again.
        setPackageCompat(CRuntime.uid, CRuntime.plugPkg, CRuntime.plugProcess);
    }

    public boolean isPackageSet() {
        return this.mPackageSet;
    }

    public boolean isReady() {
        return this.ready;
    }

    public int markReady() {
        // Throws when the package is not set, which leaves ready false; otherwise it always
        // returns 0.
        checkInitialized();
        this.ready = true;
        return 0;
    }

    @Override
    public boolean checkService(ComponentName componentName, int callingPid) {
        checkInitialized();
        return ServiceStubManager.getInstance().checkService(componentName, callingPid);
    }

    @Override
    public void registerService(AppThreadProxy plugInterface, IBinder binderService, ComponentName token) {
        checkInitialized();
        // The argument order changes here: ServiceStubManager takes the component first.
        ServiceStubManager.getInstance().registerService(token, plugInterface, binderService);
    }
}
