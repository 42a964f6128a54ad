package com.welrovex.chaos.app.proxy;

import android.os.RemoteException;

import com.welrovex.chaos.host.ServiceRegistry;
import com.welrovex.chaos.host.base.IHostService;
import com.welrovex.chaos.parcel.ChaosPackageInfo;

/**
 * Any process's handle on the host's package service: installs into the virtual space, package
 * queries, and the flags the splash screen hands on.
 */
public class ChaosPackageManager extends ServiceProxy<IHostService> {
    private static ChaosPackageManager sInstance;

    private ChaosPackageManager() {
        super(ServiceRegistry.PACKAGE);
    }

    public static synchronized ChaosPackageManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChaosPackageManager();
        }
        return sInstance;
    }

    /** 0 on success; 1 for the host itself, 2 for a package the device lacks, -1 when it fails. */
    public int installPackage(String packageName) {
        try {
            return getBase().installPackage(packageName);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public ChaosPackageInfo getPackageInfo(String packageName) {
        try {
            return getBase().getPackage(packageName);
        } catch (RemoteException e) {
            return null;
        }
    }

    public boolean isAppInstalled(String packageName) {
        try {
            return getBase().isInstalled(packageName);
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * The installed plugin's bit mode as the service detected it (CRuntime.get32BitFlag's
     * meaning: 1 for 32-bit, 0 for 64-bit; 2 while unknown).
     */
    public int getBitMode() {
        try {
            return getBase().getCacheMode();
        } catch (RemoteException e) {
            return 2;
        }
    }

    public void setMemberActive(boolean active) {
        try {
            getBase().setLocalFlag(active);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setExtraInfo(String extraInfo) {
        try {
            getBase().setUserId(extraInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setBugFlag(boolean flag) {
        try {
            getBase().setRedirectFlags(flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
