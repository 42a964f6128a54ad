package com.welrovex.chaos.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.parcel.DownloadInfo;

import java.util.List;

/** Binder contract of DownloadService, marshalled by BinderCalls. */
public interface IDownloadService extends IInterface {
    String DESCRIPTOR = "com.welrovex.chaos.host.IDownloadService";

    int getVersion() throws RemoteException;

    List<DownloadInfo> getDownloadInfos() throws RemoteException;

    void addDownloadInfo(DownloadInfo info) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadService asInterface(IBinder binder) {
            return BinderCalls.asInterface(binder, DESCRIPTOR, IDownloadService.class);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return BinderCalls.onTransact(this, IDownloadService.class, DESCRIPTOR, code, data, reply) || super.onTransact(code, data, reply, flags);
        }
    }
}
