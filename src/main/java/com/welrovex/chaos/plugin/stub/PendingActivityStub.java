package com.welrovex.chaos.plugin.stub;

import android.app.Activity;
import android.os.Bundle;

import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.os.StubIntents;

/**
 * Target of the cloned app's activity pending intents: starts the intent they carry in the
 * engine.
 */
public class PendingActivityStub extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StubIntents.StubPending pending = StubIntents.parsePendingIntent(getIntent(), true);
        if (pending != null) {
            ActivityManagerService.getInstance().startActivityInner(this, pending.pluginClient, pending.callerToken, null, null, pending.intent, null, -1);
        }
        finish();
    }
}
