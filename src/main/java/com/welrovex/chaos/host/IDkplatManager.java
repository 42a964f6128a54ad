/*
 * Defines a binder contract of twenty-one queries. One takes a package name and the rest take no
 * arguments, and they answer with a boolean, a string or a Location. A client turns a binder into
 * an IDkplatManager through Stub.asInterface, and remote calls then go through Proxy. Proxy writes
 * the interface token and any argument to a pooled parcel, sends the method's numbered transaction
 * and reads the reply. On the service side Stub.onTransact checks the token, calls the subclass's
 * implementation and writes a no-exception marker followed by the result; booleans cross as ints
 * and the Location is preceded by a presence flag. The static Proxy.defaultImpl is the only shared
 * state, consulted when a transaction goes unhandled.
 */
package com.welrovex.chaos.host;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface. Transaction codes 1 to 21 follow the order of the methods below.
 * Stub.onTransact and Proxy must agree on each number and on the order of writes and reads, or
 * replies are misread.
 */
public interface IDkplatManager extends IInterface {


    boolean isAppInstalled(String packageName) throws RemoteException;

    String getUdid() throws RemoteException;

    String getVersionName() throws RemoteException;

    String getRegion() throws RemoteException;

    String getBrand() throws RemoteException;

    String getPlatform() throws RemoteException;

    String getModel() throws RemoteException;

    String getTimezone() throws RemoteException;

    String getLanguage() throws RemoteException;

    String getKernelVersion() throws RemoteException;

    String getWifiMac() throws RemoteException;

    String getBoard() throws RemoteException;

    String getLocale() throws RemoteException;

    String getFingerprint() throws RemoteException;

    String getAccount() throws RemoteException;

    String getUserId() throws RemoteException;

    String getSerial() throws RemoteException;

    String getUuid() throws RemoteException;

    String getImei() throws RemoteException;

    Location getLastLocation() throws RemoteException;

    boolean isRooted() throws RemoteException;

    abstract class Stub extends Binder implements IDkplatManager {
        public Stub() {
            // Binds the descriptor to this object so that a same-process queryLocalInterface
            // returns it, which is what lets asInterface hand back the Stub instead of a Proxy.
            this.attachInterface(this, "com.welrovex.chaos.host.IDkplatManager");
        }

        public static IDkplatManager asInterface(IBinder iBinder) {
            if (null == iBinder) {
                return null;
            }

            // Same-process callers receive the Stub directly. A remote binder is wrapped in a new
            // Proxy on each call, and a null binder yields null.
            IInterface local = iBinder.queryLocalInterface("com.welrovex.chaos.host.IDkplatManager");
            if (null != local && local instanceof IDkplatManager) {
                return (IDkplatManager) local;
            }
            return new Stub.Proxy(iBinder);
        }

        /**
         * Reads the static fallback kept on Proxy; it is null until something assigns it.
         */
        public static IDkplatManager getDefaultImpl() { return Stub.Proxy.defaultImpl; }

        /**
         * Each numbered case checks the token first, calls the implementation, writes the
         * no-exception marker and then the result, and returns true to mark the code as handled.
         * An exception thrown by the implementation escapes before the marker is written.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case 1: {
                    // Throws when the parcel does not begin with this descriptor, so a caller
                    // speaking another interface never reaches isAppInstalled or its argument.
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    // The package name is the only argument in this interface. It is read right
                    // after the token, matching the order Proxy writes it, and a null sent by the
                    // proxy arrives as null.
                    boolean isInstalled = this.isAppInstalled(data.readString());
                    reply.writeNoException();
                    // Encodes the boolean as 1 or 0, and Proxy.isAppInstalled reads any nonzero
                    // int as true.
                    reply.writeInt(isInstalled ? 1 : 0);
                    return true;
                }

                case 2: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getUdid();
                    reply.writeNoException();
                    // writeString accepts null, so an implementation may return null here and the
                    // matching readString in Proxy hands null back to the caller.
                    reply.writeString(ret);
                    return true;
                }

                // Codes 3 through 19 repeat the shape of code 2: token check, call, marker and one
                // string. The code a case answers must stay equal to the number the matching Proxy
                // method sends.
                case 3: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getVersionName();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }

                case 4: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getRegion();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }

                case 5: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getBrand();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }

                case 6: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getPlatform();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }

                case 7: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getModel();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }

                case 8: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getTimezone();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }

                case 9: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getLanguage();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }

                case 10: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getKernelVersion();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }

                // Code 11 answers getWifiMac. The string is passed through exactly as the
                // implementation returns it, with no check of its form here.
                case 11: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getWifiMac();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }

                case 12: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getBoard();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }

                case 13: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getLocale();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }

                case 14: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getFingerprint();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                // Codes 15 through 19 continue the same single-string reply, and each one's
                // position in the switch does not matter, only its numeric label.
                case 15: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getAccount();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                case 16: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getUserId();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                case 17: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getSerial();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                case 18: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getUuid();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                case 19: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    String ret = this.getImei();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                case 20: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    Location ret = this.getLastLocation();
                    reply.writeNoException();
                    // A presence int goes first so that the proxy can tell a null Location apart
                    // from a real one: the reply is 1 followed by the Location's fields, or 0
                    // alone.
                    if (null != ret) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the Location
                        // as a return value being written into the reply.
                        ret.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 21: {
                    data.enforceInterface("com.welrovex.chaos.host.IDkplatManager");
                    boolean isRooted = this.isRooted();
                    reply.writeNoException();
                    // Uses the same 1-or-0 encoding as case 1, and Proxy.isRooted treats any
                    // nonzero int as true.
                    reply.writeInt(isRooted ? 1 : 0);
                    return true;
                }
                // Replies with the descriptor and does not check a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.welrovex.chaos.host.IDkplatManager");
                    return true;
                }
            }

            // Codes outside 1 to 21 and the interface query go to Binder's default handling, which
            // returns false for codes it does not recognize. A Proxy that gets that false answer
            // turns to the fallback.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Returns the Stub itself, so the object handed to another process is this local binder.
         */
        @Override public IBinder asBinder() { return this; }

        /**
         * The client side of the contract. Each method obtains its own two parcels and recycles
         * them before returning, so calls on one Proxy share no parcel state.
         */
        private static class Proxy implements IDkplatManager {
            /**
             * Set once at construction, and every method sends its transaction through it.
             */
            private IBinder remote;

            Proxy(IBinder iBinder) { this.remote = iBinder; }

            /**
             * Static and public, so one fallback serves every Proxy of this interface. It stays
             * null by default, and then an unhandled transaction falls through to reading the
             * empty reply.
             */
            public static IDkplatManager defaultImpl;

            @Override public boolean isAppInstalled(String packageName) throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // The argument goes after the token, the position where case 1 reads it, and a
                    // null package name is written as a null string.
                    source.writeString(packageName);
                    // Flags 0 make this a two-way call that blocks until the service writes its
                    // reply.
                    if (!remote.transact(1, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            // The fallback gets the same package name the remote call would have
                            // carried. When no fallback is set, control goes on to read the reply.
                            return Stub.getDefaultImpl().isAppInstalled(packageName);
                        }
                    }

                    // Rethrows an exception the service wrote in place of the no-exception marker,
                    // before the boolean int is read.
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    // Reached on every exit, including the early fallback return and a thrown
                    // RemoteException, so neither parcel leaks from the pool.
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getUdid() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 2 matches case 2, the second method declared in the interface.
                    if (!remote.transact(2, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getUdid();
                        }
                    }

                    reply.readException();
                    // May be null when the service's getUdid returned null, since case 2 writes
                    // the value with writeString unchanged.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getVersionName() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 3 pairs with case 3. The steps are the same as getUdid; only the number
                    // and the fallback method differ.
                    if (!remote.transact(3, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getVersionName();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getRegion() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 4 pairs with case 4, which returns getRegion's string.
                    if (!remote.transact(4, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getRegion();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getBrand() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 5 pairs with case 5. If the remote does not handle it, the fallback's
                    // getBrand answers instead.
                    if (!remote.transact(5, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getBrand();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getPlatform() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 6 pairs with case 6, which returns getPlatform's string.
                    if (!remote.transact(6, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getPlatform();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getModel() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 7 pairs with case 7, the getModel reply.
                    if (!remote.transact(7, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getModel();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getTimezone() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 8 pairs with case 8, which returns getTimezone's string.
                    if (!remote.transact(8, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getTimezone();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getLanguage() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 9 pairs with case 9, which returns getLanguage's string.
                    if (!remote.transact(9, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getLanguage();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getKernelVersion() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Codes are positional. Inserting a method above getKernelVersion without
                    // renumbering both sides would send 10 to a different case and misread its
                    // reply.
                    if (!remote.transact(10, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getKernelVersion();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getWifiMac() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 11 pairs with case 11, the getWifiMac reply.
                    if (!remote.transact(11, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getWifiMac();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getBoard() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 12 pairs with case 12, which returns getBoard's string.
                    if (!remote.transact(12, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getBoard();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getLocale() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 13 pairs with case 13, which returns getLocale's string.
                    if (!remote.transact(13, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getLocale();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getFingerprint() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 14 pairs with case 14, the getFingerprint reply.
                    if (!remote.transact(14, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getFingerprint();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getAccount() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 15 pairs with case 15, which returns getAccount's string.
                    if (!remote.transact(15, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getAccount();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getUserId() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 16 pairs with case 16. The user id arrives as a string, not an int.
                    if (!remote.transact(16, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getUserId();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getSerial() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 17 pairs with case 17, which returns getSerial's string.
                    if (!remote.transact(17, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getSerial();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getUuid() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 18 pairs with case 18, which returns getUuid's string.
                    if (!remote.transact(18, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getUuid();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public String getImei() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 19 pairs with case 19, the last of the string-valued transactions.
                    if (!remote.transact(19, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getImei();
                        }
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public Location getLastLocation() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 20 pairs with case 20, the only reply that carries a Parcelable rather
                    // than a primitive or a string.
                    if (!remote.transact(20, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getLastLocation();
                        }
                    }

                    reply.readException();
                    // Reads the presence flag that case 20 wrote. 0 means the service returned
                    // null, and createFromParcel runs only after a nonzero flag.
                    if (0 != reply.readInt()) {
                        // CREATOR reads the fields in the order Location.writeToParcel wrote them
                        // on the service side, leaving the reply positioned after the object.
                        return Location.CREATOR.createFromParcel(reply);
                    } else {
                        return null;
                    }
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            @Override public boolean isRooted() throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    source.writeInterfaceToken("com.welrovex.chaos.host.IDkplatManager");
                    // Code 21 pairs with case 21, the final transaction. Its reply is decoded like
                    // isAppInstalled's.
                    if (!remote.transact(21, source, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().isRooted();
                        }
                    }

                    reply.readException();
                    // A nonzero int means true. Case 21 writes only 1 or 0, so other values would
                    // come only from a peer encoding differently.
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    source.recycle();
                }
            }

            /**
             * Returns the wrapped remote binder, so asInterface on the result builds a new Proxy
             * to the same service rather than reusing this one.
             */
            @Override public IBinder asBinder() { return remote; }
        }

    }
}
