package com.welrovex.chaos.host;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What a stub service hands out on bind: the plugin service's component and the binder its
 * onBind returned.
 */
public interface IServiceProxy extends IInterface {
    String DESCRIPTOR = "com.welrovex.chaos.host.IServiceProxy";

    ComponentName getComponent() throws RemoteException;

    IBinder getIntf() throws RemoteException;

    abstract class Stub extends Binder implements IServiceProxy {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceProxy asInterface(IBinder binder) {
            return BinderCalls.asInterface(binder, DESCRIPTOR, IServiceProxy.class);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return BinderCalls.onTransact(this, IServiceProxy.class, DESCRIPTOR, code, data, reply) || super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Unwraps a binder received from a stub service; any other binder is passed through as is.
     */
    class ServiceBinderWrapper {
        private final IBinder binder;

        private ServiceBinderWrapper(IBinder binder) {
            this.binder = binder;
        }

        public static ServiceBinderWrapper wrap(IBinder binder) {
            return new ServiceBinderWrapper(binder);
        }

        public IBinder getIntf() throws RemoteException {
            if (binder != null && DESCRIPTOR.equals(binder.getInterfaceDescriptor())) {
                return Stub.asInterface(binder).getIntf();
            }
            return binder;
        }
    }
}
