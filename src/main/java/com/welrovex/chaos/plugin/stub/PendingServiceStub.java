package com.welrovex.chaos.plugin.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.os.StubIntents;

/**
 * Target of the cloned app's service pending intents: starts the service they carry in the
 * engine.
 */
public class PendingServiceStub extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StubIntents.StubPending pending = intent != null ? StubIntents.parsePendingIntent(intent, false) : null;
        if (pending != null) {
            ActivityManagerService.getInstance().startServiceInner(null, pending.intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
