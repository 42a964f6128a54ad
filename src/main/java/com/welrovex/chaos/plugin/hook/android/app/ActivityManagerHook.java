package com.welrovex.chaos.plugin.hook.android.app;

import android.app.ActivityManager;
import android.app.IAppTask;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ParceledListSlice;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;

import com.welrovex.chaos.app.proxy.AppManager;
import com.welrovex.chaos.app.proxy.ChaosPackageManager;
import com.welrovex.chaos.app.proxy.ConfigStore;
import com.welrovex.chaos.app.proxy.ProcessManager;
import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.cache.common.IntentUtils;
import com.welrovex.chaos.hook.idprovider.ProviderHookRegistry;
import com.welrovex.chaos.host.IServiceProxy;
import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.host.packages.PackageManagerService;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.FirstArgHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ref.FieldAccess;
import ref.android.app.ActivityManagerNative;
import ref.android.app.IActivityManager;
import ref.android.content.ContentProviderHolder;
import ref.android.util.Singleton;
import ref.system.app.ActivityManagerRef;

/**
 * Binder proxy for the activity service in the cloned app's process. Activity starts of the
 * virtual packages go to the engine, which hands back the stub intent the system starts; caller and
 * task queries are answered from the engine's records. Services, broadcasts, providers and pending
 * intents of the virtual packages go through the engine and the stub components as well. ActivityTaskHook and ActivityClientHook use
 * the same hook classes.
 */
public class ActivityManagerHook extends BinderHook {
    public static final String SERVICE_NAME = Context.ACTIVITY_SERVICE;
    static ActivityManagerHook instance;

    public ActivityManagerHook(IInterface oriService) {
        super(oriService, SERVICE_NAME);
    }

    /**
     * Does nothing when the service is missing or is already this hook's proxy. The proxy goes
     * into the activity manager's Singleton, so ActivityManager.getService returns it.
     */
    public static void install() {
        IInterface service = (IInterface) ActivityManagerNative.getDefault.invoke();
        if (service == null || (instance != null && instance.getProxy() == service)) return;
        instance = new ActivityManagerHook(service);
        Object singleton = ActivityManagerRef.IActivityManagerSingleton != null
                ? ActivityManagerRef.IActivityManagerSingleton.get() : ActivityManagerNative.gDefault.get();
        Singleton.mInstance.set(singleton, instance.getProxy());
    }

    @Override
    public void registerHooks() {
        putHook("startActivity", new StartActivityHook());
        putHook("startActivityAsUser", new StartActivityHook());
        putHook("startActivityWithFeature", new StartActivityHook());
        putHook("startActivityAsUserWithFeature", new StartActivityHook());
        putHook("startActivityAndWait", new StartActivityHook());
        putHook("startActivityWithConfig", new StartActivityHook());
        putHook("startActivityAsCaller", new StartActivityHook());
        putHook("startActivities", new StartActivitiesHook());
        putHook("startActivityIntentSender", new StartActivityIntentSenderHook());
        putHook("startVoiceActivity", new StartVoiceActivityHook());
        putHook("startNextMatchingActivity", new ConstantHook(false));
        putHook("finishActivity", new FinishActivityHook());
        putHook("activityDestroyed", new ActivityDestroyedHook());
        putHook("getCallingPackage", new GetCallingPackageHook());
        putHook("getCallingActivity", new GetCallingActivityHook());
        putHook("getAppTasks", new GetAppTasksHook());
        putHook("getTasks", new GetTasksHook());
        putHook("getRecentTasks", new GetRecentTasksHook());
        putHook("navigateUpTo", new NavigateUpToHook());
        putHook("setTaskDescription", new SetTaskDescriptionHook());
        putHook("moveTaskToFront", new ArgIndexHook(1));
        putHook("moveActivityTaskToBack", new MoveActivityTaskToBackHook());
        putHook("shouldUpRecreateTask", new ShouldUpRecreateTaskHook());
        putHook("registerReceiver", new RegisterReceiverHook());
        putHook("registerReceiverWithFeature", new RegisterReceiverHook());
        putHook("unregisterReceiver", new UnregisterReceiverHook());
        putHook("startService", new StartServiceHook());
        putHook("bindService", new BindServiceHook());
        putHook("bindServiceInstance", new BindServiceHook());
        putHook("bindIsolatedService", new BindServiceHook());
        putHook("unbindService", new UnbindServiceHook());
        putHook("broadcastIntent", new BroadcastIntentHook());
        putHook("broadcastIntentWithFeature", new BroadcastIntentHook());
        putHook("getContentProvider", new GetContentProviderHook());
        putHook("getIntentSender", new GetIntentSenderHook());
        putHook("getIntentSenderWithFeature", new GetIntentSenderHook());
        putHook("finishReceiver", new FinishReceiverHook());
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * The activity an intent starts when it belongs to a package of the virtual space; null for
     * anything the system itself should start. Intents for this app's own components (stub
     * intents the engine built) count as the system's.
     */
    static ActivityInfo resolveVirtualActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null && CRuntime.isHostPackage(component.getPackageName())) {
            return null;
        }
        ResolveInfo info = CRuntime.hostContext.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !ChaosPackageManager.getInstance().isAppInstalled(info.activityInfo.packageName)) {
            return null;
        }
        return info.activityInfo;
    }

    /**
     * startActivity and its variants: argument 1 is the calling package, then come the intent,
     * its resolved type, resultTo, resultWho and the request code. A start the engine handled
     * itself returns success without reaching the system; otherwise the system starts the stub
     * intent in place of the original.
     */
    public static class StartActivityHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            replaceStringArg(args, 1);
            int intentIndex = findArgIndex(args, Intent.class);
            if (intentIndex < 0) {
                return false;
            }
            Intent intent = (Intent) args[intentIndex];
            ActivityInfo info = resolveVirtualActivity(intent);
            if (info == null) {
                return false;
            }
            IBinder resultTo = (IBinder) args[intentIndex + 2];
            int requestCode = (Integer) args[intentIndex + 4];
            int optionsIndex = findArgIndexFrom(args, Bundle.class, intentIndex);
            Bundle options = optionsIndex >= 0 ? (Bundle) args[optionsIndex] : null;
            Intent stub = AppManager.getInstance().startActivityFromClient(resultTo, intent, info, options, requestCode);
            if (stub == null) {
                // startActivityAndWait returns a WaitResult, the others a start result code.
                return setResult(method.getReturnType() == int.class ? ActivityManager.START_SUCCESS : null);
            }
            args[intentIndex] = stub;
            args[intentIndex + 1] = stub.getType();
            return false;
        }
    }

    /**
     * startActivities(caller, callingPackage, [featureId,] intents, resolvedTypes, resultTo,
     * options, userId). Only a batch whose first intent belongs to the virtual space goes to the
     * engine; the stub intents the engine hands back to this process pass straight through.
     */
    public static class StartActivitiesHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            replaceStringArg(args, 1);
            int intentsIndex = findArgIndex(args, Intent[].class);
            if (intentsIndex < 0) {
                return false;
            }
            Intent[] intents = (Intent[]) args[intentsIndex];
            ActivityInfo[] infos = new ActivityInfo[intents.length];
            for (int i = 0; i < intents.length; i++) {
                infos[i] = resolveVirtualActivity(intents[i]);
                if (infos[i] == null) {
                    return false;
                }
            }
            IBinder resultTo = (IBinder) args[intentsIndex + 2];
            int optionsIndex = findArgIndexFrom(args, Bundle.class, intentsIndex);
            Bundle options = optionsIndex >= 0 ? (Bundle) args[optionsIndex] : null;
            Intent[] stubs = AppManager.getInstance().startActivities(resultTo, intents, infos, options);
            if (stubs == null) {
                return setResult(ActivityManager.START_SUCCESS);
            }
            String[] types = new String[stubs.length];
            for (int i = 0; i < stubs.length; i++) {
                types[i] = stubs[i].getType();
            }
            args[intentsIndex] = stubs;
            args[intentsIndex + 1] = types;
            return false;
        }
    }

    /**
     * For an intent sender this app created (the cloned app's pending intents point at its stubs),
     * the fill-in intent carries this process's binder and resultTo, so the pending stub can start
     * the real activity for this caller and result.
     */
    public static class StartActivityIntentSenderHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            List<Class<?>> types = Arrays.asList(method.getParameterTypes());
            IIntentSender target = (IIntentSender) args[types.indexOf(IIntentSender.class)];
            if (target == null || !CRuntime.isHostPackage(new IntentSender(target).getCreatorPackage())) {
                return false;
            }
            int fillInIndex = types.indexOf(Intent.class);
            if (args[fillInIndex] == null) {
                args[fillInIndex] = new Intent();
            }
            int optionsIndex = types.lastIndexOf(Bundle.class);
            Bundle options = optionsIndex >= 0 ? (Bundle) args[optionsIndex] : null;
            StubIntents.attachPendingFillIn((Intent) args[fillInIndex], (IBinder) args[fillInIndex + 2], options);
            return false;
        }
    }

    /**
     * registerReceiver and registerReceiverWithFeature: argument 1 is the calling package. The
     * app's receiver is handed to AppManager, which wraps it in a BroadcastReceiverWrapper and
     * registers its filter with the engine; the system registers it as well.
     */
    public static class RegisterReceiverHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            replaceStringArg(args, 1);
            int receiverIndex = findArgIndex(args, IIntentReceiver.class);
            int filterIndex = findArgIndex(args, IntentFilter.class);
            if (receiverIndex >= 0 && filterIndex >= 0) {
                AppManager.getInstance().registerReceiverRecord((IInterface) args[receiverIndex], (IntentFilter) args[filterIndex]);
            }
            return false;
        }
    }

    /**
     * unregisterReceiver(receiver): the engine drops the receiver's filters too.
     */
    public static class UnregisterReceiverHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            AppManager.getInstance().unregisterReceiver((IInterface) args[0]);
            return false;
        }
    }

    /**
     * The service an intent names in a package of the virtual space, as the engine resolves it;
     * null for anything the system itself should start.
     */
    static ServiceInfo resolveVirtualService(Intent intent) {
        ResolveInfo info = PackageManagerService.getInstance().resolveService(intent, 0);
        return info != null ? info.serviceInfo : null;
    }

    /**
     * startService(caller, service, ...): the engine starts the service in the stub service of
     * its process.
     */
    public static class StartServiceHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            ServiceInfo info = resolveVirtualService((Intent) args[1]);
            if (info == null) {
                return false;
            }
            AppManager.getInstance().handleIntent((Intent) args[1]);
            return setResult(new ComponentName(info.packageName, info.name));
        }
    }

    /**
     * bindService, bindServiceInstance and bindIsolatedService(caller, token, service, resolvedType,
     * connection, ...): the engine records the connection for the stub service of the service's
     * process, and the system binds that stub in its place.
     */
    public static class BindServiceHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            int intentIndex = findArgIndex(args, Intent.class);
            Intent intent = (Intent) args[intentIndex];
            ServiceInfo info = resolveVirtualService(intent);
            if (info == null) {
                return false;
            }
            int slot = ProcessManager.getInstance().startProcess(info.packageName, info.processName, true, IntentUtils.describeService(info, intent));
            Intent stub = StubIntents.createServiceStubIntent(slot, intent, info);
            if (stub == null) {
                return false;
            }
            IServiceConnection connection = (IServiceConnection) args[intentIndex + 2];
            AppManager.getInstance().bindService(connection, slot, new ComponentName(info.packageName, info.name));
            args[intentIndex] = stub;
            args[intentIndex + 1] = stub.getType();
            args[intentIndex + 2] = ServiceConnectionProxy.of(connection);
            return false;
        }
    }

    /**
     * unbindService(connection): a connection to the virtual space is unbound in the engine, and
     * the system gets the proxy it bound.
     */
    public static class UnbindServiceHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            IServiceConnection connection = (IServiceConnection) args[0];
            ServiceConnectionProxy proxy = ServiceConnectionProxy.remove(connection);
            if (proxy != null) {
                AppManager.getInstance().unbindService(connection);
                args[0] = proxy;
            }
            return false;
        }
    }

    /**
     * The connection the system holds for a service of the virtual space: the stub service hands
     * out an IServiceProxy, and the app's connection gets its own service's component and binder.
     */
    static class ServiceConnectionProxy extends IServiceConnection.Stub {
        private static final Map<IBinder, ServiceConnectionProxy> proxies = new HashMap<>();
        final IServiceConnection base;

        private ServiceConnectionProxy(IServiceConnection base) {
            this.base = base;
        }

        static ServiceConnectionProxy of(IServiceConnection base) {
            synchronized (proxies) {
                ServiceConnectionProxy proxy = proxies.get(base.asBinder());
                if (proxy == null) {
                    proxy = new ServiceConnectionProxy(base);
                    proxies.put(base.asBinder(), proxy);
                }
                return proxy;
            }
        }

        /** The proxy bound for the app's connection, now forgotten; null when there is none. */
        static ServiceConnectionProxy remove(IServiceConnection base) {
            synchronized (proxies) {
                return proxies.remove(base.asBinder());
            }
        }

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
            if (service != null && IServiceProxy.DESCRIPTOR.equals(service.getInterfaceDescriptor())) {
                IServiceProxy proxy = IServiceProxy.Stub.asInterface(service);
                name = proxy.getComponent();
                service = proxy.getIntf();
            }
            base.connected(name, service, dead);
        }
    }

    /**
     * broadcastIntent and broadcastIntentWithFeature: a broadcast for the virtual space goes out
     * through the engine, which wraps it for the cloned app's receivers.
     */
    public static class BroadcastIntentHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            Intent intent = (Intent) args[findArgIndex(args, Intent.class)];
            if (!ActivityManagerService.getInstance().sendBroadcastIntent(new Intent(intent))) {
                return false;
            }
            return setResult(ActivityManager.BROADCAST_SUCCESS);
        }
    }

    /**
     * finishReceiver(token, ...): a manifest receiver of the cloned app that kept its result past
     * onReceive finishes the host's broadcast through the engine; other tokens are the system's.
     */
    public static class FinishReceiverHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            return AppManager.getInstance().unregisterReceiverBinder((IBinder) args[0]) && setResult(null);
        }
    }

    /**
     * getIntentSender and getIntentSenderWithFeature(type, packageName, ..., requestCode, intents,
     * resolvedTypes, ...): a pending intent of a package of the virtual space is the host's, each
     * intent wrapped for the pending stub of its type, which hands it back to the engine when sent.
     */
    public static class GetIntentSenderHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            String packageName = (String) args[1];
            if (CRuntime.isHostPackage(packageName) || !ChaosPackageManager.getInstance().isAppInstalled(packageName)) {
                return false;
            }
            int intentsIndex = findArgIndex(args, Intent[].class);
            Intent[] intents = (Intent[]) args[intentsIndex];
            String[] resolvedTypes = (String[]) args[intentsIndex + 1];
            for (int i = 0; i < intents.length; i++) {
                Intent stub = StubIntents.createPendingIntent((Integer) args[0], intents[i], packageName, (Integer) args[intentsIndex - 1]);
                if (stub != null) {
                    intents[i] = stub;
                    if (resolvedTypes != null) {
                        resolvedTypes[i] = stub.getType();
                    }
                }
            }
            replaceStringArg(args, 1);
            return false;
        }
    }

    /**
     * getContentProvider(caller, callingPackage, name, userId, stable): an authority of a package
     * of the virtual space that this process has not installed is answered by the engine, which
     * starts the provider's process; a provider acquired from the system after the start is
     * wrapped by its authority, as hookProviders wraps those acquired before.
     */
    public static class GetContentProviderHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            ProviderInfo info = CRuntime.hostContext.getPackageManager().resolveContentProvider((String) args[args.length - 3], 0);
            if (info == null || !ChaosPackageManager.getInstance().isAppInstalled(info.packageName)) {
                return false;
            }
            IInterface provider = AppManager.getInstance().getProviderInterface(info);
            if (provider == null) {
                return setResult(null);
            }
            boolean holderClass = FeatureFlags.useProviderHolder();
            Object holder = (holderClass ? ContentProviderHolder.ctor : IActivityManager.ProviderHolder.ctor).newInstance(info);
            (holderClass ? ContentProviderHolder.provider : IActivityManager.ProviderHolder.provider).set(holder, provider);
            // the system holds no connection for it, so the process never releases it there
            (holderClass ? ContentProviderHolder.noReleaseNeeded : IActivityManager.ProviderHolder.noReleaseNeeded).set(holder, true);
            return setResult(holder);
        }

        @Override
        public Object transformResult(Object who, Method method, Object[] args, Object result) {
            FieldAccess<ProviderInfo> infoField = FeatureFlags.useProviderHolder() ? ContentProviderHolder.info : IActivityManager.ProviderHolder.info;
            FieldAccess<IInterface> providerField = FeatureFlags.useProviderHolder() ? ContentProviderHolder.provider : IActivityManager.ProviderHolder.provider;
            ProviderInfo info = result != null ? infoField.get(result) : null;
            IInterface provider = info != null ? providerField.get(result) : null;
            if (provider != null && !info.packageName.equals(CRuntime.hostPackage) && !ConfigStore.getInstance().isExcludedPackage(info.packageName)) {
                providerField.set(result, ProviderHookRegistry.wrap(info.authority, provider));
            }
            return result;
        }
    }

    /**
     * Argument 0 is the calling package.
     */
    public static class StartVoiceActivityHook extends FirstArgHook {
    }

    /**
     * A finish the system accepted is reported to the engine, which stops counting the activity
     * in its task.
     */
    public static class FinishActivityHook extends MethodHook {
        @Override
        public Object transformResult(Object who, Method method, Object[] args, Object result) {
            if (Boolean.TRUE.equals(result)) {
                AppManager.getInstance().onActivityStopped((IBinder) args[0]);
            }
            return result;
        }
    }

    /**
     * Drops the activity's record once the system has it destroyed. InstrumentationProxy usually
     * removed it already, and a second removal does nothing.
     */
    public static class ActivityDestroyedHook extends MethodHook {
        @Override
        public Object transformResult(Object who, Method method, Object[] args, Object result) {
            AppManager.getInstance().removeActivityRecord((IBinder) args[0]);
            return result;
        }
    }

    /**
     * The system only sees the stub's caller, so the caller recorded for the activity is returned;
     * it is null when the activity was not started for a result. Tokens without a record are asked
     * of the engine.
     */
    public static class GetCallingPackageHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            IBinder token = (IBinder) args[0];
            AppManager.ActivityRecord record = AppManager.getInstance().getActivityRecord(token);
            return setResult(record != null ? record.callerPackageName : AppManager.getInstance().getCallingPackage(token));
        }
    }

    /**
     * The recorded caller activity; tokens without a record go to the system.
     */
    public static class GetCallingActivityHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            AppManager.ActivityRecord record = AppManager.getInstance().getActivityRecord((IBinder) args[0]);
            if (record == null) {
                return false;
            }
            if (record.callerPackageName == null || record.callerActivityName == null) {
                return setResult(null);
            }
            return setResult(new ComponentName(record.callerPackageName, record.callerActivityName));
        }
    }

    /**
     * Asks as this app, then wraps each task binder in an AppTaskHook, so task info shows the
     * intents inside the stub intents.
     */
    public static class GetAppTasksHook extends FirstArgHook {
        @Override
        public Object transformResult(Object who, Method method, Object[] args, Object result) {
            List<IBinder> tasks = (List<IBinder>) result;
            if (tasks != null) {
                for (int i = 0; i < tasks.size(); i++) {
                    tasks.set(i, new AppTaskHook(IAppTask.Stub.asInterface(tasks.get(i))).getProxyBinder());
                }
            }
            return result;
        }
    }

    /**
     * getTasks(maxNum, ...): the engine's running tasks.
     */
    public static class GetTasksHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            return setResult(AppManager.getInstance().getRunningTasks((Integer) args[0]));
        }
    }

    /**
     * getRecentTasks(maxNum, flags, userId): the engine's recent tasks, in a ParceledListSlice
     * where the interface returns one.
     */
    public static class GetRecentTasksHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            List<ActivityManager.RecentTaskInfo> tasks = AppManager.getInstance().getRecentTasks((Integer) args[0], (Integer) args[1]);
            return setResult(method.getReturnType() == ParceledListSlice.class ? new ParceledListSlice<>(tasks) : tasks);
        }
    }

    /**
     * The system cannot find the parent among the stubs, so the activity starts the up intent
     * with CLEAR_TOP in its task and then finishes with its current result.
     */
    public static class NavigateUpToHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            IBinder token = (IBinder) args[0];
            Intent upIntent = new Intent((Intent) args[1]);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!AppManager.getInstance().startActivityForRecord(token, upIntent, null)) {
                return false;
            }
            AppManager.getInstance().finishActivity(token);
            return setResult(true);
        }
    }

    /**
     * A description without a label gets the cloned app's label, so recents do not show the
     * host's.
     */
    public static class SetTaskDescriptionHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            ActivityManager.TaskDescription description = (ActivityManager.TaskDescription) args[1];
            if (description != null && description.getLabel() == null) {
                description.setLabel(CRuntime.appLabel);
            }
            return false;
        }
    }

    /**
     * moveActivityTaskToBack(token, nonRoot): an activity at the root of its task in the engine
     * moves the task back even when the system would not count it as the root.
     */
    public static class MoveActivityTaskToBackHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            IBinder token = (IBinder) args[0];
            // Offset -1 asks for the record below this one; there is none at the root.
            if (!(Boolean) args[1] && AppManager.getInstance().checkTaskState(AppManager.getTaskId(token), token, -1, false) < 0) {
                args[1] = true;
            }
            return false;
        }
    }

    /**
     * shouldUpRecreateTask(token, destAffinity): the stub's task has the host's affinity, so the
     * activity's own affinity is compared instead. Tokens without a record go to the system.
     */
    public static class ShouldUpRecreateTaskHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            AppManager.ActivityRecord record = AppManager.getInstance().getActivityRecord((IBinder) args[0]);
            if (record == null || record.activityInfo == null) {
                return false;
            }
            return setResult(!TextUtils.equals(record.activityInfo.taskAffinity, (String) args[1]));
        }
    }
}
