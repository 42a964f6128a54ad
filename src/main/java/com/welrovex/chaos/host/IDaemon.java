/*
 * Defines a two-method binder contract with the Stub and Proxy pair that carries it between
 * processes. A service extends Stub, and a client gets either that Stub or a Proxy from
 * Stub.asInterface. A Proxy call writes the interface token into a pooled parcel and sends a
 * numbered transaction. Stub.onTransact checks the token, runs the method and writes a
 * no-exception marker and then the result, which the Proxy reads back in that order. The only
 * shared state is the static defaultImpl fallback, which is used when transact reports the code
 * was not handled.
 */
package com.welrovex.chaos.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface. The codes Stub.onTransact dispatches on and the codes Proxy sends must match:
 * 1 is isRunning and 2 is getVersion.
 */
public interface IDaemon extends IInterface {

    boolean isRunning() throws RemoteException;

    int getVersion() throws RemoteException;

    abstract class Stub extends Binder implements IDaemon {
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process finds it and asInterface can return the Stub without a proxy.
            this.attachInterface(this, "com.welrovex.chaos.host.IDaemon");
        }

        public static IDaemon asInterface(IBinder binder) {
            if (null == binder) {
                return null;
            }

            // A caller in the same process gets the Stub itself and skips parceling; any other
            // binder is wrapped in a Proxy.
            IInterface local = binder.queryLocalInterface("com.welrovex.chaos.host.IDaemon");
            if (null != local && local instanceof IDaemon) {
                return (IDaemon) local;
            }
            return new Stub.Proxy(binder);
        }

        /**
         * Returns the static fallback that Proxy consults when a transaction is not handled. It is
         * null unless some code assigns Proxy.defaultImpl.
         */
        public static IDaemon getDefaultImpl() { return Stub.Proxy.defaultImpl; }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case 1: {
                    // Rejects a parcel whose first entry is not this descriptor, which Proxy
                    // always writes first.
                    data.enforceInterface("com.welrovex.chaos.host.IDaemon");
                    boolean isRunning = this.isRunning();
                    reply.writeNoException();
                    // The boolean crosses as an int, 1 for true and 0 for false, and Proxy reads
                    // any nonzero value as true.
                    reply.writeInt(isRunning ? 1 : 0);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.welrovex.chaos.host.IDaemon");
                    int iVer = this.getVersion();
                    reply.writeNoException();
                    reply.writeInt(iVer);
                    return true;
                }
                // Answers with the descriptor and checks no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.welrovex.chaos.host.IDaemon");
                    return true;
                }
            }

            // Codes other than 1, 2 and the interface query go to Binder's own handling, which
            // returns false for codes it does not recognize.
            return super.onTransact(code, data, reply, flags);
        }

        @Override public IBinder asBinder() { return this; }

        private static class Proxy implements IDaemon {
            private IBinder remote;

            Proxy(IBinder iBinder) { this.remote = iBinder; }

            /**
             * Static and public, so one fallback serves every Proxy of this interface, and any
             * code may set it.
             */
            public static IDaemon defaultImpl;

            @Override public boolean isRunning() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDaemon");
                    // transact returns false when the remote did not handle the code. The fallback
                    // then answers if one is set; otherwise the reply is read as usual.
                    if (!remote.transact(1, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().isRunning();
                        }
                    }

                    // Rethrows an exception the service wrote in place of the no-exception marker,
                    // so the int is read only after a normal reply.
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    // Runs on every path, including the fallback return and thrown exceptions, so
                    // both parcels go back to the pool.
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public int getVersion() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDaemon");
                    if (!remote.transact(2, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getVersion();
                        }
                    }

                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            /**
             * Returns the wrapped remote binder rather than the Proxy, so asInterface on it builds
             * a fresh Proxy to the same service.
             */
            @Override public IBinder asBinder() { return remote; }
        }

    }

}
