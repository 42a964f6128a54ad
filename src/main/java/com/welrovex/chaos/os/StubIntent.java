package com.welrovex.chaos.os;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.os.Bundle;
import android.os.IBinder;

/**
 * What a stub service reads from the intent it was started or bound with
 * (StubIntents.createServiceStubIntent).
 */
public class StubIntent {

    public static class StartInfo {
        public final ComponentInfo info;
        public final Intent intent;
        public final ComponentName component;

        StartInfo(StubIntents.StubInfo stubInfo) {
            this.info = stubInfo.componentInfo;
            this.intent = stubInfo.intent;
            this.component = stubInfo.componentName;
        }
    }

    public static class UnbindInfo {
        public final ComponentName component;
        public final IBinder token;

        UnbindInfo(ComponentName component, IBinder token) {
            this.component = component;
            this.token = token;
        }
    }

    public static StartInfo parseStart(Intent intent) {
        StubIntents.StubInfo stubInfo = StubIntents.parseStubInfo(intent);
        return stubInfo != null ? new StartInfo(stubInfo) : null;
    }

    /**
     * The plugin service and the connection token ("stub.token", when the binder carried one).
     */
    public static UnbindInfo parseUnbind(Intent intent) {
        StubIntents.StubInfo stubInfo = StubIntents.parseStubInfo(intent);
        if (stubInfo == null) {
            return null;
        }
        Bundle extras = intent.getExtras();
        return new UnbindInfo(stubInfo.componentName, extras != null ? extras.getBinder("stub.token") : null);
    }
}
