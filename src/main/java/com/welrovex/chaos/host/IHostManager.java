package com.welrovex.chaos.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Host-side queries about the real packages of the device.
 */
public interface IHostManager extends IInterface {
    String DESCRIPTOR = "com.welrovex.chaos.host.IHostManager";

    boolean isAppInstalled(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IHostManager {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHostManager asInterface(IBinder binder) {
            return BinderCalls.asInterface(binder, DESCRIPTOR, IHostManager.class);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return BinderCalls.onTransact(this, IHostManager.class, DESCRIPTOR, code, data, reply) || super.onTransact(code, data, reply, flags);
        }
    }
}
