/*
 * Defines a one-method binder contract that maps a service name to an IBinder, with a stub for the
 * serving side and a proxy for callers. asInterface returns the local implementation within the
 * same process, or a proxy otherwise. The proxy writes the token and the name under code 1, and
 * the stub replies with the binder, which may be null.
 */
package com.welrovex.chaos.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICServiceFetcher extends IInterface {

    IBinder getService(String name) throws RemoteException;

    /**
     * A concrete subclass provides getService, and an instance of it is the Binder handed to
     * callers.
     */
    public static abstract class ServiceFetcherStub extends Binder implements ICServiceFetcher {
        public ServiceFetcherStub() {
            this.attachInterface(this, "com.welrovex.chaos.host.ICServiceFetcher");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Null gives null. A local binder yields its own implementation, and any other binder is
         * wrapped in a new proxy.
         */
        public static ICServiceFetcher asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface local = binder.queryLocalInterface("com.welrovex.chaos.host.ICServiceFetcher");
                return (local != null && local instanceof ICServiceFetcher ? (ICServiceFetcher) local : new ServiceFetcherProxy(binder));
            }
        }

        public static ICServiceFetcher getDefaultImpl() {
            return ServiceFetcherProxy.defaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.welrovex.chaos.host.ICServiceFetcher");
                    return true;
                case 1: // getService
                    data.enforceInterface("com.welrovex.chaos.host.ICServiceFetcher");
                    IBinder service = this.getService(data.readString());
                    reply.writeNoException();
                    // A null result is written as a null binder, so callers receive null rather
                    // than an error.
                    reply.writeStrongBinder(service);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ServiceFetcherProxy implements ICServiceFetcher {
            public static ICServiceFetcher defaultImpl;
            private IBinder remote;

            ServiceFetcherProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public IBinder getService(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICServiceFetcher");
                    data.writeString(name);
                    // The reply is read if transact returns true or no fallback exists. Only a
                    // false return with a defaultImpl set delegates the lookup to it.
                    if (this.remote.transact(1, data, reply, 0) || ServiceFetcherStub.getDefaultImpl() == null) {
                        reply.readException();
                        // Returns the raw binder; turning it into a typed interface is left to the
                        // caller.
                        return reply.readStrongBinder();
                    } else {
                        return ServiceFetcherStub.getDefaultImpl().getService(name);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
