package com.welrovex.chaos.host.ams;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Binders registered with their package and user; an entry goes when its binder dies.
 */
public class BinderRegistry {
    private final Map<IBinder, BinderRecord> records = new HashMap<>();

    public void register(final IBinder token, String packageName, int uid) {
        if (token == null) {
            return;
        }
        synchronized (records) {
            records.put(token, new BinderRecord(packageName, uid));
        }
        try {
            token.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    synchronized (records) {
                        records.remove(token);
                    }
                }
            }, 0);
        } catch (RemoteException e) {
            synchronized (records) {
                records.remove(token);
            }
        }
    }

    public BinderRecord get(IBinder token) {
        synchronized (records) {
            return records.get(token);
        }
    }
}
