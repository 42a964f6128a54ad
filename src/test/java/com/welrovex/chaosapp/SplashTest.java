package com.welrovex.chaosapp;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welrovex.chaos.ClonedApp;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.parcel.InstallManager;
import com.welrovex.chaos.plugin.stub.ActivityStub;
import com.welrovex.chaosapp.activity.SplashActivity;
import com.welrovex.chaosapp.activity.WebViewActivity;
import com.welrovex.dkplat.PluginPrefs;
import com.welrovex.dkplat.TipFixPluginActivity;
import com.welrovex.stubs.AdServer;
import com.welrovex.stubs.HostPlatformProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen with the stand-in host platform app (always a non-member) and ad server. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Application app;
    private AdServer adServer;

    @ClassRule
    public static final ExternalResource receiverExports = TestDevice.receiverExportValidation();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestDevice.installHostPlatform();
        TestDevice.installClonedApp();
        adServer = TestDevice.startAdServer();
        HostPlatformProvider.calls.clear();
    }

    @After
    public void tearDown() {
        adServer.stop();
        // the virtual space lives on in the engine; each test starts on a fresh device
        InstallManager.getInstance().uninstall(ClonedApp.PACKAGE, null);
    }

    @Test
    public void nonMemberRefusedWhenAnotherInstanceCameFirst() throws Exception {
        PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        PackageInfo other = new PackageInfo();
        other.packageName = "dkplugin.other";
        other.firstInstallTime = own.firstInstallTime - 86400000L;
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.metaData = new Bundle();
        other.applicationInfo.metaData.putString("PLUGIN_PACKAGE", ClonedApp.PACKAGE);
        shadowOf(app.getPackageManager()).installPackage(other);

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final TextView status = splash.findViewById(R.id.tv_status);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "VIP到期无法启动".contentEquals(status.getText());
            }
        });
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_expired).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void nonMemberWithoutOtherInstanceLaunchesClonedApp() throws Exception {
        SplashActivity splash = startUntilLaunched();
        Intent stub = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityStub.P0.class.getName(), stub.getComponent().getClassName());
        assertEquals(new ComponentName(ClonedApp.PACKAGE, ClonedApp.MAIN_ACTIVITY), StubIntents.parseStubInfo(stub).componentName);
        // first run: the ad clock starts, no ad is asked for
        assertTrue(PluginPrefs.getLong("AD_FIRST_RUN_TIME", 0L) > 0L);
        assertFalse(adServer.hits.contains("/api/ad"));
    }

    @Test
    public void noAdWithinThirtyMinutes() throws Exception {
        PluginPrefs.putLong("AD_FIRST_RUN_TIME", System.currentTimeMillis() - 29 * 60000L);
        SplashActivity splash = startUntilLaunched();
        assertFalse(adServer.hits.contains("/api/ad"));
        assertEquals(View.GONE, splash.findViewById(R.id.iv_ad).getVisibility());
    }

    @Test
    public void adShownFromAdServerAfterThirtyMinutes() throws Exception {
        PluginPrefs.putLong("AD_FIRST_RUN_TIME", System.currentTimeMillis() - 31 * 60000L);
        SplashActivity splash = startUntilLaunched();
        assertTrue(adServer.hits.contains("/api/ad"));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.iv_ad).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_bottom).getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adServer.hits.contains("/impress");
            }
        });
    }

    @Test
    public void downloadAdWithoutClickUrlsAsksToDownload() throws Exception {
        adServer.stop();
        adServer = new AdServer(TestDevice.AD_PORT, "{\"status\":1,\"data\":{\"rc\":70200,\"ads\":[{\"img\":{\"url\":"
                + "\"http://127.0.0.1:" + TestDevice.AD_PORT + "/img.png\"},\"monitor\":{},\"action_type\":3}]}}", new byte[0]);
        adServer.start();
        PluginPrefs.putLong("AD_FIRST_RUN_TIME", System.currentTimeMillis() - 31 * 60000L);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final View ad = splash.findViewById(R.id.iv_ad);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ad.hasOnClickListeners();
            }
        });
        ad.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing();
            }
        });
    }

    @Test
    public void sdk28AppWithoutNativeCodeLaunches() throws Exception {
        ClonedApp.install(ClonedApp.buildApk(new File(app.getCacheDir(), "sdk28"), 28));
        startUntilLaunched();
        assertEquals(ActivityStub.P0.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void only32BitLibrariesGetFixScreenOn64BitRuntime() throws Exception {
        ClonedApp.install(ClonedApp.buildApk(new File(app.getCacheDir(), "arm32"), 35, "lib/armeabi-v7a/libnative.so"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent fix = shadowOf(app).getNextStartedActivity();
        assertEquals(TipFixPluginActivity.class.getName(), fix.getComponent().getClassName());
        assertEquals(ClonedApp.PACKAGE, fix.getStringExtra("pn"));
    }

    @Test
    public void permissionsAnsweredOneByOneAskProviderOnceAndLaunchOnce() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest answered = null;
        for (int i = 0; i < 300 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            answered = TestDevice.grantNewest(splash, answered);
        }
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answered.requestedPermissions[0]);
        assertEquals(Arrays.asList("pwd", "getMemberInfo"), HostPlatformProvider.calls);
        int launches = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            launches += started.getComponent() != null && ActivityStub.P0.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, launches);
    }

    @Test
    public void webViewLoadsGivenUrl() {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("title", "帮助").putExtra("url", "http://127.0.0.1:18080/help");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String loaded = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:18080/help?dktime="));
        assertEquals("帮助", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
    }

    private SplashActivity startUntilLaunched() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        return splash;
    }

    // runs the main looper (and its clock) while the splash's worker thread goes on
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.call());
    }
}
