package com.welrovex.chaos.app.hook.binder.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrovex.chaos.os.StubIntents;

/**
 * Stands in a LoadedApk receiver dispatcher for the cloned app's registered receiver: the action
 * the virtual space prefixed goes back to the app's own name, and the app's own intent the engine
 * wrapped ("stub.intent") comes out with its extras, before the receiver sees it.
 */
public class BroadcastReceiverWrapper extends BroadcastReceiver {
    private final Context context;
    private final BroadcastReceiver receiver;

    public BroadcastReceiverWrapper(Context context, BroadcastReceiver receiver) {
        this.context = context;
        this.receiver = receiver;
    }

    @Override
    public void onReceive(Context ignored, Intent intent) {
        // parseStubIntent strips the prefix from any intent, wrapped or not
        StubIntents.StubIntent stub = StubIntents.parseStubIntent(intent);
        if (stub != null) {
            intent = stub.intent;
        }
        receiver.setPendingResult(getPendingResult());
        receiver.onReceive(context, intent);
    }
}
