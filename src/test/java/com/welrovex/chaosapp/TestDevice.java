package com.welrovex.chaosapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welrovex.chaos.ClonedApp;
import com.welrovex.stubs.AdServer;
import com.welrovex.stubs.HostPlatformProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** Puts the stand-ins on the Robolectric device: host platform app, ad server, cloned app. */
public class TestDevice {
    public static final int AD_PORT = 18080;

    /** A process tells the debugger its name through a native call Robolectric lacks; no debugger listens here. */
    @Implements(className = "android.ddm.DdmHandleAppName", isInAndroidSdk = false)
    public static class DebuggerShadow {
        @Implementation
        protected static void sendAPNM(String appName, String packageName, int userId) {
        }
    }

    public static void installHostPlatform() {
        PackageInfo host = new PackageInfo();
        host.packageName = "com.welrovex.dkplat";
        host.applicationInfo = new ApplicationInfo();
        host.applicationInfo.packageName = host.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(host);
        Robolectric.setupContentProvider(HostPlatformProvider.class, HostPlatformProvider.AUTHORITY);
    }

    public static PackageInfo installClonedApp() throws Exception {
        return ClonedApp.install();
    }

    /**
     * Grants the activity's newest permission request, unless it is the one already answered, as
     * the permission screen does, which also ends Android's pending request. Returns the newest.
     */
    public static ShadowActivity.PermissionsRequest grantNewest(Activity activity, ShadowActivity.PermissionsRequest answered) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.requestedPermissions.length]);
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
        }
        return asked;
    }

    /**
     * Robolectric's check that receivers are registered as Android 14+ requires, for a test class:
     * left off elsewhere, as Android's own MediaRouter registers for system broadcasts, which
     * Robolectric can't tell apart.
     */
    public static ExternalResource receiverExportValidation() {
        return new ExternalResource() {
            @Override
            protected void before() {
                System.setProperty("robolectric.validateReceiverExportFlags", "true");
            }

            @Override
            protected void after() {
                System.clearProperty("robolectric.validateReceiverExportFlags");
            }
        };
    }

    public static AdServer startAdServer() throws Exception {
        String base = "http://127.0.0.1:" + AD_PORT;
        String ad = "{\"status\":1,\"data\":{\"rc\":70200,\"ads\":[{\"img\":{\"url\":\"" + base + "/img.png\"},"
                + "\"monitor\":{\"impress_urls\":[\"" + base + "/impress\"],\"click_urls\":[\"" + base + "/click\"]},"
                + "\"action_type\":2,\"landing\":\"" + base + "/landing\"}]}}";
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNQzL8JAAIeAWong0+cAAAAAElFTkSuQmCC");
        AdServer server = new AdServer(AD_PORT, ad, png);
        server.start();
        return server;
    }
}
