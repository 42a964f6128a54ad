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

/**
 * Plugin-process end of AppThreadProxy. Most calls require setPackageCompat to have accepted this
 * process's uid first, but getProviderBinder and getServices do not check.
 */
public class Config extends AppThreadProxy.Stub {
    static volatile Config sInstance;
    boolean mPackageSet = false;
    private boolean ready;

    /**
     * Plugin setup runs only when CRuntime reports a plugin process.
     */
    public Config() {
        if (CRuntime.isPluginProcess()) {
            PluginInitializer.initialize();
        }
    }

    /**
     * Throws until setPackageCompat succeeds. The lock pairs with the one in setPackageCompat, so
     * a flag set there is visible here.
     */
    private void checkInitialized() {
        synchronized (this) {
            if (!this.mPackageSet) {
                throw new RuntimeException("插件进程未初始化!");
            }
        }
    }

    /**
     * Arguments are the uid, package name and process name, passed through unchanged.
     */
    public static Config initWithPackage(int i, String str, String str2) {
        getInstance().setPackageCompat(i, str, str2);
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
    public void finishActivity(IBinder finishActivity) {
        checkInitialized();
        AppManager.getInstance().finishActivity(finishActivity);
    }

    @Override
    public boolean startActivities(IBinder iBinder, Intent[] intentArr, Bundle bundle) {
        checkInitialized();
        return AppManager.getInstance().startActivitiesForRecord(iBinder, intentArr, bundle);
    }

    @Override
    public IBinder getProviderBinder(ProviderInfo providerInfo) {
        if (providerInfo != null) {
            String str = providerInfo.authority;
        }
        int i = CRuntime.uid;
        String str2 = CRuntime.plugProcess;
        return AppManager.getInstance().getProviderBinder(providerInfo);
    }

    @Override
    public void deliverNewIntent(IBinder iBinder, String str, Intent intent) {
        checkInitialized();
        // The reason string travels with the intent as a ReferrerIntent, built through a reflected
        // constructor.
        AppManager.getInstance().deliverNewIntent(iBinder, ReferrerIntent.ctor.newInstance(intent, str));
    }

    @Override
    public void attachAppThread(AppThreadProxy plugInterface, IBinder binderService) {
        checkInitialized();
        // Any exception from the service manager is dropped, so the remote caller still gets a
        // normal reply.
        try {
            ServiceStubManager.getInstance().attachAppThread(plugInterface, binderService);
        } catch (Exception unused) {
        }
    }

    @Override
    public boolean startActivityFromRecord(IBinder iBinder, Intent intent, Bundle bundle) {
        checkInitialized();
        return AppManager.getInstance().startActivityForRecord(iBinder, intent, bundle);
    }

    public void killSelf() {
        int i = CRuntime.uid;
        String str = CRuntime.plugProcess;
        String str2 = CRuntime.plugPkg;
        // Ends the whole process with status 0.
        System.exit(0);
    }

    @Override
    public void dispatchBroadcast(ComponentName componentName, ParcelableComponent parcelableComponent, Intent intent) {
        checkInitialized();
        AppManager.getInstance().dispatchReceiver(componentName, parcelableComponent, intent);
    }

    public void setPackageCompat(int i, String str, String str2) {
        synchronized (this) {
            // A uid other than CRuntime.uid is ignored. Nothing is recorded, and
            // mPackageSet keeps its previous value.
            if (CRuntime.uid != i) {
                int expected = CRuntime.uid;
                int current = CRuntime.uid;
                return;
            }
            this.mPackageSet = true;
            CRuntime.uid = i;
            CRuntime.plugPkg = str;
            CRuntime.plugProcess = str2;
            // Each reflected hook is used only if it resolved, and a null one is skipped.
            // processName is assigned above so these hooks see the new value.
            if (ProcessRef.setArgV0 != null) {
                ProcessRef.setArgV0.invoke(CRuntime.plugProcess);
            }
            if (AppNameHandle.setAppName != null) {
                AppNameHandle.setAppName.invoke(CRuntime.plugProcess, 0);
            }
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
        setPackageCompat(CRuntime.uid, CRuntime.plugPkg, CRuntime.plugProcess);
    }

    public boolean isPackageSet() {
        return this.mPackageSet;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Always returns 0, and throws instead if the package was never set.
     */
    public int markReady() {
        checkInitialized();
        this.ready = true;
        return 0;
    }

    @Override
    public boolean checkService(ComponentName componentName, int i) {
        checkInitialized();
        return ServiceStubManager.getInstance().checkService(componentName, i);
    }

    @Override
    public void registerService(AppThreadProxy plugInterface, IBinder binderService, ComponentName token) {
        checkInitialized();
        ServiceStubManager.getInstance().registerService(token, plugInterface, binderService);
    }
}
