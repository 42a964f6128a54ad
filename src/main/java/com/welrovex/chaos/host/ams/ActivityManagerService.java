/*
 * Tracks the child processes that host cloned apps and routes activity, service, provider and
 * broadcast requests from the host to them. Most paths go through installPackage, which finds a
 * ProcessRecord under its package@process key or starts a stub process through launchProcess;
 * launchProcess picks a slot with allocatePid and links a death watcher that later removes the
 * record, its stub record and its receivers. Static receivers of a cloned app are mirrored by
 * ReceiverProxy objects registered on the host context in notifyAppLaunched. When one fires,
 * dispatchReceiver parks the broadcast's PendingResult in pendingReceivers, and it is finished by
 * finishReceiver or, after nine seconds, by the handler thread, whichever removes the entry first.
 * The monitor of processesByName guards processesByName, processesByPid and stubRecords alike.
 */
package com.welrovex.chaos.host.ams;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.welrovex.chaos.cache.env.BundleUtils;
import com.welrovex.chaos.cache.common.IntentUtils;
import com.welrovex.chaos.cache.util.ChaosIntentLauncher;
import com.welrovex.chaos.cache.util.DebugFlags;
import com.welrovex.chaos.host.ICActivityManager;
import com.welrovex.chaos.host.packages.PackageCacheService;
import com.welrovex.chaos.host.packages.PackageManagerService;
import com.welrovex.chaos.host.packages.PermissionWhitelist;
import com.welrovex.chaos.os.AccessFilter;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.PermissionChecker;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.parcel.ParcelableComponent;
import com.welrovex.chaos.parcel.ParcelableRecord;
import com.welrovex.chaos.parcel.ReceiverInfo;
import com.welrovex.chaos.plugclient.AppThreadProxy;
import com.welrovex.chaos.app.proxy.AppManager;
import com.welrovex.chaos.preinstall.HostFilterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 虚拟app的管理器服务
 */
public class ActivityManagerService extends ICActivityManager.Stub {
    // 单例模式
    static ActivityManagerService instance;

    /**
     * Written by setHostPackage and setCurrentPackage, and returned by getCurrentPackage.
     */
    private String hostPackage; // 虚拟app的包名
    /**
     * Written by setHostProcessName and returned by getCurrentProcessName.
     */
    private String hostProcessName; // 虚拟app的进程名
    /**
     * Seeded from PermissionChecker.DEFAULT_BYPASS in the constructor. sendBroadcastIntent
     * compares a proxy intent's action against this set and prefixes the action when it matches.
     */
    private Set<String> bypassPackages = new HashSet<>();

    /**
     * While ready is false, getCurrentUserId returns -1 whatever readyCode holds; setDeveloperMode
     * sets this flag, setProcessState sets readyCode, and isTaskAllowed returns the flag.
     */
    boolean ready = false;
    int readyCode = -1;
    ActivityManager activityManager;
    PackageManagerService packageManager;

    /**
     * Keys come from makeKey. Every read and write of this map, processesByPid and stubRecords in
     * this class synchronizes on this map's monitor.
     */
    private final Map<String, ProcessRecord> processesByName;  // 根据包名、进程名保存进程
    /**
     * Keyed by the slot number from allocatePid (0 to 19), not by the OS pid, which is kept in
     * ProcessRecord.pid.
     */
    private SparseArray<ProcessRecord> processesByPid;  // 根据自定义的进程id, 保存进程
    /**
     * Keyed by slot as well. bindService creates an entry the first time a service in that slot is
     * bound, and unbindService drops it once its binder set is empty; allocatePid hands the slot
     * back to the same package and process.
     */
    private SparseArray<StubRecord> stubRecords;  // 根据自定义的进程id， 保存进程
    BinderRegistry binderRegistry;
    ActivityStackManager activityStarter;

    /**
     * The inner key is the receiver's class name, prefixed with "!" when hasBroadcastAction
     * matched; unregisterReceivers skips those entries, so they outlive the process's death.
     */
    private Map<String, Map<String, List<ReceiverProxy>>> receiverMap; // key是包名@进程名，value又是一个map【key是广播的组件名，value是对应的代理接收器】
    /**
     * Maps a broadcast's token to its record from dispatch until finishReceiver or the timeout
     * message removes it; whoever removes it is the one that finishes the PendingResult.
     */
    public Map<IBinder, PendingReceiverRecord> pendingReceivers;
    /**
     * notifyAppLaunched passes this handler as the scheduler of every ReceiverProxy, so both the
     * proxies' onReceive calls and the nine-second timeouts run on its background thread.
     */
    private PendingResultHandler handler;

    public ActivityManagerService() {
        activityManager = (ActivityManager) CRuntime.hostContext.getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = PackageManagerService.getInstance();
        processesByName = new HashMap<>();
        processesByPid = new SparseArray<>();
        stubRecords = new SparseArray<>();
        binderRegistry = new BinderRegistry();
        activityStarter = new ActivityStackManager();
        receiverMap = new HashMap<>();
        pendingReceivers = new HashMap<>();

        // A dedicated looper keeps receiver dispatch and timeout handling off the main thread.
        HandlerThread handlerThread = new HandlerThread("CAMS-PendingResult");
        handlerThread.start();
        handler = new PendingResultHandler(handlerThread.getLooper());

        for (String p : PermissionChecker.DEFAULT_BYPASS) {
            addBypassPackage(p);
        }
    }

    /**
     * 单例模式获取实例
     *
     * @return
     */
    public static ActivityManagerService getInstance() {
        // Double-checked lock: the unsynchronized first test skips locking once the instance
        // exists, and the second test inside the lock keeps two racing callers from each building
        // one.
        if (instance == null) {
            synchronized (ActivityManagerService.class) {
                if (instance == null) {
                    instance = new ActivityManagerService();
                }
            }
        }
        return instance;
    }

    private String makeKey(String packageName, String processName) {
        return packageName + "@" + processName;
    }

    /**
     * A negative argument, such as an error code from installPackage, maps to null without
     * touching the table.
     */
    private ProcessRecord getProcessByPid(int pid) {
        if (pid < 0) {
            return null;
        }
        // Locks the same monitor the callers often already hold; Java monitors are reentrant, so
        // the nesting cannot deadlock.
        synchronized (processesByName) {
            return processesByPid.get(pid);
        }
    }

    /**
     * Linear scan that compares each record's client binder with the caller's by identity. It
     * takes no lock itself; every caller in this class wraps it in processesByName's lock.
     */
    private ProcessRecord getProcessByThread(AppThreadProxy thread) {
        if (thread == null) return null;
        for (ProcessRecord process : processesByName.values()) {
            if (process.client.asBinder() == thread.asBinder()) {
                return process;
            }
        }
        return null;
    }

    private ProcessRecord getProcessByName(String packageName, String processName) {
        return processesByName.get(makeKey(packageName, processName));
    }

    /**
     * Returns true when any non-null filter of the receiver matches any action in
     * HostFilterUtils.PERSISTENT_ACTIONS. notifyAppLaunched uses the result to choose the "!" key
     * prefix. A null or empty filter array gives false.
     */
    private boolean hasBroadcastAction(ReceiverInfo receiverInfo) {
        if (receiverInfo.filters == null || receiverInfo.filters.length <= 0) {
            return false;
        }
        for (int i = 0; i < receiverInfo.filters.length; i++) {
            for (String action : HostFilterUtils.PERSISTENT_ACTIONS) {
                if (receiverInfo.filters[i] != null) {
                    if (receiverInfo.filters[i].matchAction(action)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called from binderDied under receiverMap's lock. It unregisters and removes each receiver
     * entry of the package@process key except those whose class name starts with "!", then drops
     * the key once nothing is left. For example, with entries "A" and "!B", only "A" goes and the
     * key stays.
     */
    private void unregisterReceivers(String packageName, String processName) {
        String key = packageName + "@" + processName;
        Map<String, List<ReceiverProxy>> receivers = receiverMap.get(key);
        if (receivers != null) {
            Iterator<Map.Entry<String, List<ReceiverProxy>>> iter = receivers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, List<ReceiverProxy>> entry = iter.next();
                String className = entry.getKey();
                // 以"!"开头的接收器在进程结束时保留
                if (className.startsWith("!")) {
                    continue;
                }
                List<ReceiverProxy> proxies = entry.getValue();
                for (ReceiverProxy proxy : proxies) {
                    // An exception, such as one for a proxy that is already unregistered, is
                    // swallowed so the loop still reaches the remaining proxies.
                    try {
                        CRuntime.hostContext.unregisterReceiver(proxy);
                    } catch (Exception e) {
                    }
                }
                iter.remove();
            }
            if (receivers.size() == 0) {
                receiverMap.remove(key);
            }
        }
    }

    /**
     * 分配一个进程id
     *
     * @param packageName
     * @param processName
     * @return
     */
    private int allocatePid(String packageName, String processName) {
        // First pass: if a StubRecord for the same package and process exists, its slot is reused
        // and both its stub entry and any old process entry in that slot are cleared. Second pass:
        // the lowest slot in 0..19 without a process; -1 when all 20 are taken.
        synchronized (this) {
            for (int i = 0; i < stubRecords.size(); i++) {
                StubRecord r = stubRecords.valueAt(i);
                if (TextUtils.equals(r.processName, processName) && TextUtils.equals(r.packageName, packageName)) {
                    processesByPid.remove(r.slot);
                    stubRecords.remove(r.slot);
                    return r.slot;
                }
            }

            // For example, with slots 0, 1 and 3 in use, the loop returns 2.
            for (int i = 0; i < 20; i++) {
                if (processesByPid.get(i) == null) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * 把一个进程包装起来, 放入内存
     *
     * @param packageName
     * @param processName
     * @param reason
     * @return
     */
    private ProcessRecord launchProcess(String packageName, String processName, String reason) {
        // Every record built here gets user 0.
        int userId = 0;
        int slot = allocatePid(packageName, processName);
        // A full slot table yields -1 here, so this returns null and installPackage then reports
        // -1.
        if (slot < 0) return null;
        ProcessRecord record = new ProcessRecord(userId, slot);
        record.processName = processName;
        record.packageName = packageName;
        record.packages.add(packageName);

        // The returned bundle must carry the new process's pid under "stub.pid" and its client
        // binder under "stub.plugin.client"; a null bundle or either value missing abandons the
        // launch before any table is touched.
        Bundle bundle = ChaosIntentLauncher.startStubProcess(CRuntime.hostContext, slot, packageName, processName);
        if (bundle == null) return null;

        int pid = bundle.getInt("stub.pid", -1);
        IBinder clientBinder = BundleUtils.getBinder(bundle, "stub.plugin.client");
        if (pid == -1 || clientBinder == null) {
            return null;
        }
        record.pid = pid;
        record.client = AppThreadProxy.Stub.asInterface(clientBinder);
        // The death link is made before the record is published, so a process that dies at any
        // later point still gets its entries removed.
        linkProcessDeath(clientBinder, record);

        // 当一个进程被启动才保存到内存
        processesByName.put(makeKey(packageName, record.processName), record);
        processesByPid.put(record.slot, record);
        return record;
    }

    @Override
    public boolean isTaskRunning(int taskId) {
        // A task counts as running when activityStarter still holds it.
        if (activityStarter.getTask(taskId) != null) return true;
        return false;
    }

    @Override
    public void setPackageCompat(int uid, String packageName, String value) {
        ComponentStateManager.getInstance().setComponentState(uid, packageName, value);
    }

    @Override
    public int getUidForToken(IBinder binder) {
        // Tokens get here through setTaskState; an unknown token gives -1.
        BinderRecord binderRecord = binderRegistry.get(binder);
        if (binderRecord != null) {
            return binderRecord.uid;
        }
        return -1;
    }

    @Override
    public void killProcess(int uid, String packageName) {
        ComponentStateManager.getInstance().killPackage(uid, packageName);
    }

    /**
     * Despite its name, the value this returns and the local called pid are the slot number from
     * installPackage. It makes sure the provider's process exists and that its client can produce
     * a provider binder, returning -1 when either step fails.
     */
    public int getProviderPid(ProviderInfo providerInfo) {
        int pid = installPackage(providerInfo.packageName, providerInfo.processName, true, IntentUtils.describeProvider(providerInfo));
        ProcessRecord r = null;
        synchronized (processesByName) {
            r = getProcessByPid(pid);
        }
        if (r == null) {
            return -1;
        }
        try {
            IBinder provider = r.client.getProviderBinder(providerInfo);
            if (provider == null) {
                return -1;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
        return pid;
    }

    @Override
    public String getCurrentProcessName() {
        return hostProcessName;
    }

    /**
     * Records the filter under the receiver token in the caller's ProcessRecord, creating the list
     * on first use; canHandleIntent matches intents against these lists and unregisterReceiver
     * removes them. Calls from an unknown thread are ignored.
     */
    @Override
    public void registerBroadcast(AppThreadProxy thread, IBinder token, IntentFilter intentFilter) {
        synchronized (processesByName) {
            ProcessRecord r = getProcessByThread(thread);
            if (r == null) return;
            synchronized (r.receiverFilters) {
                ArrayList<IntentFilter> filterArrayList = r.receiverFilters.get(token);
                if (filterArrayList == null) {
                    filterArrayList = new ArrayList<>();
                    r.receiverFilters.put(token, filterArrayList);
                }
                filterArrayList.add(intentFilter);
            }
        }
    }

    /**
     * Builds a fresh set with the main package of each tracked process; duplicates collapse.
     */
    public Set<String> getProcessPackageNames() {
        Set<String> packages = new HashSet<>();
        synchronized (processesByName) {
            for (ProcessRecord r : processesByName.values()) {
                packages.add(r.packageName);
            }
        }
        return packages;
    }

    /**
     * Returns null when the caller is not a tracked process; otherwise activityStarter builds the
     * result.
     */
    @Override
    public Intent[] startActivities(AppThreadProxy thread, IBinder target, Intent[] intents, ActivityInfo[] activityInfos, Bundle options) {
        ProcessRecord r = null;
        synchronized (processesByName) {
            r = getProcessByThread(thread);
        }
        if (r != null) {
            return activityStarter.startActivitiesFromClient(r, target, intents, activityInfos, options);
        }
        return null;
    }

    /**
     * A null package returns false without consulting the set.
     */
    public boolean isBypassPackage(String pkg) {
        return pkg != null && bypassPackages.contains(pkg);
    }

    @Override
    public ParcelableRecord getRunningServices(int maxNum) {
        // Combines the host's own service list with the services reported by each child client; a
        // child whose remote call fails is left out, and the rest are still returned.
        List<ActivityManager.RunningServiceInfo> hostRecords = activityManager.getRunningServices(maxNum);
        if (hostRecords == null) {
            hostRecords = new ArrayList<>();
        }
        synchronized (processesByName) {
            for (ProcessRecord rc : processesByName.values()) {
                try {
                    hostRecords.addAll(rc.client.getServices());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return new ParcelableRecord(hostRecords);
    }

    /**
     * Marks each tracked child dead and kills it, then kills every other process visible to the
     * host whose name contains the host package, clears all process tables and pending broadcasts,
     * and removes stub-launched tasks. With killHost true the calling process ends as well.
     */
    public void killAllProcesses(boolean killHost) {
        synchronized (processesByName) {
            for (ProcessRecord r : processesByName.values()) {
                r.dead = true;
                try {
                    Process.killProcess(r.pid);
                } catch (Exception e) {
                }
            }
            try {
                ActivityManager am = (ActivityManager) CRuntime.hostContext.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo info : processes) {
                        // The contains test catches every process of the host package whatever
                        // suffix its name has; the calling process is excluded here so that
                        // killHost alone decides its fate.
                        if (info.processName.contains(CRuntime.packageName) && info.pid != Process.myPid()) {
                            try {
                                Process.killProcess(info.pid);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The tables are cleared only after the kills, while the lock is still held, so no
            // lookup in between can return a record for a process being killed.
            stubRecords.clear();
            processesByName.clear();
            processesByPid.clear();
            pendingReceivers.clear();

            finishRecentTasks();

            // System.exit runs after killProcess as a second way to end the process.
            if (killHost) {
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        }
    }

    @Override
    public ParcelableRecord getRecentTasks(int maxNum, int flags) {
        // Wraps the list from activityStarter in a ParcelableRecord so it can travel back over
        // binder.
        List<ActivityManager.RecentTaskInfo> list = activityStarter.getRecentTasks(maxNum, flags);
        return new ParcelableRecord(list);
    }

    /**
     * Returns false when the package is not installed in the virtual space, when
     * handlePackageIntent reports the intent about the package, when no process can be found or
     * started, or when the remote dispatch throws. ReceiverProxy finishes the PendingResult itself
     * on false; on true it is finished later by finishReceiver or the timeout.
     */
    public boolean dispatchReceiver(ComponentName componentName, String processName, ParcelableComponent result, Intent intent) {
        String packageName = componentName.getPackageName();
        if (PackageCacheService.getInstance().findPackage(packageName) == null) {
            return false;
        }
        if (handlePackageIntent(intent, packageName)) {
            return false;
        }
        int pid = installPackage(packageName, processName, true, IntentUtils.describeReceiver(componentName, intent));
        ProcessRecord processRecord = null;
        synchronized (processesByName) {
            processRecord = getProcessByPid(pid);
        }
        if (processRecord == null) {
            return false;
        }
        try {
            // The record and its timeout are set before the remote call, so a finishReceiver that
            // arrives quickly finds them; if the call throws, both are undone before returning
            // false.
            synchronized (pendingReceivers) {
                pendingReceivers.put(result.token, new PendingReceiverRecord(pid, intent, result));
                // Message code 0 with the token as obj; 9 * 1000 gives a 9000 ms limit before
                // PendingResultHandler finishes the broadcast.
                handler.sendMessageDelayed(handler.obtainMessage(0, result.token), 9 * 1000);
            }
            // 去虚拟app的进程分发广播给对应的静态广播接收器
            processRecord.client.dispatchBroadcast(componentName, result, intent);
            return true;
        } catch (Exception e) {
            synchronized (pendingReceivers) {
                pendingReceivers.remove(result.token);
                handler.removeMessages(0, result.token);
            }
            return false;
        }
    }

    /**
     * Decision order: a null permission is granted; the two cross-user permissions are denied; uid
     * 0 and the system uid are granted; for the host's uid or -1, whitelisted permissions are
     * checked against the host, and others against the first package of the process with that pid,
     * or the host package when none matches. Any other uid goes to the host context.
     */
    @Override
    public int getPackageFlags(String permission, int pid, int uid) {
        if (permission == null) return PackageManager.PERMISSION_GRANTED;
        if ("android.permission.INTERACT_ACROSS_USERS".equals(permission) || "android.permission.INTERACT_ACROSS_USERS_FULL".equals(permission)) {
            return PackageManager.PERMISSION_DENIED;
        }
        if (uid == 0 || uid == Process.SYSTEM_UID) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if (uid == Process.myUid() || uid == -1) {
            // When the reported pid is this service's own, the binder calling pid is used instead
            // so that the check applies to the caller.
            if (pid == Process.myPid()) {
                pid = Binder.getCallingPid();
            }
            if (PermissionWhitelist.permissions.contains(permission)) {
                return CRuntime.hostContext.checkPermission(permission, pid, Process.myUid());
            }
            if (PermissionWhitelist.extraPermissions.contains(permission)) {
                return CRuntime.hostContext.checkPermission(permission, pid, Process.myUid());
            }

            // getPackagesForUid matches its argument against the OS pid of each tracked process,
            // so a pid is passed here.
            String[] packageNames = getPackagesForUid(pid);
            if (packageNames != null && packageNames.length > 0) {
                return PackageManagerService.getInstance().checkPermission(permission, packageNames[0], CRuntime.hostContext.getPackageName());
            }
            return PackageManagerService.getInstance().checkPackagePermission(CRuntime.hostContext.getPackageName(), permission);
        }
        return CRuntime.hostContext.checkPermission(permission, pid, uid);
    }

    public void setHostPackage(String pkgName) {
        this.hostPackage = pkgName;
    }

    // the splash screen names the cloned app it has just launched
    @Override
    public void setCurrentPackage(String packageName) {
        setHostPackage(packageName);
    }

    @Override
    public void setTaskState(IBinder token, String pkgName, int userId) {
        binderRegistry.register(token, pkgName, userId);
    }

    public void setHostProcessName(String hostProcess) {
        this.hostProcessName = hostProcess;
    }

    public void addBypassPackage(String pkg) {
        bypassPackages.add(pkg);
    }

    /**
     * Three routes: an explicit component is wrapped by createStubActivityIntent; an explicit
     * package must be installed in the virtual space and is wrapped as a plugin broadcast; an
     * implicit intent is sent only when some cloned receiver's filter matches it. Returns false
     * when the target is missing or nothing matches. Once a proxy is built it returns true, even
     * if sendBroadcast throws.
     */
    public boolean sendBroadcastIntent(Intent intent) {
        Intent proxy;
        ComponentName component = intent.getComponent();
        String pkg = intent.getPackage();
        if (component != null) {
            if (!PackageManagerService.getInstance().isPackageAvailable(component.getPackageName())) {
                return false;
            }

            // The caller's intent is changed in place: it gets the component's package as its
            // package unless it has a selector.
            if (intent.getSelector() == null) {
                intent.setPackage(component.getPackageName());
            }
            proxy = StubIntents.createStubActivityIntent(component, intent);
        } else if (pkg != null) {
            if (PackageCacheService.getInstance().findPackage(pkg) == null) {
                return false;
            }
            proxy = StubIntents.createPluginBroadcastIntent(pkg, CRuntime.packageName, intent);
            // The proxy's action is compared against the bypass set, and a match gets the plugin
            // action prefix.
            if (isBypassPackage(proxy.getAction())) {
                proxy.setAction(StubIntents.addPlugActionPrefix(proxy.getAction()));
            }
        } else {
            // the receiver records are the main process's; a cloned app's process asks it
            if (!(CRuntime.isMainProcess() ? canHandleIntent(intent) : AppManager.getInstance().canHandleIntent(intent))) {
                return false;
            }

            // pkg is already null on this branch; createPluginBroadcastIntent gets no package and
            // the host package as second argument.
            pkg = null;
            proxy = StubIntents.createPluginBroadcastIntent(pkg, CRuntime.hostContext.getPackageName(), intent);
            if (isBypassPackage(proxy.getAction())) {
                proxy.setAction(StubIntents.addPlugActionPrefix(proxy.getAction()));
            }
        }
        try {
            CRuntime.hostContext.sendBroadcast(proxy);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * For each static receiver of the package and process not yet mirrored, registers one
     * ReceiverProxy for its stub action and one more for each non-null declared filter, all on the
     * handler thread, then stores them under the class name, with "!" in front when the receiver
     * listens for a persistent action.
     */
    @Override
    public void notifyAppLaunched(String packageName, String processName) {
        Map<String, List<ReceiverProxy>> packageReceivers;
        // The inner map is created under receiverMap's lock, so concurrent calls for the same key
        // share one map.
        synchronized (receiverMap) {
            packageReceivers = receiverMap.get(makeKey(packageName, processName));
            if (packageReceivers == null) {
                packageReceivers = new HashMap<>();
                receiverMap.put(makeKey(packageName, processName), packageReceivers);
            }
        }
        // 扫描虚拟app的安装的包含静态广播的所有app的包信息
        List<ReceiverInfo> receiverInfos = PackageManagerService.getInstance().queryPackageInfos(packageName, processName);

        if (receiverInfos != null) {
            for (ReceiverInfo receiverInfo : receiverInfos) {
                String className = receiverInfo.componentName.getClassName();
                // Both spellings are checked so that a repeat call skips a receiver stored under
                // either; for example, "com.a.R" is skipped when "!com.a.R" is already present.
                if (packageReceivers.containsKey(className)) {
                    continue;
                }
                if (packageReceivers.containsKey("!" + className)) {
                    continue;
                }
                if (hasBroadcastAction(receiverInfo)) {
                    className = "!" + className;
                }
                // 构造动态注册receiver的集合
                List<ReceiverProxy> proxies = new ArrayList();
                ReceiverProxy receiverProxy = new ReceiverProxy(receiverInfo);
                // On failure the stub-action registration is retried once after 1 ms; an exception
                // from the retry leaves this method and ends the loop.
                try {
                    CRuntime.hostContext.registerReceiver(receiverProxy, new IntentFilter(StubIntents.buildStubAction(receiverInfo.componentName)), null, handler);
                } catch (Exception e) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                    }
                    CRuntime.hostContext.registerReceiver(receiverProxy, new IntentFilter(StubIntents.buildStubAction(receiverInfo.componentName)), null, handler);
                }
                proxies.add(receiverProxy);
                if (receiverInfo.filters != null && receiverInfo.filters.length > 0) {
                    for (int i = 0; i < receiverInfo.filters.length; i++) {
                        IntentFilter filter = receiverInfo.filters[i];
                        if (filter != null) {
                            receiverProxy = new ReceiverProxy(receiverInfo);
                            proxies.add(receiverProxy);
                            // filterHostActions may return null, in which case the receiver's own
                            // filter is registered unchanged.
                            IntentFilter proxy = PackageManagerService.getInstance().filterHostActions(filter);
                            CRuntime.hostContext.registerReceiver(receiverProxy, proxy != null ? proxy : filter, null, handler);
                        }
                    }
                }
                synchronized (packageReceivers) {
                    packageReceivers.put(className, proxies);
                }
            }
        }
    }

    /**
     * Resolves the activity, follows an alias's targetActivity, then picks one of three cases: a
     * package not installed in the virtual space is launched on the host after prepareForHost; a
     * blocked package without allowBlockedPackages is silently dropped and returns true; otherwise
     * activityStarter turns the intent into one that originContext starts. Returns false when
     * nothing resolves or when it starts for a result.
     */
    public boolean startActivityInner(Context originContext, AppThreadProxy thread, IBinder target, AppManager.ActivityRecord targetActivity, ActivityInfo activityInfo, Intent intent, Bundle options, int requestCode) {
        // 1. 确定要启动的组件信息
        if (activityInfo == null) {
            // When resolution finds nothing, the intent's explicit component is looked up with
            // IntentUtils.getActivityInfo.
            ResolveInfo info = packageManager.resolveActivity(intent, 0);
            if (info == null) {
                activityInfo = IntentUtils.getActivityInfo(intent.getComponent());
            } else {
                activityInfo = info.activityInfo;
            }
        }
        if (activityInfo == null) { // 没有要启动的组件
            return false;
        }
        // 2. 关于指定 targetActivity 的处理
        if (activityInfo.targetActivity != null) {
            ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.targetActivity);
            intent.setComponent(componentName);
            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.GET_DISABLED_COMPONENTS);
            if (info == null) {
                activityInfo = IntentUtils.getActivityInfo(componentName);
            } else {
                activityInfo = info.activityInfo;
            }
            if (activityInfo == null) return false;
            if (intent.getComponent() != null) {
                intent.setComponent(componentName);
            }
        }
        // 关于启动Activity一些状态的判断
        if (!packageManager.isPackageAvailable(activityInfo.packageName)) {
            // No Package Installed
            try {
                // The intent is launched outside the virtual space; an exception is swallowed and
                // the method still returns true.
                IntentUtils.prepareForHost(intent);
                originContext.startActivity(intent, options);
            } catch (Exception e) {
            }
        } else if (HostFilterUtils.isBlockedPackage(activityInfo.packageName) && !CRuntime.allowBlockedPackages) {
            // ban sdks
        } else {
            ProcessRecord processRecord = null;
            if (thread != null) {
                synchronized (processesByName) {
                    processRecord = getProcessByThread(thread);
                }
            }
            // With no known caller there is no source activity, so the launch needs a new task and
            // the result target is dropped.
            if (processRecord == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                target = null;
            }
            // 3.关于启动组件的后续流程
            intent = activityStarter.startActivityFromClient(processRecord, target,
                    targetActivity != null ? targetActivity.callerPackageName : null,
                    targetActivity != null ? targetActivity.callerActivityName : null, intent, activityInfo, options, requestCode);
            // A null from activityStarter means nothing more needs launching; it counts as
            // success.
            if (intent == null) {
                return true;
            }

            // 关于启动组件进程的代码执行(最终执行组件的生命周期函数)
            if (originContext instanceof Activity) {
                // A non-negative requestCode goes through startActivityForResult, which is the one
                // launch path that returns false.
                if (requestCode >= 0) {
                    // startActivityForResult
                    ((Activity) originContext).startActivityForResult(intent, requestCode, options);
                    return false;
                } else {
                    originContext.startActivity(intent, options);
                }
            } else {
                // Android requires FLAG_ACTIVITY_NEW_TASK when a context that is not an Activity
                // starts an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                originContext.startActivity(intent, options);
            }
        }

        return true;
    }

    /**
     * Checks first the dynamic filters recorded by registerBroadcast for each tracked process,
     * then the static filters carried by each ReceiverProxy in receiverMap, and returns true on
     * the first match. IntentFilter.match returns a negative code on a mismatch, so any value of
     * zero or more counts.
     */
    @Override
    public boolean canHandleIntent(Intent intent) {
        synchronized (processesByName) {
            for (ProcessRecord record : processesByName.values()) {
                synchronized (record.receiverFilters) {
                    for (ArrayList<IntentFilter> filterArrayList : record.receiverFilters.values()) {
                        if (filterArrayList == null) {
                            continue;
                        }
                        for (IntentFilter filter : filterArrayList) {
                            if (filter == null) {
                                continue;
                            }
                            if (filter.match(null, intent, false, ActivityManagerService.class.getSimpleName()) >= 0) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        synchronized (receiverMap) {
            if (receiverMap.size() > 0) {
                for (int i = 0; i < receiverMap.size(); i++) {
                    for (Map<String, List<ReceiverProxy>> packageReceivers : receiverMap.values()) {
                        synchronized (packageReceivers.values()) {
                            for (List<ReceiverProxy> proxies : packageReceivers.values()) {
                                for (ReceiverProxy proxy : proxies) {
                                    if (proxy == null) {
                                        continue;
                                    }
                                    IntentFilter[] filters = proxy.receiverInfo.filters;
                                    if (filters == null) {
                                        continue;
                                    }
                                    for (IntentFilter filter : filters) {
                                        if (filter.match(null, intent, false, ActivityManagerService.class.getSimpleName()) >= 0) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resolves the service when none is given and returns when nothing is found. For a package
     * installed in the virtual space and not blocked, it makes sure the process exists and
     * rewrites the intent into a stub service intent for that slot; otherwise the original intent
     * is started on the host. Failures from startService are swallowed.
     */
    public void startServiceInner(ServiceInfo targetService, Intent intent) {
        if (targetService == null) {
            ResolveInfo info = PackageManagerService.getInstance().resolveService(intent, 0);
            if (info != null) {
                targetService = info.serviceInfo;
            }
            if (targetService == null) {
                return;
            }
        }
        if (packageManager.isPackageAvailable(targetService.packageName)) {
            if (HostFilterUtils.isBlockedPackage(targetService.packageName) && !CRuntime.allowBlockedPackages) {
                return;
            }
            String targetProcess = targetService.processName;

            // The slot may be negative if no process could be started; createServiceStubIntent
            // receives it unchanged.
            int pid = installPackage(targetService.packageName, targetProcess, true, IntentUtils.describeService(targetService, intent));
            intent = StubIntents.createServiceStubIntent(pid, intent, targetService);
        }
        if (intent != null) {
            try {
                CRuntime.hostContext.startService(intent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public String getNameForUid(int uid, String packageName) {
        return ComponentStateManager.getInstance().getPackageForUid(uid, packageName);
    }

    /**
     * Each record gets its own ProcessDeathWatcher; if the link fails, the error is printed and
     * the record stays in the tables.
     */
    public void linkProcessDeath(IBinder binder, ProcessRecord record) {
        try {
            binder.linkToDeath(new ProcessDeathWatcher(record), 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs under processesByName's lock so that the caller lookup and the task update happen
     * together. An unknown caller still has its activity recorded, with a null process.
     */
    @Override
    public void addActivityRecord(AppThreadProxy thread, IBinder token, ComponentName component, int flags, int launchMode, String taskAffinity, String affinity, int taskId, Intent taskRoot, int clearType, int theme, int callerTaskId) {
        synchronized (processesByName) {
            ProcessRecord record = getProcessByThread(thread);
            if (record != null) {
                record.attached = true;
            }
            activityStarter.addActivityRecord(record, token, component, flags, launchMode, taskAffinity, affinity, taskId, taskRoot, clearType, theme, callerTaskId);
        }
    }

    /**
     * Sticky takes precedence over ordered; the sticky call receives no permission.
     */
    @Override
    public void sendIntent(Intent intent, String receiverPermission, boolean isOrderBroadcast, boolean isStickyBroadcast) {
        if (isStickyBroadcast) {
            CRuntime.hostContext.sendStickyBroadcast(intent);
        } else if (isOrderBroadcast) {
            CRuntime.hostContext.sendOrderedBroadcast(intent, receiverPermission);
        } else {
            CRuntime.hostContext.sendBroadcast(intent, receiverPermission);
        }
    }

    /**
     * Unlike startServiceInner, there is no blocked-package check and no fallback to the original
     * intent: an unresolved service or one whose package is not installed in the virtual space
     * gives false, otherwise the host's bindService result is returned.
     */
    public boolean bindServiceInner(ServiceInfo targetService, Intent intent, ServiceConnection connection, int flags, int userId) {
        if (targetService == null) {
            ResolveInfo info = PackageManagerService.getInstance().resolveService(intent, 0);
            if (info != null) {
                targetService = info.serviceInfo;
            }
        }
        if (targetService == null) {
            return false;
        }
        Intent proxy = null;
        if (PackageManagerService.getInstance().isPackageAvailable(targetService.packageName)) {
            int pid = installPackage(targetService.packageName, targetService.processName, true, IntentUtils.describeService(targetService, intent));
            proxy = StubIntents.createServiceStubIntent(pid, intent, targetService);
        }
        if (proxy == null) {
            return false;
        }
        return CRuntime.hostContext.bindService(proxy, connection, flags);
    }

    /**
     * isUnlockBoot picks BOOT_COMPLETED; otherwise a CONNECTIVITY_ACTION intent is built, carrying
     * the active network and its type when there is one. Both have no component or package, so
     * sendBroadcastIntent sends them only if a cloned receiver's filter matches.
     */
    public void sendBootBroadcast(boolean isUnlockBoot) {
        Intent intent = null;
        if (isUnlockBoot) {
            intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        } else {
            intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            ConnectivityManager cm = (ConnectivityManager) CRuntime.hostContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, networkInfo);
                intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, networkInfo.getType());
            }
        }
        getInstance().sendBroadcastIntent(intent);
    }

    @Override
    public String getCurrentPackage() {
        return hostPackage;
    }

    /**
     * stubPid is a slot number. The connection is handed to that slot's client, a StubRecord is
     * created for the slot on its first bind, and the binder is added both to the caller's record
     * and to the stub record. Exceptions are swallowed, so a failed registration leaves the tables
     * as they were.
     */
    @Override
    public void bindService(AppThreadProxy thread, IBinder binder, int stubPid, ComponentName componentName) {
        synchronized (processesByName) {
            ProcessRecord record = processesByPid.get(stubPid);
            if (record == null) {
                return;
            }
            AppThreadProxy client = record.client;
            if (client == null) {
                return;
            }
            try {
                client.registerService(thread, binder, componentName);
                // The stub record keeps the slot's identity so that allocatePid can give the same
                // slot back to the same package and process.
                StubRecord dummyRecord = stubRecords.get(stubPid);
                if (dummyRecord == null) {
                    dummyRecord = new StubRecord(record);
                    stubRecords.put(record.slot, dummyRecord);
                }
                ProcessRecord callerProcess = getProcessByThread(thread);
                if (callerProcess != null) {
                    callerProcess.binders.add(binder);
                }
                dummyRecord.binders.add(binder);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops every filter registered under that receiver token, which removes it from the dynamic
     * matching in canHandleIntent.
     */
    @Override
    public void unregisterReceiver(AppThreadProxy thread, IBinder receiver) {
        synchronized (processesByName) {
            ProcessRecord r = getProcessByThread(thread);
            if (r == null) return;
            synchronized (r.receiverFilters) {
                r.receiverFilters.remove(receiver);
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        startServiceInner(null, intent);
    }

    /**
     * Three passes under the lock: every slot whose stub record holds the token has its client
     * told through attachAppThread; the caller's record forgets the token; then each stub record
     * drops the token and is removed once empty.
     */
    @Override
    public void unbindService(AppThreadProxy thread, IBinder token) {
        synchronized (processesByName) {
            for (int i = 0; i < stubRecords.size(); i++) {
                StubRecord r = stubRecords.valueAt(i);
                if (r.binders.contains(token)) {
                    ProcessRecord process = processesByPid.get(r.slot);
                    if (process != null) {
                        try {
                            process.client.attachAppThread(thread, token);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            ProcessRecord r = getProcessByThread(thread);
            if (r != null) {
                r.binders.remove(token);
            }

            for (int i = 0; i < stubRecords.size(); i++) {
                StubRecord stub = stubRecords.valueAt(i);
                stub.binders.remove(token);
                if (stub.binders.size() == 0) {
                    // Stepping i back after removeAt keeps the loop from skipping an entry. For
                    // example, removing index 1 of three makes i 0, and the next pass reads the
                    // entry that had been at index 2.
                    stubRecords.removeAt(i);
                    i--;
                }
            }
        }
    }

    @Override
    public int getCurrentUserId() {
        if (!ready) {
            return -1;
        }
        return readyCode;
    }

    /**
     * Returns null when the client is not a tracked process.
     */
    @Override
    public Intent startActivityFromClient(int userId, AppThreadProxy client, IBinder token, String callerPackage, String callerActivity, Intent intent, ActivityInfo activityInfo, Bundle options, int requestCode) {
        ProcessRecord r = null;
        synchronized (processesByName) {
            r = getProcessByThread(client);
        }
        if (r == null) {
            return null;
        }
        return activityStarter.startActivityFromClient(r, token, callerPackage, callerActivity, intent, activityInfo, options, requestCode);
    }

    /**
     * Starts from the host's view of running processes. It removes this process and the one named
     * exactly after the host package, leaves processes of other uids as they are, and for the
     * host's uid keeps only processes whose OS pid belongs to a tracked record, showing them under
     * their virtual process name and package list.
     */
    @Override
    public ParcelableRecord getRunningAppProcesses() {
        SparseArray<ProcessRecord> processes = new SparseArray<>();
        synchronized (processesByName) {
            for (ProcessRecord r : processesByName.values()) {
                processes.put(r.pid, r);
            }
        }
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        if (list == null) {
            list = new ArrayList<>();
        }
        for (Iterator<ActivityManager.RunningAppProcessInfo> itr = list.iterator(); itr.hasNext(); ) {
            ActivityManager.RunningAppProcessInfo info = itr.next();
            if (info.pid == Process.myPid()) {
                itr.remove();
                continue;
            }
            if (CRuntime.packageName.equals(info.processName)) {
                itr.remove();
                continue;
            }

            if (info.uid != Process.myUid()) {
                continue;
            }
            ProcessRecord r = processes.get(info.pid);
            // A host-uid process with no record here belongs to the host itself and is hidden.
            if (r == null) { // 宿主进程
                itr.remove();
            } else {
                info.importanceReasonCode = 0;
                info.importanceReasonComponent = null;
                info.importanceReasonPid = 0;
                info.processName = r.processName;
                info.pkgList = r.packages.toArray(new String[0]);
            }
        }
        return new ParcelableRecord(list);
    }

    /**
     * 安装一个app：包名、虚拟进程名、是否启动、源组件信息
     *
     * @param packageName
     * @param processName
     * @param createProcess
     * @param targetComponent
     * @return
     */
    public int installPackage(String packageName, String processName, boolean createProcess, String targetComponent) {
        if (TextUtils.equals(CRuntime.packageName, packageName)) return -4;

        // 获取启动的进程名
        String preferProcess = ChaosIntentLauncher.resolveProcessName(processName, packageName);
        ProcessRecord r = null;
        synchronized (processesByName) {
            // 根据虚拟包名和虚拟进程名 从内存中读取进程
            r = getProcessByName(packageName, preferProcess);
            if (r == null && createProcess) { // 启动新进程会走这里
                r = launchProcess(packageName, preferProcess, targetComponent);
            }
            if (r != null) {
                return r.slot;
            }
        }
        return createProcess ? -1 : -2;
    }

    @Override
    public int checkPermission(String packageName, String processName, boolean createProcess, String targetComponent) {
        // Passes straight through to installPackage, so it returns the same slot or error codes.
        return installPackage(packageName, processName, createProcess, targetComponent);
    }

    @Override
    public String getCallingPackage(IBinder token) {
        // Tokens without a registry entry fall back to the target package of a PendingIntent found
        // for them; null when neither exists.
        BinderRecord binderRecord = binderRegistry.get(token);
        if (binderRecord != null) {
            return binderRecord.packageName;
        }
        PendingIntent pendingIntent = BinderRecord.getPendingIntent(token);
        if (pendingIntent != null) {
            return pendingIntent.getTargetPackage();
        }
        return null;
    }

    /**
     * 查询content-provider
     *
     * @param providerInfo
     * @return
     */
    @Override
    public IBinder getContentProvider(ProviderInfo providerInfo) {
        // Negative codes from installPackage give null; any Throwable from the remote call is
        // swallowed and also gives null.
        int pid = installPackage(providerInfo.packageName, providerInfo.processName, true, IntentUtils.describeProvider(providerInfo));
        if (pid < 0) {
            return null;
        }
        ProcessRecord r = null;
        synchronized (processesByName) {
            r = getProcessByPid(pid);
        }
        if (r == null) {
            return null;
        }
        try {
            return r.client.getProviderBinder(providerInfo);
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Looks the process up without launching it; returns false when it is absent or the remote
     * check fails.
     */
    @Override
    public boolean queryServiceState(String processName, ComponentName toComponent, int fromPid) {
        ProcessRecord r = null;
        synchronized (processesByName) {
            r = getProcessByName(toComponent.getPackageName(), processName);
        }
        if (r != null) {
            try {
                return r.client.checkService(toComponent, fromPid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /*
       当receiver的onReceive完成时, 调用此方法, 结束广播
     */
    @Override
    public void finishReceiver(ParcelableComponent result) {
        // Removal under pendingReceivers' lock means exactly one of this method and the timeout
        // finds the record, so the broadcast is finished at most once. The timeout message is
        // cancelled either way.
        synchronized (pendingReceivers) {
            PendingReceiverRecord record = pendingReceivers.remove(result.token);
            if (record != null) {
                // not yet finished by the timeout
                result.getPendingResult().finish();
            }
            handler.removeMessages(0, result.token);
        }
    }

    @Override
    public boolean hasPackage(String packageName) {
        // A package counts as present when the package manager can build a launch intent for it.
        return packageManager.getLaunchIntent(packageName) != null;
    }

    @Override
    public ParcelableRecord getRunningTasks(int maxNum) {
        List<ActivityManager.RunningTaskInfo> taskInfos = activityStarter.getRunningTasks(maxNum);
        return new ParcelableRecord(taskInfos);
    }

    /**
     * Despite its name, the argument is compared with each record's OS pid; the first match's
     * package list is returned, and null when none matches.
     */
    @Override
    public String[] getPackagesForUid(int pid) {
        synchronized (processesByName) {
            for (int i = 0; i < processesByPid.size(); i++) {
                ProcessRecord r = processesByPid.valueAt(i);
                if (r != null && r.pid == pid) {
                    return r.packages.toArray(new String[0]);
                }
            }
        }
        return null;
    }

    /**
     * Returns true, telling dispatchReceiver to drop the broadcast, for a lifecycle broadcast
     * about p itself, or for CHANGED or DATA_CLEARED about any package installed in the virtual
     * space. For a lifecycle broadcast about another installed package, an existing EXTRA_UID is
     * overwritten with the host uid in place. For example, PACKAGE_REMOVED for p's own package
     * returns true.
     */
    public boolean handlePackageIntent(Intent intent, String p) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (TextUtils.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_REMOVED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_RESTARTED, action)) {
                if (intent.getData() != null) {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if (TextUtils.equals(packageName, p)) {
                        return true;
                    }
                    if (PackageCacheService.getInstance().isInstalled(packageName)) {
                        if (intent.getExtras() != null && intent.getExtras().containsKey(Intent.EXTRA_UID)) {
                            intent.putExtra(Intent.EXTRA_UID, android.os.Process.myUid());
                        }
                    }
                }
            } else if (TextUtils.equals(Intent.ACTION_PACKAGE_CHANGED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_DATA_CLEARED, action)) {
                if (intent.getData() != null) {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if (packageName != null && PackageCacheService.getInstance().isInstalled(packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void removeActivityRecord(IBinder token) {
        // true marks the record as finished, unlike onActivityStopped, which passes false.
        activityStarter.onActivityFinished(token, true);
    }

    @Override
    public boolean isDebuggable(String processName) {
        return processesByName.get(makeKey(processName, processName)) != null;
    }

    @Override
    public void setProcessState(int state) {
        this.readyCode = state;
    }

    @Override
    public void setDeveloperMode(boolean enabled) {
        this.ready = enabled;
    }

    @Override
    public boolean isOrientationAllowed(int taskId, boolean onlyCurrent, String packageName) {
        return activityStarter.hasActivitiesInTask(taskId, onlyCurrent, packageName);
    }

    @Override
    public boolean isTaskAllowed() {
        return ready;
    }

    @Override
    public int checkTaskState(int taskId, IBinder token, int offset, boolean samePackage) {
        return activityStarter.getRelativeRecordId(taskId, token, offset, samePackage);
    }

    /**
     * Only on Lollipop and later, where getAppTasks exists; tasks whose base intent parses as a
     * stub intent are finished and removed, and the rest are left alone.
     */
    public void finishRecentTasks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            for (ActivityManager.AppTask task : tasks) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info != null) {
                    Intent baseIntent = info.baseIntent;
                    // 只移除由代理组件启动的任务
                    if (baseIntent != null && StubIntents.parseStubInfo(baseIntent) != null) {
                        task.finishAndRemoveTask();
                    }
                }
            }
        }
    }

    @Override
    public void notifyPackageRunning(String packageName, String installerPackageName, int flags) {

    }

    /**
     * Builds the launch intent with no caller process and no result token.
     */
    public Intent createStartIntent(String callingPackage, String callingActivity, Intent intent, ActivityInfo targetActivity, Bundle options, int resultTo) {
        return activityStarter.startActivityWithTask(null, null, callingPackage, callingActivity, intent, targetActivity, options, resultTo);
    }

    @Override
    public void onActivityStopped(IBinder token) {
        activityStarter.onActivityFinished(token, false);
    }

    public void onPackageAdded(String packageName) {

    }

    public void onPackageRemoved(String packageName) {

    }

    /**
     * Copies a slot's identity at its first service bind; binders holds the service connections
     * still open on the slot, and unbindService drops the record once the set is empty.
     */
    private static class StubRecord {
        public Set<IBinder> binders = new HashSet<>();
        public int slot;
        public String processName;
        public String packageName;

        public StubRecord(ProcessRecord r) {
            this.slot = r.slot;
            this.processName = r.processName;
            this.packageName = r.packageName;
        }
    }

    /**
     * Kept in pendingReceivers; the handler and finishReceiver only need its presence and
     * pendingResult.
     */
    private static class PendingReceiverRecord {
        public int pid;
        public Intent intent;
        public ParcelableComponent pendingResult;

        public PendingReceiverRecord(int stubPid, Intent intent, ParcelableComponent pendingResult) {
            this.pid = stubPid;
            this.intent = intent;
            this.pendingResult = pendingResult;
        }
    }

    /**
     * Timeout path for dispatched broadcasts: if the token's record is still pending when the
     * delayed message arrives, it is removed and its PendingResult finished here.
     */
    private class PendingResultHandler extends Handler {
        public PendingResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            PendingReceiverRecord record = null;
            synchronized (pendingReceivers) {
                // Removal happens under the lock, and finishing happens outside it, once the
                // record belongs to this call alone.
                record = pendingReceivers.remove(msg.obj);
            }
            if (record != null) {
                record.pendingResult.getPendingResult().finish();
            }
        }
    }

    // 虚拟app中广播接收的代理, 当接收到广播时，转到虚拟app进程中
    private class ReceiverProxy extends BroadcastReceiver {
        /**
         * Every proxy registered for one receiver shares this info, which names the target
         * component and its process.
         */
        public ReceiverInfo receiverInfo;

        private ReceiverProxy(ReceiverInfo receiverInfo) {
            this.receiverInfo = receiverInfo;
        }

        /**
         * Filters the broadcast, unwraps stub intents, then hands it to dispatchReceiver with an
         * async PendingResult that stays open until finishReceiver, the timeout, or a failed
         * dispatch closes it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts meant for registered receivers only, and the replay of a sticky
                // broadcast at registration, are ignored.
                if ((intent.getFlags() & Intent.FLAG_RECEIVER_REGISTERED_ONLY) != 0 || isInitialStickyBroadcast()) {
                    return;
                }
                // A stub intent addressed to another caller package or another component is
                // dropped; otherwise the wrapped original intent is delivered.
                StubIntents.StubIntent proxy = StubIntents.parseStubIntent(intent);
                if (proxy != null) {
                    if (proxy.caller != null && !proxy.caller.equals(receiverInfo.componentName.getPackageName())) {
                        return;
                    }
                    if (proxy.componentName != null && !proxy.componentName.equals(receiverInfo.componentName)) {
                        return;
                    }
                    intent = proxy.intent;
                }

                if (intent.getAction() != null && AccessFilter.isSecurityAction(intent.getAction())) {
                    return;
                }
                String selfPackage = receiverInfo.componentName.getPackageName();
                // Delivery continues if any of the three checks passes: the broadcast is allowed,
                // the package is allowed, or isDebuggable reports a process named after the
                // package.
                if (!HostFilterUtils.isAllowedBroadcast(intent) && !PermissionChecker.isAllowedPackage(selfPackage) && !ActivityManagerService.this.isDebuggable(selfPackage)) {
                    return;
                }
                // goAsync keeps the broadcast open after onReceive returns; when dispatch fails,
                // the result is finished at once.
                final BroadcastReceiver.PendingResult result = goAsync();
                final ParcelableComponent pendingResult = new ParcelableComponent(result);
                if (!ActivityManagerService.this.dispatchReceiver(receiverInfo.componentName, receiverInfo.processName, pendingResult, intent)) {
                    result.finish();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Runs when a child client's binder dies and removes that process from every table.
     */
    class ProcessDeathWatcher implements IBinder.DeathRecipient {
        ProcessRecord process;

        ProcessDeathWatcher(ProcessRecord r) {
            this.process = r;
        }

        /**
         * Clears the process entries, slot entry and stub record under the process lock, then the
         * non-"!" receivers under receiverMap's lock, then the process's activities; the two locks
         * are taken one after the other, never nested.
         */
        @Override
        public void binderDied() {
            Log.e("CAMS", DebugFlags.format("进程调试 onProcessDied", process));
            synchronized (processesByName) {
                processesByName.remove(makeKey(process.packageName, process.processName));
                processesByPid.remove(process.slot);
                stubRecords.remove(process.slot);
            }
            synchronized (receiverMap) {
                unregisterReceivers(process.packageName, process.processName);
            }
            activityStarter.removeProcessActivities(process);
        }
    }

}
