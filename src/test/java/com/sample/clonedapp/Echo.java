package com.sample.clonedapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

/** The cloned app's service: records its start, and its binder answers a text with its package and the text. */
public class Echo extends Service {
    public static Intent started;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = intent;
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeString(getPackageName() + ":" + data.readString());
                return true;
            }
        };
    }
}
