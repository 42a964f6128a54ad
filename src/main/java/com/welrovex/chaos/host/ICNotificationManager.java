/*
 * Defines a Binder interface for notification calls that carry a package name plus ids, tags, vpid
 * values, notifications, channels and pending intents, together with its two endpoints. A caller
 * gets an instance from Stub.asInterface: in the same process it receives the Stub itself,
 * otherwise a Proxy that flattens each call into a Parcel and sends it by transaction code. On the
 * receiving side, Stub.onTransact reads the arguments back in the same order, calls the abstract
 * method that a concrete subclass supplies, and writes the result. Both sides must agree on the
 * codes, the interface token, the field order and the 1/0 presence flag written before each
 * nullable Parcelable.
 */
package com.welrovex.chaos.host;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.parcel.ActiveNotification;
import com.welrovex.chaos.parcel.NotificationInfo;

/**
 * Every method can throw RemoteException, because a Proxy sends each call to another process and
 * the remote side may fail or die.
 */
public interface ICNotificationManager extends IInterface {
    /**
     * On the wire the fields are ordered pkgName, id, tag, a flagged notification, a flagged
     * componentName, then token as a strong binder. A null NotificationInfo comes back as a single
     * 0 flag.
     */
    NotificationInfo enqueueNotification(String pkgName, int id, String tag, Notification notification,
                                   ComponentName componentName, IBinder token) throws RemoteException;

    void cancelAllNotifications(String pkgName) throws RemoteException;

    /**
     * The tag is sent before the id, which is the reverse of the parameter order used by
     * enqueueNotification.
     */
    void cancelNotification(String pkgName, String tag, int id) throws RemoteException;

    NotificationChannel getNotificationChannel(String pkgName) throws RemoteException;

    boolean areNotificationsEnabled(String pkgName) throws RemoteException;

    void setNotificationListenerEnabled(ComponentName name, boolean enable) throws RemoteException;

    void createNotificationChannel(NotificationChannel channel) throws RemoteException;

    /**
     * This is the only call whose vpid travels before pkgName. Both endpoints follow that order,
     * so it must not be "aligned" with getNotificationInfo on just one side.
     */
    ActiveNotification getActiveNotification(int vpid, String pkgName, String tag) throws RemoteException;

    /**
     * The six fields are written in parameter order, and defaultPendingIntent carries a presence
     * flag. The returned PendingIntent may be null.
     */
    PendingIntent getNotificationContentIntent(String pkgName, int vpid, String tag, String action
            , int notifyId, PendingIntent defaultPendingIntent) throws RemoteException;

    NotificationInfo getNotificationInfo(String pkgName, int vpid, String tag) throws RemoteException;

    /**
     * The notification goes out and a Notification comes back, each as a flagged Parcelable, so
     * either side may be null.
     */
    Notification adjustNotification(String pkgName, Notification notification) throws RemoteException;

    /**
     * This is the receiving endpoint. A concrete subclass implements the interface methods, and
     * this class decodes incoming transactions into calls on them.
     */
    public static abstract class Stub extends Binder implements ICNotificationManager {
        /**
         * This token is registered with attachInterface, checked by enforceInterface and returned
         * for INTERFACE_TRANSACTION. The Proxy writes the same text as a literal, so the two must
         * stay identical.
         */
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.ICNotificationManager";
        /**
         * These codes are the wire contract between Proxy and onTransact. Renumbering one side
         * alone routes calls to the wrong method.
         */
        static final int TRANSACTION_enqueueNotification = 1;
        /**
         * The values 1 to 11 start at IBinder.FIRST_CALL_TRANSACTION, which equals 1. They are
         * numbered in a different order from the methods in the interface, so look each one up by
         * name.
         */
        static final int TRANSACTION_getNotificationInfo = 2;
        static final int TRANSACTION_adjustNotification = 3;
        static final int TRANSACTION_cancelAllNotifications = 4;
        static final int TRANSACTION_getNotificationContentIntent = 5;
        static final int TRANSACTION_setNotificationListenerEnabled = 6;
        static final int TRANSACTION_getActiveNotification = 7;
        static final int TRANSACTION_getNotificationChannel = 8;
        static final int TRANSACTION_areNotificationsEnabled = 9;
        static final int TRANSACTION_createNotificationChannel = 10;
        static final int TRANSACTION_cancelNotification = 11;

        /**
         * Registering the token lets queryLocalInterface on this Binder return this object, which
         * is how asInterface skips the Proxy inside the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder from this process whose local interface implements
         * the type is returned as is, with no marshalling. Any other binder, such as a remote one,
         * is wrapped in a new Proxy each time this is called.
         */
        public static ICNotificationManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof ICNotificationManager) ? (ICNotificationManager) iin : new ICNotificationManager.Stub.Proxy(obj);
            }
        }

        /**
         * This reads the static Proxy.defaultImpl. Each Proxy method falls back to it only when
         * transact reports that the code was not handled.
         */
        public static ICNotificationManager getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * A Stub is its own Binder, whereas a Proxy returns the remote binder it wraps.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Every case follows the same steps: check the token, read the arguments in exactly the
         * order the Proxy wrote them, call the implementation, write the no-exception header, then
         * write any result behind a 1/0 flag. Returning true marks the code as handled. Codes
         * outside this switch go to Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            NotificationInfo enqueuedInfo;
            switch (code) {
                case TRANSACTION_enqueueNotification:
                    // enforceInterface throws a SecurityException if the token at the front of the
                    // parcel is not DESCRIPTOR, so a mismatched caller never reaches the
                    // implementation.
                    data.enforceInterface(DESCRIPTOR);
                    String enqueuePkg = data.readString();
                    int enqueueId = data.readInt();
                    String enqueueTag = data.readString();
                    Notification notification;
                    // A nonzero int means a Notification follows. A 0 means nothing follows, and
                    // reading a Notification anyway would consume the next fields. For example,
                    // with notification null and componentName set, the stream after the tag is 0,
                    // 1, the ComponentName fields, then the binder.
                    if (0 != data.readInt()) {
                        notification = Notification.CREATOR.createFromParcel(data);
                    } else {
                        notification = null;
                    }

                    ComponentName componentName;
                    if (0 != data.readInt()) {
                        componentName = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName = null;
                    }

                    // The token is read last because the Proxy writes it last, after both flagged
                    // Parcelables.
                    IBinder token = data.readStrongBinder();
                    enqueuedInfo = this.enqueueNotification(enqueuePkg, enqueueId, enqueueTag, notification, componentName, token);
                    // writeNoException writes the header that readException on the Proxy side
                    // consumes before reading any result.
                    reply.writeNoException();
                    if (enqueuedInfo != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the
                        // object as a return value. The Proxy uses 0 when writing arguments.
                        enqueuedInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_getNotificationInfo:
                    data.enforceInterface(DESCRIPTOR);
                    String infoPkg = data.readString();
                    int infoVpid = data.readInt();
                    String infoTag = data.readString();
                    NotificationInfo info = this.getNotificationInfo(infoPkg, infoVpid, infoTag);
                    reply.writeNoException();
                    if (info != null) {
                        reply.writeInt(1);
                        info.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_adjustNotification:
                    data.enforceInterface(DESCRIPTOR);
                    String adjustPkg = data.readString();
                    Notification notificationToAdjust;
                    if (0 != data.readInt()) {
                        notificationToAdjust = Notification.CREATOR.createFromParcel(data);
                    } else {
                        notificationToAdjust = null;
                    }

                    Notification adjustedNotification = this.adjustNotification(adjustPkg, notificationToAdjust);
                    reply.writeNoException();
                    if (adjustedNotification != null) {
                        reply.writeInt(1);
                        adjustedNotification.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_cancelNotification:
                    data.enforceInterface(DESCRIPTOR);
                    String cancelPkg = data.readString();
                    String cancelTag = data.readString();
                    // The id is read inline as the last argument, after the tag, which matches the
                    // Proxy writing pkgName, tag, id.
                    this.cancelNotification(cancelPkg, cancelTag, data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancelAllNotifications:
                    data.enforceInterface(DESCRIPTOR);
                    String cancelAllPkg = data.readString();
                    this.cancelAllNotifications(cancelAllPkg);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_areNotificationsEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    String enabledPkg = data.readString();
                    boolean enabled;
                    // The boolean result is copied into a local so that it can go out as the int 1
                    // or 0, which the Proxy reads back as true for any nonzero value.
                    enabled = false;
                    if (areNotificationsEnabled(enabledPkg))
                        enabled = true;

                    reply.writeNoException();
                    reply.writeInt(enabled?1:0);
                    return true;
                case TRANSACTION_getNotificationChannel:
                    data.enforceInterface(DESCRIPTOR);
                    String channelPkg = data.readString();
                    NotificationChannel foundChannel = this.getNotificationChannel(channelPkg);
                    reply.writeNoException();
                    if (foundChannel != null) {
                        reply.writeInt(1);
                        foundChannel.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_createNotificationChannel:
                    data.enforceInterface(DESCRIPTOR);
                    NotificationChannel newChannel;
                    // If the flag is 0, a null channel reaches the implementation. Only the
                    // no-exception header is written back, because the method returns nothing.
                    if (0 !=data.readInt()) {
                        newChannel = NotificationChannel.CREATOR.createFromParcel(data);
                    } else {
                        newChannel = null;
                    }

                    createNotificationChannel(newChannel);
                    reply.writeNoException();

                    return true;
                case TRANSACTION_getNotificationContentIntent:
                    data.enforceInterface(DESCRIPTOR);
                    String intentPkg = data.readString();
                    int intentVpid = data.readInt();
                    String intentTag = data.readString();
                    String action = data.readString();
                    int notifyId = data.readInt();
                    PendingIntent defaultPendingIntent;
                    if (0 != data.readInt()) {
                        defaultPendingIntent = PendingIntent.CREATOR.createFromParcel(data);
                    } else {
                        defaultPendingIntent = null;
                    }

                    PendingIntent contentIntent = this.getNotificationContentIntent(intentPkg, intentVpid, intentTag, action, notifyId, defaultPendingIntent);
                    reply.writeNoException();
                    if (contentIntent != null) {
                        reply.writeInt(1);
                        contentIntent.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_setNotificationListenerEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName listenerName;
                    if (0 != data.readInt()) {
                        listenerName = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        listenerName = null;
                    }

                    // The enable flag follows the ComponentName's flagged data, so it can only be
                    // read once that object, if present, has been consumed.
                    boolean listenerEnabled = 0 != data.readInt();
                    setNotificationListenerEnabled(listenerName, listenerEnabled);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getActiveNotification:
                    data.enforceInterface(DESCRIPTOR);
                    // The vpid is read first, before pkgName and tag, matching the write order in
                    // Proxy.getActiveNotification.
                    int activeVpid = data.readInt();
                    String activePkg = data.readString();
                    String activeTag = data.readString();
                    ActiveNotification activeNotification = this.getActiveNotification(activeVpid, activePkg, activeTag);
                    reply.writeNoException();
                    if (activeNotification != null) {
                        reply.writeInt(1);
                        activeNotification.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                // INTERFACE_TRANSACTION is the built-in IBinder code a client uses to ask for the
                // interface descriptor. It gets just the string, with no token check and no
                // exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Binder.onTransact handles only its own built-in codes and returns false for
                    // anything else. The caller's transact then reports failure, which the Proxy
                    // uses to try its default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * This is the sending endpoint. Each method writes the token and its arguments into a
         * fresh parcel, makes a blocking transact, then reads the exception header and the flagged
         * result from the reply.
         */
        private static class Proxy implements ICNotificationManager {
            /**
             * This is the binder received from asInterface. Every call is sent through it, and
             * asBinder exposes it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public NotificationInfo enqueueNotification(String pkgName, int id, String tag, Notification notification, ComponentName componentName, IBinder token) throws RemoteException {
                // Both parcels come from the shared pool and are returned in the finally block, so
                // no path, including the fallback return or a thrown exception, leaks them.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                NotificationInfo _result;
                try {
                    // This literal must equal Stub.DESCRIPTOR, or enforceInterface on the
                    // receiving side rejects the call.
                    _data.writeInterfaceToken("com.welrovex.chaos.host.ICNotificationManager");
                    _data.writeString(pkgName);
                    _data.writeInt(id);
                    _data.writeString(tag);
                    if (notification != null) {
                        _data.writeInt(1);
                        // Flag 0 here means a plain write of an argument. The receiving side only
                        // needs to see the leading 1 to know the object follows.
                        notification.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (componentName != null) {
                        _data.writeInt(1);
                        componentName.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeStrongBinder(token);
                    // Passing 0 as the flags makes this a two-way call, so it blocks until the
                    // reply parcel is filled. The returned status is false when the receiver did
                    // not handle the code.
                    boolean _status = this.remote.transact(ICNotificationManager.Stub.TRANSACTION_enqueueNotification, _data, _reply, 0);
                    // The fallback is used only if the code was unhandled and a default
                    // implementation has been installed. Otherwise the code continues and reads
                    // the reply as usual.
                    if (!_status && ICNotificationManager.Stub.getDefaultImpl() != null) {
                        return ICNotificationManager.Stub.getDefaultImpl().enqueueNotification(pkgName, id, tag, notification, componentName, token);
                    }

                    // readException rethrows, in this process, any exception the receiving side
                    // wrote in place of the no-exception header. It must run before the result
                    // flag is read.
                    _reply.readException();
                    // This mirrors the Stub's reply: 0 means null, and any nonzero value means a
                    // NotificationInfo follows.
                    if (0 != _reply.readInt()) {
                        _result = NotificationInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // The reply is recycled before the data parcel. The return value has already
                    // been built from the reply by this point, so nothing reads it after
                    // recycling.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public void cancelAllNotifications(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.welrovex.chaos.host.ICNotificationManager");
                    _data.writeString(pkgName);
                    // The reply holds only the exception header, since the method returns nothing.
                    boolean _status = this.remote.transact(TRANSACTION_cancelAllNotifications, _data, _reply, 0);
                    if (!_status && ICNotificationManager.Stub.getDefaultImpl() != null) {
                        ICNotificationManager.Stub.getDefaultImpl().cancelAllNotifications(pkgName);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void cancelNotification(String pkgName, String tag, int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.welrovex.chaos.host.ICNotificationManager");
                    _data.writeString(pkgName);
                    _data.writeString(tag);
                    _data.writeInt(id);
                    // The field order pkgName, tag, id must match the order in which the cancel
                    // case in onTransact reads them.
                    this.remote.transact(TRANSACTION_cancelNotification, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public NotificationChannel getNotificationChannel(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                NotificationChannel _result;
                try {
                    _data.writeInterfaceToken("com.welrovex.chaos.host.ICNotificationManager");
                    _data.writeString(pkgName);
                    boolean _status = this.remote.transact(TRANSACTION_getNotificationChannel, _data, _reply, 0);
                    if (!_status && ICNotificationManager.Stub.getDefaultImpl() != null) {
                        return ICNotificationManager.Stub.getDefaultImpl().getNotificationChannel(pkgName);
                    }

                    _reply.readException();
                    // A null channel from the implementation arrives as flag 0, and the method
                    // returns null.
                    if (0 != _reply.readInt()) {
                        _result = NotificationChannel.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public boolean areNotificationsEnabled(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken("com.welrovex.chaos.host.ICNotificationManager");
                    _data.writeString(pkgName);
                    boolean _status = this.remote.transact(TRANSACTION_areNotificationsEnabled, _data, _reply, 0);
                    if (!_status && ICNotificationManager.Stub.getDefaultImpl() != null) {
                        return ICNotificationManager.Stub.getDefaultImpl().areNotificationsEnabled(pkgName);
                    }

                    _reply.readException();
                    // The Stub writes 1 for true and 0 for false. Any nonzero int counts as
                    // enabled.
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public void setNotificationListenerEnabled(ComponentName name, boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.welrovex.chaos.host.ICNotificationManager");
                    if (name != null) {
                        _data.writeInt(1);
                        name.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // The boolean is written after the flagged ComponentName, because the
                    // receiving side reads it only after that object.
                    _data.writeInt(enable?1:0);
                    boolean _status = this.remote.transact(TRANSACTION_setNotificationListenerEnabled, _data, _reply, 0);
                    if (!_status && ICNotificationManager.Stub.getDefaultImpl() != null) {
                        ICNotificationManager.Stub.getDefaultImpl().setNotificationListenerEnabled(name, enable);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public IBinder asBinder() {
                // This returns the wrapped remote binder, not the Proxy, so asInterface on this
                // result builds another Proxy around the same binder.
                return this.remote;
            }

            /**
             * This is a process-wide fallback shared by every Proxy and read through
             * Stub.getDefaultImpl. While it is null, an unhandled code simply continues into
             * readException and reading the reply.
             */
            public static ICNotificationManager defaultImpl;

            @Override
            public void createNotificationChannel(NotificationChannel channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.welrovex.chaos.host.ICNotificationManager");
                    if (channel != null) {
                        _data.writeInt(1);
                        channel.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // As with the other void calls, a successful reply carries only the exception
                    // header.
                    boolean _status = this.remote.transact(TRANSACTION_createNotificationChannel ,
                            _data, _reply, 0);
                    if (!_status && ICNotificationManager.Stub.getDefaultImpl() != null) {
                        ICNotificationManager.Stub.getDefaultImpl().createNotificationChannel(channel);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public ActiveNotification getActiveNotification(int vpid, String pkgName, String tag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ActiveNotification _result;
                try {
                    _data.writeInterfaceToken("com.welrovex.chaos.host.ICNotificationManager");
                    // The vpid goes first here. In getNotificationInfo and
                    // getNotificationContentIntent, pkgName precedes the vpid.
                    _data.writeInt(vpid);
                    _data.writeString(pkgName);
                    _data.writeString(tag);
                    boolean _status = this.remote.transact(TRANSACTION_getActiveNotification, _data, _reply, 0);
                    if (!_status && ICNotificationManager.Stub.getDefaultImpl() != null) {
                        return ICNotificationManager.Stub.getDefaultImpl().getActiveNotification(vpid, pkgName, tag);
                    }

                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = ActiveNotification.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public PendingIntent getNotificationContentIntent(String pkgName, int vpid, String tag, String action, int notifyId, PendingIntent defaultPendingIntent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                PendingIntent _result;
                try {
                    _data.writeInterfaceToken("com.welrovex.chaos.host.ICNotificationManager");
                    // The order pkgName, vpid, tag, action, notifyId, flagged PendingIntent is
                    // exactly what the Stub case reads back.
                    _data.writeString(pkgName);
                    _data.writeInt(vpid);
                    _data.writeString(tag);
                    _data.writeString(action);
                    _data.writeInt(notifyId);
                    if (defaultPendingIntent != null) {
                        _data.writeInt(1);
                        defaultPendingIntent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    boolean _status = this.remote.transact(TRANSACTION_getNotificationContentIntent, _data, _reply, 0);
                    if (!_status && ICNotificationManager.Stub.getDefaultImpl() != null) {
                        return ICNotificationManager.Stub.getDefaultImpl().getNotificationContentIntent(pkgName, vpid, tag, action, notifyId, defaultPendingIntent);
                    }

                    _reply.readException();
                    // A nonzero flag means a PendingIntent follows in the reply. Otherwise the
                    // method returns null without reading further.
                    if (0 != _reply.readInt()) {
                        _result = PendingIntent.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public NotificationInfo getNotificationInfo(String pkgName, int vpid, String tag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                NotificationInfo _result;
                try {
                    _data.writeInterfaceToken("com.welrovex.chaos.host.ICNotificationManager");
                    _data.writeString(pkgName);
                    _data.writeInt(vpid);
                    _data.writeString(tag);
                    // This uses the same field layout as enqueueNotification's reply: a 1/0 flag
                    // and then the NotificationInfo.
                    boolean _status = this.remote.transact(TRANSACTION_getNotificationInfo, _data, _reply, 0);
                    if (!_status && ICNotificationManager.Stub.getDefaultImpl() != null) {
                        return ICNotificationManager.Stub.getDefaultImpl().getNotificationInfo(pkgName, vpid, tag);
                    }

                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = NotificationInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public Notification adjustNotification(String pkgName, Notification notification) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                Notification _result;
                try {
                    _data.writeInterfaceToken("com.welrovex.chaos.host.ICNotificationManager");
                    _data.writeString(pkgName);
                    if (notification != null) {
                        _data.writeInt(1);
                        // The notification is sent with flag 0 and comes back through
                        // Notification.CREATOR, so the caller gets a new object, never the one it
                        // passed in.
                        notification.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    boolean _status = this.remote.transact(TRANSACTION_adjustNotification, _data, _reply, 0);
                    if (!_status && ICNotificationManager.Stub.getDefaultImpl() != null) {
                        return ICNotificationManager.Stub.getDefaultImpl().adjustNotification(pkgName, notification);
                    }

                    _reply.readException();
                    // A 0 flag means the implementation returned null, which is passed on to the
                    // caller unchanged.
                    if (0 != _reply.readInt()) {
                        _result = Notification.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
