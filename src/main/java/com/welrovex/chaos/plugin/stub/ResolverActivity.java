package com.welrovex.chaos.plugin.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.plugclient.AppThreadProxy;

/**
 * Receives an intent redirected by createResolverIntent and starts it in the engine for the
 * plugin client and result token it carries.
 */
public class ResolverActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getIntent());
        ResolverBinders binders = StubIntents.parseResolverBinders(intent);
        intent.removeExtra("stub.resolver.bundle");
        intent.setComponent(null);
        if (binders != null) {
            ActivityManagerService.getInstance().startActivityInner(this, AppThreadProxy.Stub.asInterface(binders.pluginClient), binders.resultTo, null, null, intent, null, -1);
        }
        finish();
    }

    public static class ResolverBinders {
        public final IBinder pluginClient;
        public final IBinder resultTo;

        public ResolverBinders(IBinder pluginClient, IBinder resultTo) {
            this.pluginClient = pluginClient;
            this.resultTo = resultTo;
        }
    }
}
