/*
 * Defines a Binder interface for driving activities, broadcasts, providers and services inside a
 * plugin process, with hand-written AIDL-style marshalling. Stub.asInterface returns the local
 * object when the binder lives in this process and a Proxy otherwise. Proxy methods write a
 * request Parcel, call transact with a fixed code and read the reply, while Stub.onTransact
 * decodes the same layout and calls the implementing method. Each nullable Parcelable travels as
 * an int marker (1 present, 0 null) followed by its body, so writer and reader must keep the same
 * field order for each code. When transact returns false and a default implementation is set, the
 * Proxy calls that instead.
 */
package com.welrovex.chaos.plugclient;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.parcel.ParcelableComponent;

import java.util.List;

public interface AppThreadProxy extends IInterface {
    void finishActivity(IBinder token) throws RemoteException;

    boolean startActivities(IBinder token, Intent[] intents, Bundle options) throws RemoteException;

    IBinder getProviderBinder(ProviderInfo providerInfo) throws RemoteException;

    void deliverNewIntent(IBinder token, String reason, Intent intent) throws RemoteException;

    void attachAppThread(AppThreadProxy plugInterface, IBinder binderService) throws RemoteException;

    boolean startActivityFromRecord(IBinder token, Intent intent, Bundle options) throws RemoteException;

    void dispatchBroadcast(ComponentName componentName, ParcelableComponent recvComponent, Intent intent) throws RemoteException;

    List getServices() throws RemoteException;

    boolean checkService(ComponentName componentName, int callingPid) throws RemoteException;

    void registerService(AppThreadProxy plugInterface, IBinder binderService, ComponentName token) throws RemoteException;

    public static abstract class Stub extends Binder implements AppThreadProxy {
        /**
         * Interface token checked by enforceInterface on every numbered code and returned for
         * INTERFACE_TRANSACTION; the Proxy writes the same text as a literal, so both must change
         * together.
         */
        private static final String DESCRIPTOR = "com.welrovex.chaos.plugin.IPlugClient";

        private static class Proxy implements AppThreadProxy {
            /**
             * Fallback tried by every Proxy method when transact returns false; the shown code
             * only reads it, so while it is null the Proxy goes on to read the reply.
             */
            public static AppThreadProxy sDefaultImpl;
            /**
             * Binder of the remote object; every call goes through it, and asBinder returns it so
             * the Proxy can be written into another Parcel.
             */
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void finishActivity(IBinder token) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welrovex.chaos.plugin.IPlugClient");
                    data.writeStrongBinder(token);
                    // Code 3 matches case 3 in onTransact; the default implementation is tried
                    // only when transact reports the code was not handled.
                    if (!this.mRemote.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().finishActivity(token);
                        return;
                    }
                    // Rethrows an exception the remote side wrote with writeException; a
                    // no-exception header lets the call return normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startActivities(IBinder token, Intent[] intents, Bundle options) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welrovex.chaos.plugin.IPlugClient");
                    data.writeStrongBinder(token);
                    // writeTypedArray writes the length and then each Intent with its own presence
                    // marker; a null array is written as length -1, which createTypedArray reads
                    // back as null.
                    data.writeTypedArray(intents, 0);
                    // The Bundle goes after the array because case 2 reads the token, the array,
                    // then the marker and Bundle, in that order.
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!this.mRemote.transact(2, data, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().startActivities(token, intents, options);
                        }
                    }
                    reply.readException();
                    // The Stub writes 1 for true and 0 for false, and any nonzero int reads as
                    // true; for example, a reply int of 1 gives true.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder getProviderBinder(ProviderInfo providerInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welrovex.chaos.plugin.IPlugClient");
                    if (providerInfo != null) {
                        data.writeInt(1);
                        providerInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 6; a null ProviderInfo is sent as marker 0 alone, and the Stub then
                    // passes null to getProviderBinder.
                    if (!this.mRemote.transact(6, data, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getProviderBinder(providerInfo);
                        }
                    }
                    reply.readException();
                    // The Stub writes the result with writeStrongBinder, so a null binder from the
                    // implementation comes back as null here.
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deliverNewIntent(IBinder token, String reason, Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welrovex.chaos.plugin.IPlugClient");
                    data.writeStrongBinder(token);
                    // The reason string sits between the token and the Intent marker, matching
                    // case 4's read order; writeString also carries null.
                    data.writeString(reason);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!this.mRemote.transact(4, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().deliverNewIntent(token, reason, intent);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void attachAppThread(AppThreadProxy plugInterface, IBinder binderService) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welrovex.chaos.plugin.IPlugClient");
                    // Only the Binder of plugInterface crosses the process boundary; the receiving
                    // Stub turns it back into an AppThreadProxy with asInterface.
                    data.writeStrongBinder(plugInterface != null ? plugInterface.asBinder() : null);
                    data.writeStrongBinder(binderService);
                    // Code 9; case 9 reads the two binders in the same order they are written
                    // here.
                    if (!this.mRemote.transact(9, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().attachAppThread(plugInterface, binderService);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startActivityFromRecord(IBinder token, Intent intent, Bundle options) throws RemoteException {
                // Starts true and is cleared when the reply int is 0, which gives the same mapping
                // as startActivities: 0 is false, anything else is true.
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welrovex.chaos.plugin.IPlugClient");
                    data.writeStrongBinder(token);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 1; intent and options each carry a marker, so case 1 reads marker,
                    // Intent, marker, Bundle.
                    if (!this.mRemote.transact(1, data, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().startActivityFromRecord(token, intent, options);
                        }
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void dispatchBroadcast(ComponentName componentName, ParcelableComponent parcelableComponent, Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welrovex.chaos.plugin.IPlugClient");
                    // Three optional parcelables follow one another, each with its own marker; for
                    // example, a null component with a set receiver and a set intent is written as
                    // 0, then 1 and the receiver body, then 1 and the intent body.
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (parcelableComponent != null) {
                        data.writeInt(1);
                        parcelableComponent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 5 is decoded by case 5 in the same component, receiver, intent order.
                    if (!this.mRemote.transact(5, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().dispatchBroadcast(componentName, parcelableComponent, intent);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List getServices() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welrovex.chaos.plugin.IPlugClient");
                    // Code 10 carries nothing after the interface token.
                    if (!this.mRemote.transact(10, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getServices();
                    }
                    reply.readException();
                    // The list is read with this class's class loader, which must be able to load
                    // any Parcelable element types the Stub wrote with writeList.
                    return reply.readArrayList(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean checkService(ComponentName componentName, int callingPid) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welrovex.chaos.plugin.IPlugClient");
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The calling pid goes after the component, which is the order in which the Stub
                    // reads them.
                    data.writeInt(callingPid);
                    // Code 7; the reply int is the 1 or 0 that case 7 writes.
                    if (!this.mRemote.transact(7, data, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().checkService(componentName, callingPid);
                        }
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerService(AppThreadProxy plugInterface, IBinder binderService, ComponentName componentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welrovex.chaos.plugin.IPlugClient");
                    // Two binders, then the optional component: the order case 8 reads them in
                    // before calling registerService.
                    data.writeStrongBinder(plugInterface != null ? plugInterface.asBinder() : null);
                    data.writeStrongBinder(binderService);
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!this.mRemote.transact(8, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerService(plugInterface, binderService, componentName);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Returns the fallback held in Proxy.sDefaultImpl; null means no fallback.
         */
        public static AppThreadProxy getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Returns null for a null binder, the local object when the binder was registered in this
         * process under DESCRIPTOR, and otherwise a new Proxy that marshals each call.
         */
        public static AppThreadProxy asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface only finds an object registered through attachInterface in this
            // process, so a remote binder gets a Proxy.
            if (localInterface == null || !(localInterface instanceof AppThreadProxy)) {
                return new Proxy(iBinder);
            }
            return (AppThreadProxy) localInterface;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own Binder, so passing it to writeStrongBinder exposes this object
            // to callers.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // These locals start null and stand in for an argument whose marker is 0; a case reads
            // the body from the parcel only when the marker is nonzero.
            ComponentName componentName = null;
            Intent intent = null;
            Bundle bundle = null;
            ProviderInfo providerInfo = null;
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        // enforceInterface throws SecurityException when the token in the parcel
                        // does not match DESCRIPTOR.
                        data.enforceInterface(DESCRIPTOR);
                        IBinder recordToken = data.readStrongBinder();
                        Intent recordIntent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        boolean startedFromRecord = startActivityFromRecord(recordToken, recordIntent, bundle);
                        reply.writeNoException();
                        // The boolean result goes back as an int, 1 for true and 0 for false.
                        reply.writeInt(startedFromRecord ? 1 : 0);
                        return true;
                    case 2:
                        data.enforceInterface(DESCRIPTOR);
                        IBinder activitiesToken = data.readStrongBinder();
                        // createTypedArray rebuilds the array written by writeTypedArray, null
                        // entries included.
                        Intent[] intentArr = data.createTypedArray(Intent.CREATOR);
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        boolean activitiesStarted = startActivities(activitiesToken, intentArr, bundle);
                        reply.writeNoException();
                        reply.writeInt(activitiesStarted ? 1 : 0);
                        return true;
                    case 3:
                        data.enforceInterface(DESCRIPTOR);
                        // A void call still writes the no-exception header, so the Proxy's
                        // readException has a header to read.
                        finishActivity(data.readStrongBinder());
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface(DESCRIPTOR);
                        IBinder newIntentToken = data.readStrongBinder();
                        String reason = data.readString();
                        if (data.readInt() != 0) {
                            intent = Intent.CREATOR.createFromParcel(data);
                        }
                        deliverNewIntent(newIntentToken, reason, intent);
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface(DESCRIPTOR);
                        // Each marker is read just before its body; reading them in another order
                        // would shift every later field.
                        ComponentName broadcastComponent = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                        ParcelableComponent recvComponent = data.readInt() != 0 ? ParcelableComponent.CREATOR.createFromParcel(data) : null;
                        if (data.readInt() != 0) {
                            intent = Intent.CREATOR.createFromParcel(data);
                        }
                        dispatchBroadcast(broadcastComponent, recvComponent, intent);
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface(DESCRIPTOR);
                        if (data.readInt() != 0) {
                            providerInfo = ProviderInfo.CREATOR.createFromParcel(data);
                        }
                        IBinder providerBinder = getProviderBinder(providerInfo);
                        reply.writeNoException();
                        reply.writeStrongBinder(providerBinder);
                        return true;
                    case 7:
                        data.enforceInterface(DESCRIPTOR);
                        // Java evaluates arguments left to right, so the component marker and body
                        // are read before the calling pid int. This matches the Proxy's write order.
                        boolean serviceChecked = checkService(data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : componentName, data.readInt());
                        reply.writeNoException();
                        reply.writeInt(serviceChecked ? 1 : 0);
                        return true;
                    case 8:
                        data.enforceInterface(DESCRIPTOR);
                        // The client binder is wrapped by asInterface, so a caller in this process
                        // gets its own object back and a remote one gets a Proxy.
                        AppThreadProxy client = asInterface(data.readStrongBinder());
                        IBinder serviceBinder = data.readStrongBinder();
                        if (data.readInt() != 0) {
                            componentName = ComponentName.CREATOR.createFromParcel(data);
                        }
                        registerService(client, serviceBinder, componentName);
                        reply.writeNoException();
                        return true;
                    case 9:
                        data.enforceInterface(DESCRIPTOR);
                        // Arguments are evaluated left to right, so the first binder read becomes
                        // the interface and the second the service binder, as the Proxy wrote
                        // them.
                        attachAppThread(asInterface(data.readStrongBinder()), data.readStrongBinder());
                        reply.writeNoException();
                        return true;
                    case 10:
                        data.enforceInterface(DESCRIPTOR);
                        List services = getServices();
                        reply.writeNoException();
                        // writeList writes each element tagged by its type; the Proxy reads the
                        // list back with readArrayList.
                        reply.writeList(services);
                        return true;
                    default:
                        // Codes not listed here go to Binder's default handling, which covers its
                        // own system codes and returns false for others.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // Answers INTERFACE_TRANSACTION with just the descriptor and no exception header.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface in the same process returns it
            // without marshalling.
            attachInterface(this, DESCRIPTOR);
        }
    }
}
