package com.welrovex.chaos;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.ActivityThread;
import android.app.ApplicationPackageManager;
import android.app.Application;
import android.app.ContentProviderHolder;
import android.app.IServiceConnection;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.IContentProvider;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.window.ActivityWindowInfo;

import com.sample.clonedapp.Echo;
import com.sample.clonedapp.FarItems;
import com.sample.clonedapp.MainActivity;
import com.sample.clonedapp.Ping;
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
import com.welrovex.chaos.plugin.hook.android.app.ActivityManagerHook;
import com.welrovex.chaos.plugin.hook.android.app.ActivityThreadHandlerHook;
import com.welrovex.chaos.plugin.hook.android.app.InstrumentationProxy;
import com.welrovex.chaos.plugin.stub.PendingActivityStub;
import com.welrovex.chaos.plugin.stub.PendingReceiverStub;
import com.welrovex.chaos.plugin.stub.PendingServiceStub;
import com.welrovex.chaos.plugin.stub.ProviderStub;
import com.welrovex.chaos.plugin.stub.ServiceStub;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ref.android.util.Singleton;
import ref.system.app.ActivityManagerRef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stub process (":p0"), started by the launch, binds the cloned app and runs its launcher activity
 * as that app; its service, provider, receivers, pending intents, other processes and files go through the engine.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {ClonedProcessTest.PackageServiceShadow.class, ClonedProcessTest.ProviderQueryShadow.class})
public class ClonedProcessTest {
    /** Robolectric's package manager answers no provider query; a phone's lists the providers of an installed app's process. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ProviderQueryShadow extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
            List<ProviderInfo> providers = new ArrayList<>();
            for (PackageInfo info : getInstalledPackages(PackageManager.GET_PROVIDERS)) {
                for (ProviderInfo provider : info.providers != null ? info.providers : new ProviderInfo[0]) {
                    if (provider.processName.equals(processName) && info.applicationInfo.uid == uid) {
                        providers.add(provider);
                    }
                }
            }
            return providers;
        }
    }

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
        ClonedApp.install();
        assertEquals(0, ChaosPackageManager.getInstance().installPackage(ClonedApp.PACKAGE));
        Robolectric.setupContentProvider(ProviderStub.P0.class, StubIntents.getPluginProviderAuthority(0));
        Robolectric.setupContentProvider(ServiceProvider.class, StubIntents.serviceProviderClass);
        ReflectionHelpers.setStaticField(ActivityManagerService.class, "instance", null);
        ActivityManagerService.getInstance();
    }

    @After
    public void tearDown() {
        ClonedApp.endProcess();
        InstallManager.getInstance().uninstall(ClonedApp.PACKAGE, null);
    }

    /** What reached the device's activity service: the arguments of its last call of each method. */
    static final Map<String, Object[]> deviceCalls = new HashMap<>();

    /** The device's activity service behind the process's hook: it keeps what it gets, binds the stub service an intent names, and hands the rest to Robolectric's. */
    static void deviceBindsStubServices() {
        Object hook = ReflectionHelpers.getStaticField(ActivityManagerHook.class, "instance");
        final Object device = ReflectionHelpers.getField(hook, "service");
        deviceCalls.clear();
        ReflectionHelpers.setField(hook, "service", Proxy.newProxyInstance(IActivityManager.class.getClassLoader(), new Class[]{IActivityManager.class}, (proxy, method, args) -> {
            deviceCalls.put(method.getName(), args);
            if (!method.getName().equals("bindServiceInstance")) {
                return method.invoke(device, args);
            }
            Intent stub = (Intent) args[2];
            Service service = Robolectric.buildService(Class.forName(stub.getComponent().getClassName()).asSubclass(Service.class), stub).create().get();
            ((IServiceConnection) args[4]).connected(stub.getComponent(), service.onBind(stub), false);
            return 1;
        }));
    }

    private MainActivity launchClonedApp() throws Exception {
        Handler mH = ref.android.app.ActivityThread.mH.get(CRuntime.activityThread);
        mH.sendMessage(stubLaunch());
        ShadowLooper.idleMainLooper();
        return MainActivity.created;
    }

    /** The launch up to the system's message that starts the stub activity in the stub process. */
    private Message stubLaunch() throws Exception {
        // the launch's provider call brings up the stub's ":p0", and this process plays it from here on
        CRuntime.processType = CRuntime.ProcessType.PLUGIN;
        // a new process: its clients are made afresh
        ReflectionHelpers.setStaticField(AppManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Config.class, "sInstance", null);
        Activity splash = Robolectric.buildActivity(Activity.class).create().get();
        assertTrue(ChaosIntentLauncher.launch(splash, app.getPackageManager().getLaunchIntentForPackage(ClonedApp.PACKAGE)));
        Intent stub = shadowOf(app).getNextStartedActivity();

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
        return Message.obtain(mH, ActivityThreadHandlerHook.executeTransactionCode, transaction);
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
        // the handler hook, put in front again after the app's onCreate, is there once, not chained to itself
        Handler.Callback hook = ref.android.os.Handler.mCallback.get(mH);
        assertFalse(ReflectionHelpers.getField(hook, "callback") instanceof ActivityThreadHandlerHook);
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

        // the app broadcasts with an extra: the engine sends it wrapped for the virtual space, and what the
        // system delivers comes to the receiver as the app's own intent
        service.broadcastIntentWithFeature(null, null, new Intent("com.sample.clonedapp.PING").putExtra("n", 7), null, null, 0, null, null, null, null, null, 0, null, false, false, 0);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        dispatcher.performReceive(sent.get(sent.size() - 1), 0, null, null, false, false, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(7, received.get(1).getIntExtra("n", 0));
    }

    @Test
    public void launchOfAnAppRemovedMeanwhileClosesItsStub() throws Exception {
        Message launch = stubLaunch();
        // the cloned app leaves the virtual space before the system starts its activity: no application can be made
        InstallManager.getInstance().uninstall(ClonedApp.PACKAGE, null);
        Handler mH = launch.getTarget();
        ShadowLooper.idleMainLooper();
        mH.sendMessage(launch);
        shadowOf(Looper.getMainLooper()).runOneTask();
        // the launch is not queued again and again: the stub activity itself starts, and closes
        assertFalse(mH.hasMessages(ActivityThreadHandlerHook.executeTransactionCode));
    }

    @Test
    public void clonedAppsServiceProviderAndReceiverAnswer() throws Exception {
        MainActivity activity = launchClonedApp();
        deviceBindsStubServices();
        IActivityManager service = (IActivityManager) Singleton.mInstance.get(ActivityManagerRef.IActivityManagerSingleton.get());
        // it starts its service: the engine starts the stub service of its process, which runs it
        Intent echo = new Intent(activity, Echo.class);
        assertEquals(echo.getComponent(), service.startService(null, echo, null, false, ClonedApp.PACKAGE, null, 0));
        Robolectric.buildService(ServiceStub.P0.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertNotNull(Echo.started);

        // it binds the service and gets the service's own binder, which answers as the cloned app
        final IBinder[] bound = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        LoadedApk loadedApk = (LoadedApk) ref.android.app.ContextImpl.mPackageInfo.get(activity.getBaseContext());
        IServiceConnection dispatcher = loadedApk.getServiceDispatcher(connection, activity, new Handler(Looper.getMainLooper()), 0);
        service.bindServiceInstance(null, null, echo, null, dispatcher, Context.BIND_AUTO_CREATE, null, ClonedApp.PACKAGE, 0);
        ShadowLooper.idleMainLooper();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeString("hi");
        bound[0].transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.setDataPosition(0);
        assertEquals(ClonedApp.PACKAGE + ":hi", reply.readString());

        // its provider was installed with it, and answers a query as the cloned app
        IContentProvider items = ((ActivityThread) CRuntime.activityThread).acquireProvider(activity, "com.sample.clonedapp.items", 0, true);
        Cursor cursor = ContentProvider.coerceToLocalContentProvider(items).query(Uri.parse("content://com.sample.clonedapp.items"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(ClonedApp.PACKAGE, cursor.getString(0));

        // a broadcast to its manifest receiver reaches it through the engine, with its extra; Robolectric
        // keeps the engine's receivers with the instrumentation they were registered under, before the proxy
        ref.android.app.ActivityThread.mInstrumentation.set(CRuntime.activityThread, InstrumentationProxy.getOriInstrumentation());
        service.broadcastIntentWithFeature(null, null, new Intent().setClassName(ClonedApp.PACKAGE, Ping.class.getName()).putExtra("n", 7),
                null, null, 0, null, null, null, null, null, 0, null, false, false, 0);
        BackupTest.waitFor(() -> Ping.received != null);
        assertEquals(7, Ping.received.getIntExtra("n", 0));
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
    @Test
    public void clonedAppsPendingIntentsRunInTheVirtualSpace() throws Exception {
        launchClonedApp();
        deviceBindsStubServices();
        IActivityManager service = (IActivityManager) Singleton.mInstance.get(ActivityManagerRef.IActivityManagerSingleton.get());
        // PendingIntent.getBroadcast, getService and getActivity: the device makes them for the host, aimed at the pending stubs
        Intent[] held = new Intent[3];
        int[] types = {ActivityManager.INTENT_SENDER_BROADCAST, ActivityManager.INTENT_SENDER_SERVICE, ActivityManager.INTENT_SENDER_ACTIVITY};
        Class<?>[] targets = {Ping.class, Echo.class, MainActivity.class};
        Class<?>[] stubs = {PendingReceiverStub.class, PendingServiceStub.class, PendingActivityStub.class};
        for (int i = 0; i < 3; i++) {
            Intent intent = new Intent().setClassName(ClonedApp.PACKAGE, targets[i].getName()).putExtra("n", 9);
            service.getIntentSenderWithFeature(types[i], ClonedApp.PACKAGE, null, null, null, i, new Intent[]{intent}, new String[1], PendingIntent.FLAG_IMMUTABLE, null, 0);
            Object[] call = deviceCalls.get("getIntentSenderWithFeature");
            assertEquals(app.getPackageName(), call[1]);
            held[i] = ((Intent[]) call[6])[0];
            assertEquals(stubs[i].getName(), held[i].getComponent().getClassName());
            assertEquals(held[i].getType(), ((String[]) call[7])[0]);
        }

        // sent by the system (a notification's tap, an alarm), each runs its target in the virtual space with its extra
        Robolectric.buildActivity(PendingActivityStub.class, held[2]).create();
        // the engine hands it to the cloned app's task, whose activity starts it in the process, which unwraps its extras at launch
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(9, StubIntents.unwrapPendingExtras(launched, null).getIntExtra("n", 0));
        Echo.started = null;
        Robolectric.buildService(PendingServiceStub.class, held[1]).create().startCommand(0, 1);
        Robolectric.buildService(ServiceStub.P0.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(9, Echo.started.getIntExtra("n", 0));
        ref.android.app.ActivityThread.mInstrumentation.set(CRuntime.activityThread, InstrumentationProxy.getOriInstrumentation());
        Ping.received = null;
        app.sendBroadcast(held[0]);
        BackupTest.waitFor(() -> Ping.received != null);
        assertEquals(9, Ping.received.getIntExtra("n", 0));
    }
    @Test
    public void clonedAppsOtherProcessesAndLateReceiversGoThroughTheMainProcess() throws Exception {
        MainActivity activity = launchClonedApp();
        deviceBindsStubServices();
        IActivityManager service = (IActivityManager) Singleton.mInstance.get(ActivityManagerRef.IActivityManagerSingleton.get());
        // its provider in ":far" is not installed here: the engine starts that process (the stub ":p1"), whose
        // own start installed the provider, and hands it over; another authority is the device's
        Robolectric.setupContentProvider(ProviderStub.P1.class, StubIntents.getPluginProviderAuthority(1));
        FarItems far = Robolectric.setupContentProvider(FarItems.class, "com.sample.clonedapp.far");
        ContentProviderHolder holder = service.getContentProvider(null, ClonedApp.PACKAGE, "com.sample.clonedapp.far", 0, true);
        assertEquals(ClonedApp.PACKAGE + ":far", holder.info.processName);
        assertTrue(ActivityManagerService.getInstance().installPackage(ClonedApp.PACKAGE, holder.info.processName, false, null) >= 0);
        ContentProvider provider = ContentProvider.coerceToLocalContentProvider(holder.provider);
        assertSame(far, provider);
        assertTrue(provider.query(Uri.parse("content://com.sample.clonedapp.far"), null, null, null, null).moveToFirst());
        assertNull(deviceCalls.get("getContentProvider"));
        service.getContentProvider(null, ClonedApp.PACKAGE, "com.other.items", 0, true);
        assertEquals("com.other.items", deviceCalls.get("getContentProvider")[2]);

        // with the receiver records in the main process only, an implicit broadcast reaches its manifest receiver,
        // which keeps its result and finishes later: the host's pending result is finished through the engine
        ActivityManagerService launched = ActivityManagerService.getInstance();
        ReflectionHelpers.setStaticField(ActivityManagerService.class, "instance", new ActivityManagerService());
        ref.android.app.ActivityThread.mInstrumentation.set(CRuntime.activityThread, InstrumentationProxy.getOriInstrumentation());
        Ping.received = null;
        service.broadcastIntentWithFeature(null, null, new Intent("com.sample.clonedapp.WAKE").putExtra("n", 8).putExtra("later", true),
                null, null, 0, null, null, null, null, null, 0, null, false, false, 0);
        BackupTest.waitFor(() -> Ping.received != null);
        assertEquals(8, Ping.received.getIntExtra("n", 0));
        ListenableFuture<BroadcastReceiver.PendingResult> hostResult = ((ShadowBroadcastPendingResult) Shadow.extract(Ping.later)).getFuture();
        assertFalse(hostResult.isDone());
        // PendingResult.finish, as Android sends it; a token the engine doesn't hold goes to the device
        IBinder token = ReflectionHelpers.getField(Ping.later, "mToken");
        service.finishReceiver(token, 0, null, null, false, 0);
        assertTrue(hostResult.isDone());
        IBinder other = new Binder();
        service.finishReceiver(other, 0, null, null, false, 0);
        assertSame(other, deviceCalls.get("finishReceiver")[0]);

        // one kept past nine seconds is finished by the engine's timeout, which leaves no record behind
        Ping.later = null;
        service.broadcastIntentWithFeature(null, null, new Intent("com.sample.clonedapp.WAKE").putExtra("later", true),
                null, null, 0, null, null, null, null, null, 0, null, false, false, 0);
        BackupTest.waitFor(() -> Ping.later != null);
        // the service that registered the app's receivers at its launch holds the broadcast until then
        assertEquals(1, launched.pendingReceivers.size());
        shadowOf(((Handler) ReflectionHelpers.getField(launched, "handler")).getLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(Ping.later)).getFuture().isDone());
        assertTrue(launched.pendingReceivers.isEmpty());
    }
}
