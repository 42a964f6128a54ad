package com.welrovex.chaos.host.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.welrovex.chaos.host.BinderCalls;
import com.welrovex.chaos.parcel.ChaosPackageInfo;
import com.welrovex.chaos.parcel.ReceiverInfo;

import java.util.List;

/**
 * The host's package service as other processes call it (registry name "package").
 */
public interface IHostService extends IInterface {
    String DESCRIPTOR = "com.welrovex.chaos.host.base.IHostService";

    int installPackage(String packageName) throws RemoteException;

    boolean removePackage(String packageName) throws RemoteException;

    boolean isInstalled(String packageName) throws RemoteException;

    ChaosPackageInfo getPackage(String packageName) throws RemoteException;

    int getPackageCount() throws RemoteException;

    // fills packages (in this process only) when the revision moved past sinceRevision
    int getPackagesSince(int sinceRevision, List<ChaosPackageInfo> packages) throws RemoteException;

    List<ReceiverInfo> getReceivers(String packageName, String action) throws RemoteException;

    int getCacheMode() throws RemoteException;

    boolean isIoRedirectEnabled() throws RemoteException;

    boolean isAndroidIdFixEnabled() throws RemoteException;

    boolean isDebugEnabled() throws RemoteException;

    void setRedirectFlags(boolean flag) throws RemoteException;

    void setLocalFlag(boolean isLocal) throws RemoteException;

    void setUserId(String id) throws RemoteException;

    String getUserId() throws RemoteException;

    void reportEvent(String packageName, String eventName, String message) throws RemoteException;

    class Stub {
        public static IHostService asInterface(IBinder binder) {
            return BinderCalls.asInterface(binder, DESCRIPTOR, IHostService.class);
        }
    }
}
