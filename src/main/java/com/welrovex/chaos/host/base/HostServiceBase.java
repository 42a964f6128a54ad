package com.welrovex.chaos.host.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.host.BinderCalls;

/**
 * Binder base of the host's package service (registry name "package"): PackageCacheService
 * implements it, ChaosPackageManager calls it from any process.
 */
public abstract class HostServiceBase extends Binder implements IHostService {

    public HostServiceBase() {
        attachInterface(this, IHostService.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return BinderCalls.onTransact(this, IHostService.class, IHostService.DESCRIPTOR, code, data, reply) || super.onTransact(code, data, reply, flags);
    }
}
