/*
 * Defines a binder contract for managing install sessions and packages held by a host process,
 * with a stub that decodes incoming calls and a proxy that encodes outgoing ones. Callers get an
 * ICPackageInstaller from PackageInstallerStub.asInterface. In the same process this is the stub's
 * own implementation. Elsewhere it is a proxy that writes the interface token and arguments into a
 * Parcel, sends them under a fixed code from 1 to 12, and reads back an exception slot and any
 * result. The stub's onTransact checks the token, reads the arguments in the proxy's write order,
 * calls the abstract method and writes the reply. Both sides must agree on codes and argument
 * order, and the static defaultImpl on the proxy is used only when the remote side reports a call
 * as unhandled.
 */
package com.welrovex.chaos.host;

import android.content.IntentSender;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageInstallerSession;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.parcel.InstallParams;
import com.welrovex.chaos.parcel.SessionInfo;

import java.util.List;

/**
 * Each method declares RemoteException because a proxy forwards it across the binder. A concrete
 * subclass of PackageInstallerStub supplies the real behavior.
 */
public interface ICPackageInstaller extends IInterface {

    void setFlag(int sessionId, boolean flag) throws RemoteException;

    void registerCallback(IPackageInstallerCallback callback) throws RemoteException;

    List<SessionInfo> getPackageList() throws RemoteException;

    SessionInfo getPackageInfo(int sessionId) throws RemoteException;

    /**
     * The session comes back to a remote caller as a binder, so the caller talks to it through
     * IPackageInstallerSession rather than holding the object itself.
     */
    IPackageInstallerSession createSession(int sessionId, String name) throws RemoteException;

    void uninstall(String packageName, IntentSender sender) throws RemoteException;

    List<SessionInfo> getPackageSessions(String packageName) throws RemoteException;

    void updateSessionIcon(int sessionId, Bitmap icon, String name) throws RemoteException;

    void setAppLabel(int sessionId, String label, String name) throws RemoteException;

    /**
     * The returned int is passed back unchanged to the proxy caller as the last value in the
     * reply.
     */
    int installPackage(InstallParams params, String name, String value) throws RemoteException;

    void abandonSession(int sessionId, String name) throws RemoteException;

    void registerCallbackForPackage(IPackageInstallerCallback callback, String packageName) throws RemoteException;

    /**
     * The receiving side. A concrete subclass implements the twelve operations, and an instance of
     * it is the Binder handed out to clients.
     */
    public static abstract class PackageInstallerStub extends Binder implements ICPackageInstaller {
        public PackageInstallerStub() {
            // Registering this object under the descriptor lets queryLocalInterface find it. As a
            // result, asInterface in the same process returns this object and calls skip parceling
            // entirely.
            this.attachInterface(this, "com.welrovex.chaos.host.ICPackageInstaller");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Null in gives null out. A binder in this process that carries this descriptor yields its
         * local implementation as is. Any other binder, for example one received from another
         * process, is wrapped in a new proxy on every call.
         */
        public static ICPackageInstaller asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface local = binder.queryLocalInterface("com.welrovex.chaos.host.ICPackageInstaller");
                return (local != null && local instanceof ICPackageInstaller ? (ICPackageInstaller) local : new PackageInstallerProxy(binder));
            }
        }

        /**
         * Returns the static fallback kept on the proxy class, which is null unless assigned.
         * Proxies consult it only when transact returns false.
         */
        public static ICPackageInstaller getDefaultImpl() {
            return PackageInstallerProxy.defaultImpl;
        }

        /**
         * Decodes one incoming call. Every listed code except INTERFACE_TRANSACTION first checks
         * the interface token with enforceInterface, which throws SecurityException on a mismatch.
         * It then reads arguments in exactly the order the proxy wrote them. Returning true tells
         * the binder that the code was handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Declared before the switch so that case 11 leaves it null when the sender's presence
            // marker is zero.
            IntentSender sender = null;
            switch(code) {
                case 1: // PackageInstaller_installPackage
                    data.enforceInterface("com.welrovex.chaos.host.ICPackageInstaller");
                    InstallParams params = null;
                    // A nullable parcelable travels as an int marker followed by the object. Zero
                    // means absent and leaves params null.
                    if (data.readInt() != 0) {
                        params = InstallParams.CREATOR.createFromParcel(data);
                    }

                    // Java evaluates arguments left to right. The first readString therefore
                    // becomes name and the second becomes value, matching the proxy, which writes
                    // them after the params.
                    int mResult = this.installPackage(params, data.readString(), data.readString());
                    // writeNoException puts the success marker first. The proxy's readException
                    // consumes it before it reads the int result.
                    reply.writeNoException();
                    reply.writeInt(mResult);
                    return true;
                case 2: // PackageInstaller_updateSessionIcon
                    data.enforceInterface("com.welrovex.chaos.host.ICPackageInstaller");
                    int sessionId = data.readInt();
                    Bitmap bitmap = null;
                    // The icon uses the same presence marker, so a null Bitmap on the caller's
                    // side arrives here as null.
                    if (data.readInt() != 0) {
                        bitmap = Bitmap.CREATOR.createFromParcel(data);
                    }

                    this.updateSessionIcon(sessionId, bitmap, data.readString());
                    reply.writeNoException();
                    return true;
                case 3: // PackageInstaller_setAppLabel
                    data.enforceInterface("com.welrovex.chaos.host.ICPackageInstaller");
                    // Reads sessionId, label, then name, left to right, in the order the proxy's
                    // setAppLabel writes them.
                    this.setAppLabel(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case 4: // PackageInstaller_abandonSession
                    data.enforceInterface("com.welrovex.chaos.host.ICPackageInstaller");
                    this.abandonSession(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 5: // PackageInstaller_createSession
                    data.enforceInterface("com.welrovex.chaos.host.ICPackageInstaller");
                    IPackageInstallerSession mSession = this.createSession(data.readInt(), data.readString());
                    reply.writeNoException();
                    // A null session is sent as a null binder, and the proxy turns it back into
                    // null through IPackageInstallerSession.Stub.asInterface.
                    reply.writeStrongBinder(mSession != null ? mSession.asBinder() : null);
                    return true;
                case 6: // PackageInstaller_getPackageInfo
                    data.enforceInterface("com.welrovex.chaos.host.ICPackageInstaller");
                    SessionInfo mInfo = this.getPackageInfo(data.readInt());
                    reply.writeNoException();
                    if (mInfo != null) {
                        // Writes marker 1 and then the object. Flag 1 is
                        // Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return
                        // value.
                        reply.writeInt(1);
                        mInfo.writeToParcel(reply, 1);
                    } else {
                        // A zero marker makes the proxy return null without reading any further.
                        reply.writeInt(0);
                    }

                    return true;
                case 7: // PackageInstaller_getPackageList
                    data.enforceInterface("com.welrovex.chaos.host.ICPackageInstaller");
                    List<SessionInfo> mInfoList = this.getPackageList();
                    reply.writeNoException();
                    // writeTypedList records a null list as length -1, and the proxy's
                    // createTypedArrayList turns that back into null, so null and empty lists stay
                    // distinct.
                    reply.writeTypedList(mInfoList);
                    return true;
                case 8: // PackageInstaller_getPackageSessions
                    data.enforceInterface("com.welrovex.chaos.host.ICPackageInstaller");
                    List<SessionInfo> mList = this.getPackageSessions(data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(mList);
                    return true;
                case 9: // PackageInstaller_registerCallbackForPackage
                    data.enforceInterface("com.welrovex.chaos.host.ICPackageInstaller");
                    // A null binder becomes a null callback. A binder from another process becomes
                    // a proxy that the implementation can call back into.
                    this.registerCallbackForPackage(IPackageInstallerCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                case 10: // PackageInstaller_registerCallback
                    data.enforceInterface("com.welrovex.chaos.host.ICPackageInstaller");
                    this.registerCallback(IPackageInstallerCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 11: // PackageInstaller_uninstall
                    data.enforceInterface("com.welrovex.chaos.host.ICPackageInstaller");
                    String packageName = data.readString();
                    // The IntentSender is optional; a zero marker leaves sender null, and the
                    // package name has already been read before it.
                    if (data.readInt() != 0) {
                        sender = IntentSender.CREATOR.createFromParcel(data);
                    }

                    this.uninstall(packageName, sender);
                    reply.writeNoException();
                    return true;
                case 12: // PackageInstaller_setFlag
                    data.enforceInterface("com.welrovex.chaos.host.ICPackageInstaller");
                    // The boolean arrives as an int, and any nonzero value counts as true,
                    // matching the 1 or 0 the proxy writes.
                    this.setFlag(data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                // Answers a descriptor query without a token check, letting a client confirm which
                // interface this binder serves.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.welrovex.chaos.host.ICPackageInstaller");
                    return true;
                default:
                    // Codes not listed go to Binder, which handles its own system transactions and
                    // returns false for unknown ones. That false is what makes a proxy try its
                    // defaultImpl.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The client-side implementation over a remote binder. Each method builds a request
         * Parcel, calls transact with flags 0, which waits for the reply rather than being
         * one-way, and then decodes the result.
         */
        private static class PackageInstallerProxy implements ICPackageInstaller {
            /**
             * The fallback implementation. Being static, one value is shared by every proxy of
             * this interface.
             */
            public static ICPackageInstaller defaultImpl;
            private IBinder remote;

            PackageInstallerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder rather than the proxy, so the binder itself
                // can be passed on or compared.
                return this.remote;
            }

            @Override
            public void setFlag(int sessionId, boolean flag) throws RemoteException {
                // Both parcels come from the pool. The finally block returns them whether the call
                // succeeds, throws, or falls back.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPackageInstaller");
                    data.writeInt(sessionId);
                    data.writeInt(flag ? 1 : 0);
                    // The reply is read if transact returns true, or if there is no fallback;
                    // readException rethrows any exception the stub recorded. The call is
                    // redirected to defaultImpl only when transact returns false and a defaultImpl
                    // exists.
                    if (this.remote.transact(12, data, reply, 0) || PackageInstallerStub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    PackageInstallerStub.getDefaultImpl().setFlag(sessionId, flag);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(IPackageInstallerCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPackageInstaller");
                    // A null callback is sent as a null binder. Otherwise its binder is sent so
                    // that the host can call back into this process.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (this.remote.transact(10, data, reply, 0) || PackageInstallerStub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    PackageInstallerStub.getDefaultImpl().registerCallback(callback);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<SessionInfo> getPackageList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPackageInstaller");
                    if (this.remote.transact(7, data, reply, 0) || PackageInstallerStub.getDefaultImpl() == null) {
                        List<SessionInfo> result;
                        reply.readException();
                        // Rebuilds the typed list the stub wrote. A length of -1 gives null rather
                        // than an empty list.
                        result = reply.createTypedArrayList(SessionInfo.CREATOR);
                        return result;
                    }

                    return PackageInstallerStub.getDefaultImpl().getPackageList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public SessionInfo getPackageInfo(int sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPackageInstaller");
                    data.writeInt(sessionId);
                    if (this.remote.transact(6, data, reply, 0) || PackageInstallerStub.getDefaultImpl() == null) {
                        reply.readException();
                        // Reads the presence marker first, and a 0 returns null without touching
                        // the rest of the reply.
                        return reply.readInt() != 0 ? SessionInfo.CREATOR.createFromParcel(reply) : null;
                    }

                    return PackageInstallerStub.getDefaultImpl().getPackageInfo(sessionId);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IPackageInstallerSession createSession(int sessionId, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPackageInstaller");
                    data.writeInt(sessionId);
                    data.writeString(name);
                    if (this.remote.transact(5, data, reply, 0) || PackageInstallerStub.getDefaultImpl() == null) {
                        reply.readException();
                        // Converts the returned binder into a session interface. Null stays null,
                        // a binder from this process gives its local object, and any other binder
                        // gets a proxy.
                        return IPackageInstallerSession.Stub.asInterface(reply.readStrongBinder());
                    } else {
                        return PackageInstallerStub.getDefaultImpl().createSession(sessionId, name);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void uninstall(String packageName, IntentSender sender) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPackageInstaller");
                    data.writeString(packageName);
                    // Case 11 of onTransact checks this marker before it tries to read the sender,
                    // so a null sender costs only the int.
                    if (sender != null) {
                        data.writeInt(1);
                        sender.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (this.remote.transact(11, data, reply, 0) || PackageInstallerStub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    PackageInstallerStub.getDefaultImpl().uninstall(packageName, sender);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<SessionInfo> getPackageSessions(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPackageInstaller");
                    data.writeString(packageName);
                    if (this.remote.transact(8, data, reply, 0) || PackageInstallerStub.getDefaultImpl() == null) {
                        List<SessionInfo> result;
                        reply.readException();
                        result = reply.createTypedArrayList(SessionInfo.CREATOR);
                        return result;
                    }

                    return PackageInstallerStub.getDefaultImpl().getPackageSessions(packageName);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateSessionIcon(int sessionId, Bitmap icon, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPackageInstaller");
                    data.writeInt(sessionId);
                    // Writes marker 1 plus the bitmap, or 0 alone, so a null icon survives the
                    // trip.
                    if (icon != null) {
                        data.writeInt(1);
                        icon.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // The name follows the icon data, so the stub reads it only after the bitmap
                    // has been consumed. Reordering either side would misread the parcel.
                    data.writeString(name);
                    if (this.remote.transact(2, data, reply, 0) || PackageInstallerStub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    PackageInstallerStub.getDefaultImpl().updateSessionIcon(sessionId, icon, name);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAppLabel(int sessionId, String label, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPackageInstaller");
                    data.writeInt(sessionId);
                    data.writeString(label);
                    data.writeString(name);
                    if (this.remote.transact(3, data, reply, 0) || PackageInstallerStub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    PackageInstallerStub.getDefaultImpl().setAppLabel(sessionId, label, name);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int installPackage(InstallParams params, String name, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPackageInstaller");
                    // The params marker comes before both strings, matching case 1, which reads
                    // the marker and params before calling readString.
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    data.writeString(name);
                    data.writeString(value);
                    // Code 1 must match the stub's install case. The int read after readException
                    // is the implementation's return value.
                    if (this.remote.transact(1, data, reply, 0) || PackageInstallerStub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }

                    return PackageInstallerStub.getDefaultImpl().installPackage(params, name, value);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void abandonSession(int sessionId, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPackageInstaller");
                    data.writeInt(sessionId);
                    data.writeString(name);
                    // Code 4 pairs with the stub's abandon case, which reads the int session id
                    // and then the name, in that order.
                    if (this.remote.transact(4, data, reply, 0) || PackageInstallerStub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    PackageInstallerStub.getDefaultImpl().abandonSession(sessionId, name);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallbackForPackage(IPackageInstallerCallback callback, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.welrovex.chaos.host.ICPackageInstaller");
                    // The callback binder goes before the package name, matching the stub's read
                    // order in case 9.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(packageName);
                    if (this.remote.transact(9, data, reply, 0) || PackageInstallerStub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    PackageInstallerStub.getDefaultImpl().registerCallbackForPackage(callback, packageName);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
