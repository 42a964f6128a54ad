package com.welrovex.chaos;

import android.app.Activity;
import android.app.Application;
import android.app.IActivityManager;
import android.app.LoadedApk;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.LaunchActivityItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.window.ActivityWindowInfo;

import com.sample.clonedapp.MainActivity;
import com.welrovex.chaos.app.proxy.AppManager;
import com.welrovex.chaos.app.proxy.ChaosPackageManager;
import com.welrovex.chaos.cache.util.CacheCleaner;
import com.welrovex.chaos.cache.util.ChaosIntentLauncher;
import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.host.provider.ServiceProvider;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.os.VirtualDirs;
import com.welrovex.chaos.parcel.InstallManager;
import com.welrovex.chaos.plugclient.Config;
import com.welrovex.chaos.plugin.hook.android.app.ActivityThreadHandlerHook;
import com.welrovex.chaos.plugin.hook.android.app.InstrumentationProxy;
import com.welrovex.chaos.plugin.stub.ProviderStub;
import com.welrovex.chaosapp.R;
import com.welrovex.dkplat.BackupTest;
import com.welrovex.dkplat.PluginBackupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import ref.android.ddm.AppNameHandle;
import ref.android.util.Singleton;
import ref.system.app.ActivityManagerRef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stub process (":p0") binds the cloned app and runs its launcher activity as that app. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ClonedProcessTest.PackageServiceShadow.class)
public class ClonedProcessTest {
    /** Robolectric's package service is a bare proxy without a binder; PackageManagerHook needs one. */
    @Implements(value = android.app.ActivityThread.class, isInAndroidSdk = false)
    public static class PackageServiceShadow extends ShadowActivityThread {
        @Implementation
        public static Object getPackageManager() {
            final Object pm = ShadowActivityThread.getPackageManager();
            final IBinder binder = new Binder();
            return Proxy.newProxyInstance(pm.getClass().getClassLoader(), pm.getClass().getInterfaces(), (proxy, method, args) -> {
                if (method.getName().equals("asBinder")) return binder;
                if (method.getName().equals("getSdkSandboxPackageName")) return "com.android.sdksandbox";
                if (method.getName().equals("getPackageInfo")) {
                    return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo((String) args[0], ((Number) args[1]).intValue());
                }
                try {
                    return method.invoke(pm, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a phone gives every installed app a data dir; Robolectric leaves it unset
        ClonedApp.install().applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), ClonedApp.PACKAGE).getPath();
        assertEquals(0, ChaosPackageManager.getInstance().installPackage(ClonedApp.PACKAGE));
        Robolectric.setupContentProvider(ProviderStub.P0.class, StubIntents.getPluginProviderAuthority(0));
        Robolectric.setupContentProvider(ServiceProvider.class, StubIntents.serviceProviderClass);
        ReflectionHelpers.setStaticField(ActivityManagerService.class, "instance", null);
        ActivityManagerService.getInstance();
    }

    @After
    public void tearDown() {
        // Robolectric finishes the instrumentation it put in place, not the process's proxy
        ref.android.app.ActivityThread.mInstrumentation.set(CRuntime.activityThread, InstrumentationProxy.getOriInstrumentation());
        CRuntime.processType = CRuntime.ProcessType.MAIN;
        InstallManager.getInstance().uninstall(ClonedApp.PACKAGE, null);
        // the cloned app's network security provider belongs to its process, not to later tests
        java.security.Security.removeProvider("AndroidNSSP");
        // so is the thread's class loader, which the cloned app's start set to its own
        Thread.currentThread().setContextClassLoader(ClonedProcessTest.class.getClassLoader());
    }

    private MainActivity launchClonedApp() throws Exception {
        Activity splash = Robolectric.buildActivity(Activity.class).create().get();
        assertTrue(ChaosIntentLauncher.launch(splash, app.getPackageManager().getLaunchIntentForPackage(ClonedApp.PACKAGE)));
        Intent stub = shadowOf(app).getNextStartedActivity();
        StubIntents.StubInfo info = StubIntents.parseStubInfo(stub);

        // from here on this process is the stub's ":p0": it is given the cloned app's uid and process
        CRuntime.processType = CRuntime.ProcessType.PLUGIN;
        // DDM's app name goes to the debugger through a native call Robolectric lacks
        ReflectionHelpers.setStaticField(AppNameHandle.class, "setAppName", null);
        // a new process: its clients are made afresh
        ReflectionHelpers.setStaticField(AppManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Config.class, "sInstance", null);
        Config.initWithPackage(CRuntime.uid, ClonedApp.PACKAGE, info.componentInfo.processName);

        // the system launches the stub activity: one EXECUTE_TRANSACTION with a LaunchActivityItem
        ActivityInfo stubActivity = app.getPackageManager().getActivityInfo(stub.getComponent(), 0);
        IBinder token = new Binder();
        Configuration config = app.getResources().getConfiguration();
        ClientTransaction transaction = ClientTransaction.obtain(null);
        transaction.addTransactionItem(LaunchActivityItem.obtain(token, stub, 0, stubActivity, config, config, 0, null, null,
                0, null, null, null, null, null, false, null, token, null, token, false, null, null, new ActivityWindowInfo()));
        // a bound process has its configuration; Robolectric's ActivityThread never got one
        Object configs = ReflectionHelpers.getField(CRuntime.activityThread, "mConfigurationController");
        ReflectionHelpers.setField(configs, "mConfiguration", config);
        Handler mH = ref.android.app.ActivityThread.mH.get(CRuntime.activityThread);
        mH.sendMessage(Message.obtain(mH, ActivityThreadHandlerHook.executeTransactionCode, transaction));
        ShadowLooper.idleMainLooper();
        return MainActivity.created;
    }

    @Test
    public void launcherActivityRunsAsClonedApp() throws Exception {
        MainActivity activity = launchClonedApp();
        assertNotNull(activity);
        assertEquals(ClonedApp.PACKAGE, activity.getPackageName());
        Application clonedApplication = activity.getApplication();
        assertNotSame(app, clonedApplication);
        assertEquals(ClonedApp.PACKAGE, clonedApplication.getPackageName());
        assertSame(clonedApplication, AppManager.getInstance().applications.get(ClonedApp.PACKAGE));
        assertSame(activity, AppManager.getInstance().getActivityRecord(activity.getActivityToken()).activity);

        // the app registers a receiver at run time; Robolectric's ContextImpl.registerReceiver skips the
        // platform, so its two steps are taken here: the LoadedApk's dispatcher, then the activity service
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.sample.clonedapp.PING");
        Handler mH = ref.android.app.ActivityThread.mH.get(CRuntime.activityThread);
        LoadedApk loadedApk = (LoadedApk) ref.android.app.ContextImpl.mPackageInfo.get(activity.getBaseContext());
        IIntentReceiver dispatcher = loadedApk.getReceiverDispatcher(receiver, activity, mH,
                ref.android.app.ActivityThread.mInstrumentation.get(CRuntime.activityThread), true);
        IActivityManager service = (IActivityManager) Singleton.mInstance.get(ActivityManagerRef.IActivityManagerSingleton.get());
        service.registerReceiverWithFeature(null, ClonedApp.PACKAGE, null, null, dispatcher, filter, null, 0, 0);

        // the system delivers a broadcast of the virtual space to it, its action prefixed; only the
        // BroadcastReceiverWrapper AppManager put in the dispatcher gives the app its own action back
        dispatcher.performReceive(new Intent(StubIntents.addPlugActionPrefix("com.sample.clonedapp.PING")), 0, null, null, false, false, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        assertEquals("com.sample.clonedapp.PING", received.get(0).getAction());
    }

    @Test
    public void clonedAppsFilesLandInItsVirtualDirs() throws Exception {
        MainActivity activity = launchClonedApp();
        // the app writes into its files dir and its device-protected one; both are in its virtual dirs
        File notes = new File(activity.getFilesDir(), "notes.txt");
        File early = new File(activity.createDeviceProtectedStorageContext().getFilesDir(), "early.txt");
        assertTrue(CacheCleaner.writeString(notes, "notes"));
        assertTrue(CacheCleaner.writeString(early, "early"));
        assertTrue(new File(VirtualDirs.getAppDataDir(ClonedApp.PACKAGE), "files/notes.txt").isFile());
        assertTrue(new File(VirtualDirs.getDeviceEncryptedDir(ClonedApp.PACKAGE), "files/early.txt").isFile());

        // the backup screen, in the host's main process, backs them up and restores them
        CRuntime.processType = CRuntime.ProcessType.MAIN;
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        PluginBackupActivity backup = BackupTest.start();
        backup.findViewById(R.id.tv_btn_back).performClick();
        BackupTest.awaitToast("数据备份成功");
        assertTrue(new File(VirtualDirs.getDataDir(), "files/notes.txt").isFile());
        assertTrue(new File(VirtualDirs.getUserDeDir(), "files/early.txt").isFile());
        CacheCleaner.deleteQuietly(notes);
        CacheCleaner.deleteQuietly(early);
        backup.findViewById(R.id.tv_btn_restore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_ok).performClick();
        BackupTest.awaitToast("数据恢复成功");
        assertEquals("notes\r\n", CacheCleaner.readFile(notes));
        assertEquals("early\r\n", CacheCleaner.readFile(early));
    }
}
