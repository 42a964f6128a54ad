package com.welrovex.chaos;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;

import com.welrovex.chaos.app.proxy.ChaosPackageManager;
import com.welrovex.chaos.cache.util.ChaosIntentLauncher;
import com.welrovex.chaos.host.ICActivityManager;
import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.host.provider.ServiceProvider;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.StubIntent;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.parcel.InstallManager;
import com.welrovex.chaos.plugclient.Config;
import com.welrovex.chaos.plugin.stub.ActivityStub;
import com.welrovex.chaos.plugin.stub.ProviderStub;
import com.welrovex.chaos.plugin.stub.ServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private Application app;
    private PackageInfo cloned;
    private ActivityManagerService ams;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloned = ClonedApp.install();
        // into the virtual space, as the splash screen does before it launches
        assertEquals(0, ChaosPackageManager.getInstance().installPackage(ClonedApp.PACKAGE));
        // the stub process's provider (":p0" on a device)
        Robolectric.setupContentProvider(ProviderStub.P0.class, StubIntents.getPluginProviderAuthority(0));
        Robolectric.setupContentProvider(ServiceProvider.class, StubIntents.serviceProviderClass);
        ReflectionHelpers.setStaticField(ActivityManagerService.class, "instance", null);
        ams = ActivityManagerService.getInstance();
    }

    @After
    public void tearDown() {
        InstallManager.getInstance().uninstall(ClonedApp.PACKAGE, null);
    }

    @Test
    public void launcherActivityStartsInStubAndIsRecorded() throws Exception {
        Activity splash = Robolectric.buildActivity(Activity.class).create().get();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(ClonedApp.PACKAGE);
        assertTrue(ChaosIntentLauncher.launch(splash, launch));

        Intent stub = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(CRuntime.packageName, ActivityStub.P0.class.getName()), stub.getComponent());
        StubIntents.StubInfo info = StubIntents.parseStubInfo(stub);
        assertEquals(new ComponentName(ClonedApp.PACKAGE, ClonedApp.MAIN_ACTIVITY), info.componentName);
        assertArrayEquals(new String[]{ClonedApp.PACKAGE}, ams.getPackagesForUid(android.os.Process.myPid()));

        // the stub process reports its activity through the host's service, as AppManager does
        ICActivityManager service = ICActivityManager.Stub.asInterface(ServiceProvider.getService(ServiceProvider.ACTIVITY));
        IBinder token = new Binder();
        ActivityInfo activity = (ActivityInfo) info.componentInfo;
        service.addActivityRecord(Config.getInstance(), token, info.componentName, activity.flags, activity.launchMode,
                info.affinity, info.affinity, 7, info.taskRoot, info.clearTarget, 0, info.callerTaskId);
        assertTrue(ams.isTaskRunning(7));
        assertTrue(ams.isOrientationAllowed(7, false, ClonedApp.PACKAGE));

        // a start into that task of an activity the engine won't run (one of the host's own) gives up
        ActivityInfo elsewhere = new ActivityInfo(activity);
        elsewhere.packageName = CRuntime.packageName;
        Intent again = new Intent().setComponent(info.componentName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("again", true);
        assertNull(service.startActivityFromClient(0, Config.getInstance(), null, null, null, again, elsewhere, null, -1));
    }

    @Test
    public void serviceAndBroadcastReachStubsWithOriginalIntent() {
        ServiceInfo service = new ServiceInfo();
        service.packageName = ClonedApp.PACKAGE;
        service.name = "com.sample.clonedapp.SyncService";
        service.processName = ClonedApp.PACKAGE;
        service.applicationInfo = cloned.applicationInfo;
        Intent start = new Intent("com.sample.clonedapp.SYNC").setComponent(new ComponentName(ClonedApp.PACKAGE, service.name)).putExtra("n", 3);
        ams.startServiceInner(service, start);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceStub.P0.class.getName(), started.getComponent().getClassName());
        StubIntent.StartInfo startInfo = StubIntent.parseStart(started);
        assertEquals(service.name, startInfo.info.name);
        assertEquals("com.sample.clonedapp.SYNC", startInfo.intent.getAction());
        assertEquals(3, startInfo.intent.getIntExtra("n", 0));

        final ComponentName receiver = new ComponentName(ClonedApp.PACKAGE, "com.sample.clonedapp.PingReceiver");
        final List<Intent> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(StubIntents.parseStubIntent(intent).intent);
            }
        }, new IntentFilter(StubIntents.buildStubAction(receiver)));
        assertTrue(ams.sendBroadcastIntent(new Intent("com.sample.clonedapp.PING").setComponent(receiver)));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        assertEquals("com.sample.clonedapp.PING", received.get(0).getAction());
        assertEquals(receiver, received.get(0).getComponent());
    }

    @Test
    public void unresolvableIntentFails() {
        Activity splash = Robolectric.buildActivity(Activity.class).create().get();
        Intent missing = new Intent().setComponent(new ComponentName(ClonedApp.PACKAGE, "com.sample.clonedapp.Missing"));
        assertFalse(ChaosIntentLauncher.launch(splash, missing));
        assertNull(shadowOf(app).getNextStartedActivity());

        ams.startServiceInner(null, new Intent("com.sample.clonedapp.NO_SUCH_SERVICE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(ams.sendBroadcastIntent(new Intent("com.sample.clonedapp.NO_SUCH_ACTION")));
    }
}
