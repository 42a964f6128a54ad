package com.welrovex.chaos.plugin.hook.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import java.io.FileDescriptor;

/**
 * 自定义IBinder，调用转给原binder，queryLocalInterface 返回代理接口
 */
public class IBinderImpl implements IBinder {
    /**
     * Every IBinder call is forwarded to the wrapped binder except queryLocalInterface, which
     * answers with intf.
     */
    private IBinder delegate;
    public IInterface intf;

    public IBinderImpl(IBinder delegate, IInterface intf) {
        this.delegate = delegate;
        this.intf = intf;
    }

    @Override
    public void dump(FileDescriptor fd, String[] args) throws RemoteException {
        delegate.dump(fd, args);
    }

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
        delegate.dumpAsync(fd, args);
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                             ShellCallback shellCallback, ResultReceiver resultReceiver) throws RemoteException {
        delegate.shellCommand(in, out, err, args, shellCallback, resultReceiver);
    }

    @Override
    public IBinder getExtension() {
        // The extension lookup goes through the BinderRef reflection ref.
        return ref.android.os.BinderRef.getExtension.invoke(delegate);

    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        return delegate.getInterfaceDescriptor();
    }

    @Override
    public boolean isBinderAlive() {
        return delegate.isBinderAlive();
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
        delegate.linkToDeath(recipient, flags);
    }

    @Override
    public boolean pingBinder() {
        return delegate.pingBinder();
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        // The descriptor is ignored, so an asInterface lookup on this binder gets intf back
        // instead of a new remote proxy.
        return intf;
    }

    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return delegate.transact(code, data, reply, flags);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return delegate.unlinkToDeath(recipient, flags);
    }

    public IBinder getDelegate() {
        return delegate;
    }

    public IInterface getIntf() {
        return intf;
    }
}
