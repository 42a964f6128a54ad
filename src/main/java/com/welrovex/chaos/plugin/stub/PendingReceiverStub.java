package com.welrovex.chaos.plugin.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.os.StubIntents;

/**
 * Target of the cloned app's broadcast pending intents: sends the intent they carry to the
 * app's receivers.
 */
public class PendingReceiverStub extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        StubIntents.StubPending pending = StubIntents.parsePendingIntent(intent, false);
        if (pending != null) {
            ActivityManagerService.getInstance().sendBroadcastIntent(pending.intent);
        }
    }
}
