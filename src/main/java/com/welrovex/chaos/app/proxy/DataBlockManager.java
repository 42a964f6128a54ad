package com.welrovex.chaos.app.proxy;

import android.os.RemoteException;

import com.welrovex.chaos.host.ICPersistentStorage;
import com.welrovex.chaos.host.provider.ServiceProvider;

/**
 * The cloned app's persistent data block, answered by the host's storage service in place of the
 * device's PersistentDataBlockManager.
 */
public class DataBlockManager {
    public static final String SERVICE = "persistent";
    // the largest block the service keeps, as the platform's block partition would allow
    static final long MAX_BLOCK_SIZE = 100 * 1024;
    private static DataBlockManager instance;
    private ICPersistentStorage base;

    public static synchronized DataBlockManager get() {
        if (instance == null) {
            instance = new DataBlockManager();
        }
        return instance;
    }

    private synchronized ICPersistentStorage getBase() {
        if (base == null || !base.asBinder().isBinderAlive()) {
            base = ICPersistentStorage.PersistentStorageStub.asInterface(ServiceProvider.getService(SERVICE));
        }
        return base;
    }

    /** Stores the block; a block over the maximum size is refused with -1. */
    public int write(byte[] data) {
        if (data != null && data.length > MAX_BLOCK_SIZE) {
            return -1;
        }
        try {
            return getBase().write(data);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public byte[] read() {
        try {
            return getBase().readData();
        } catch (RemoteException e) {
            return new byte[0];
        }
    }

    public void wipe() {
        try {
            getBase().flush();
        } catch (RemoteException ignored) {
        }
    }

    public int getDataBlockSize() {
        try {
            return getBase().getSize();
        } catch (RemoteException e) {
            return 0;
        }
    }

    public long getMaximumDataBlockSize() {
        return MAX_BLOCK_SIZE;
    }

    public void setOemUnlockEnabled(boolean enabled) {
        try {
            getBase().setPersistent(enabled);
        } catch (RemoteException ignored) {
        }
    }

    public boolean getOemUnlockEnabled() {
        try {
            return getBase().isEnabled();
        } catch (RemoteException e) {
            return false;
        }
    }
}
