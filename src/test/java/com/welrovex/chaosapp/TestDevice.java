package com.welrovex.chaosapp;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.welrovex.chaos.ClonedApp;
import com.welrovex.stubs.AdServer;
import com.welrovex.stubs.HostPlatformProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Puts the stand-ins on the Robolectric device: host platform app, ad server, cloned app. */
public class TestDevice {
    public static final int AD_PORT = 18080;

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
