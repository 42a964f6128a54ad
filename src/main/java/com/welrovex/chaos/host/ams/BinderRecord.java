package com.welrovex.chaos.host.ams;

import android.app.PendingIntent;
import android.content.IIntentSender;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The package and user a binder (an activity token) was registered for.
 */
public class BinderRecord {
    public final String packageName;
    public final int uid;

    public BinderRecord(String packageName, int uid) {
        this.packageName = packageName;
        this.uid = uid;
    }

    /**
     * The pending intent behind an intent-sender binder; null for any other binder.
     */
    public static PendingIntent getPendingIntent(IBinder token) {
        try {
            if (token != null && IIntentSender.class.getName().equals(token.getInterfaceDescriptor())) {
                return new PendingIntent(IIntentSender.Stub.asInterface(token));
            }
        } catch (RemoteException e) {
        }
        return null;
    }
}
