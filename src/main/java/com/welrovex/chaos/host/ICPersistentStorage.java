/*
 * Defines a binder contract for a byte store that can be written, read back, flushed, and queried
 * for size and a timestamp, with enabled and persistent boolean flags, together with its stub and
 * proxy. PersistentStorageStub.asInterface gives callers either the in-process implementation or a
 * proxy over a remote binder. The transaction codes run from 1 to 7 but follow the order write,
 * readData, flush, getSize, getTimestamp, setPersistent, isEnabled rather than the declaration
 * order. Both sides must therefore use the numbers written in this file. Booleans travel as ints,
 * and byte arrays carry a length prefix that also lets null through.
 */
package com.welrovex.chaos.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICPersistentStorage extends IInterface {

    boolean isEnabled() throws RemoteException;

    byte[] readData() throws RemoteException;

    int getSize() throws RemoteException;

    void setPersistent(boolean persistent) throws RemoteException;

    long getTimestamp() throws RemoteException;

    void flush() throws RemoteException;

    /**
     * The int the implementation returns is written back unchanged and read by the proxy after the
     * exception slot.
     */
    int write(byte[] bytes) throws RemoteException;

    /**
     * The receiving side. A concrete subclass implements the seven operations, and an instance of
     * it is the Binder handed to clients.
     */
    public static abstract class PersistentStorageStub extends Binder implements ICPersistentStorage {
        public PersistentStorageStub() {
            // Registering under the descriptor lets asInterface in the same process return this
            // object directly, with no parceling.
            this.attachInterface(this, "com.welrovex.chaos.host.ICPersistentStorage");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Null gives null. A local binder with this descriptor yields its implementation, and any
         * other binder is wrapped in a new proxy on each call.
         */
        public static ICPersistentStorage asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface local = binder.queryLocalInterface("com.welrovex.chaos.host.ICPersistentStorage");
                return (local != null && local instanceof ICPersistentStorage ? (ICPersistentStorage) local : new PersistentStorageProxy(binder));
            }
        }

        /**
         * Returns the shared static fallback, which is null unless assigned. It is used only when
         * a proxy's transact returns false.
         */
        public static ICPersistentStorage getDefaultImpl() {
            return PersistentStorageProxy.defaultImpl;
        }

        /**
         * Each listed code other than INTERFACE_TRANSACTION checks the token with
         * enforceInterface, which throws SecurityException on a mismatch, before reading
         * arguments.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.welrovex.chaos.host.ICPersistentStorage");
                    return true;
                case 1: // write
                    data.enforceInterface("com.welrovex.chaos.host.ICPersistentStorage");
                    // createByteArray returns null when the proxy wrote a null array, shown by a
                    // length of -1, so the implementation must accept null.
                    int result = this.write(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 2: // readData
                    data.enforceInterface("com.welrovex.chaos.host.ICPersistentStorage");
                    byte[] bytes = this.readData();
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                case 3: // flush
                    data.enforceInterface("com.welrovex.chaos.host.ICPersistentStorage");
                    this.flush();
                    reply.writeNoException();
                    return true;
                case 4: // getSize
                    data.enforceInterface("com.welrovex.chaos.host.ICPersistentStorage");
                    // result is declared under case 1, but the switch body is a single scope, so
                    // case 4 can assign it even though case 1 never ran.
                    result = this.getSize();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 5: // getTimestamp
                    data.enforceInterface("com.welrovex.chaos.host.ICPersistentStorage");
                    long timestamp = this.getTimestamp();
                    reply.writeNoException();
                    // The timestamp is sent as a full 64-bit long, and the proxy reads it back
                    // with readLong.
                    reply.writeLong(timestamp);
                    return true;
                case 6: // setPersistent
                    data.enforceInterface("com.welrovex.chaos.host.ICPersistentStorage");
                    // The int becomes a boolean, with any nonzero value counting as true.
                    this.setPersistent(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 7: // isEnabled
                    data.enforceInterface("com.welrovex.chaos.host.ICPersistentStorage");
                    boolean enabled = this.isEnabled();
                    reply.writeNoException();
                    // Encoded as 1 or 0, and the proxy's isEnabled treats any nonzero value as
                    // true.
                    reply.writeInt(enabled ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The client side. It wraps the remote binder and turns each method into one transaction
         * that waits for its reply.
         */
        private static class PersistentStorageProxy implements ICPersistentStorage {
            /**
             * Static, so a single fallback is shared by all proxies of this interface.
             */
            public static ICPersistentStorage defaultImpl;
            private IBinder remote;

            PersistentStorageProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPersistentStorage");
                    // Stays false unless the reply's int is nonzero.
                    boolean enabled = false;
                    // This is the negated form of the rule the other proxy methods use. The
                    // fallback is taken only when transact returns false and a defaultImpl exists;
                    // any other outcome reads the reply.
                    if (!this.remote.transact(7, data, reply, 0) && PersistentStorageStub.getDefaultImpl() != null) {
                        return PersistentStorageStub.getDefaultImpl().isEnabled();
                    }

                    reply.readException();
                    if (reply.readInt() != 0) {
                        enabled = true;
                    }

                    return enabled;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] readData() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPersistentStorage");
                    if (!this.remote.transact(2, data, reply, 0) && PersistentStorageStub.getDefaultImpl() != null) {
                        return PersistentStorageStub.getDefaultImpl().readData();
                    } else {
                        reply.readException();
                        // A -1 length from the stub's writeByteArray(null) yields null here rather
                        // than an empty array.
                        return reply.createByteArray();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getSize() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPersistentStorage");
                    if (!this.remote.transact(4, data, reply, 0) && PersistentStorageStub.getDefaultImpl() != null) {
                        return PersistentStorageStub.getDefaultImpl().getSize();
                    } else {
                        reply.readException();
                        return reply.readInt();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPersistent(boolean persistent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPersistentStorage");
                    data.writeInt(persistent ? 1 : 0);
                    // If transact succeeds, or there is no fallback, readException surfaces any
                    // remote failure. Otherwise defaultImpl receives the same flag.
                    if (this.remote.transact(6, data, reply, 0) || PersistentStorageStub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    PersistentStorageStub.getDefaultImpl().setPersistent(persistent);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getTimestamp() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPersistentStorage");
                    if (!this.remote.transact(5, data, reply, 0) && PersistentStorageStub.getDefaultImpl() != null) {
                        return PersistentStorageStub.getDefaultImpl().getTimestamp();
                    } else {
                        reply.readException();
                        // Reads the long that the stub's getTimestamp case wrote after the
                        // exception slot.
                        return reply.readLong();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void flush() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPersistentStorage");
                    if (this.remote.transact(3, data, reply, 0) || PersistentStorageStub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    PersistentStorageStub.getDefaultImpl().flush();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int write(byte[] bytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPersistentStorage");
                    // writeByteArray records the length before the bytes, with -1 for null, which
                    // the stub's createByteArray uses to rebuild either the array or null.
                    data.writeByteArray(bytes);
                    if (this.remote.transact(1, data, reply, 0) || PersistentStorageStub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }

                    return PersistentStorageStub.getDefaultImpl().write(bytes);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
