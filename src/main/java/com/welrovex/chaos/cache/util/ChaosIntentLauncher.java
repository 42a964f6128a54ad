package com.welrovex.chaos.cache.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.os.StubIntents;

/**
 * Starts the cloned app's components through the engine and brings up its stub processes.
 */
public class ChaosIntentLauncher {
    // stub slots declared in the manifest: ActivityStub$P<n>, ServiceStub$P<n>, ProviderStub$P<n> in ":p<n>"
    public static final int STUB_COUNT = 3;

    public static boolean isValidUserId(int userId) {
        return userId >= 0 && userId < STUB_COUNT;
    }

    /**
     * Starts the cloned app's activity from a host activity; false when no installed component
     * takes the intent.
     */
    public static boolean launch(Activity activity, Intent intent) {
        return ActivityManagerService.getInstance().startActivityInner(activity, null, null, null, null, intent, null, -1);
    }

    /**
     * Brings up stub process ":p&lt;slot&gt;" for the package's process by calling its provider; the
     * answer holds the process id ("stub.pid") and its client binder ("stub.plugin.client").
     */
    public static Bundle startStubProcess(Context context, int slot, String packageName, String processName) {
        String authority = StubIntents.getPluginProviderAuthority(slot);
        if (authority == null) {
            return null;
        }
        Bundle extras = new Bundle();
        extras.putInt("stub.slot", slot);
        extras.putString("stub.package", packageName);
        extras.putString("stub.process", processName);
        try {
            return context.getContentResolver().call(Uri.parse("content://" + authority), "initProcess", null, extras);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The full process name of a component: none means the package's own process, and a name
     * starting with ':' is private to the package.
     */
    public static String resolveProcessName(String processName, String packageName) {
        if (processName == null || processName.isEmpty()) {
            return packageName;
        }
        if (processName.startsWith(":")) {
            return packageName + processName;
        }
        return processName;
    }
}
