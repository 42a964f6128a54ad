/*
 * Keeps the host-side record of every cloned package in memory, persists that record to a parcel
 * file, and answers queries about packages, components, receivers and storage size. The
 * constructor loads the saved records first, and that result seeds two one-time feature
 * preferences. Installs and removals change packageMap under its own lock, clear receiverCache and
 * bump revision so that getPackagesSince can tell callers their copy is stale. Disk writes,
 * directory deletions and install callbacks do not run inline; they are queued as numbered
 * messages to CacheHandler (the constructing thread's looper) or InstallHandler (a dedicated
 * background thread).
 */
package com.welrovex.chaos.host.packages;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.welrovex.chaos.cache.util.ConfigUtils;
import com.welrovex.chaos.cache.util.IoUtils;
import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.host.base.HostServiceBase;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.os.VirtualDirs;
import com.welrovex.chaos.parcel.ChaosPackageInfo;
import com.welrovex.chaos.parcel.InstallManager;
import com.welrovex.chaos.parcel.InstallRequest;
import com.welrovex.chaos.parcel.PackageMerger;
import com.welrovex.chaos.parcel.ReceiverInfo;
import com.welrovex.dkplat.PluginPrefs;
import com.welrovex.chaos.cache.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 程序缓存管理器
 */
public class PackageCacheService extends HostServiceBase {
    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance never hands
     * out a half-built object.
     */
    static volatile PackageCacheService sInstance;
    private static final String TAG = PackageCacheService.class.getSimpleName();

    /**
     * Bound to the looper of whichever thread runs the constructor, because it is built with the
     * no-argument Handler constructor, so that thread must already have a Looper.
     */
    CacheHandler cacheHandler;
    /**
     * Runs on the "chaos_pkg_observer" thread, so installer callbacks and size walks stay off the
     * caller's thread.
     */
    InstallHandler observerHandler;
    PackageManager packageManager;

    /**
     * Starts at 2 and is replaced from ConfigUtils when the plugin package is loaded from disk or
     * installed.
     */
    private int cacheMode = 2; // 缓存扫描模式
    // ABIs of the last archive read by extractNativeLibs, for the cloned app's bit mode
    private Set<String> nativeAbis = new HashSet<>();
    boolean ioRedirectEnabled = false;
    boolean androidIdFixEnabled = false;
    private int revision = 0;

    /**
     * Keyed by package name; its own monitor is the lock for it and for the revision and
     * receiverCache updates made alongside it.
     */
    private Map<String, ChaosPackageInfo> packageMap = new HashMap<>();
    /**
     * Keys are "package@process"; the whole map is cleared whenever any package is installed or
     * removed, so entries cannot outlive the parse they came from.
     */
    private Map<String, List<ReceiverInfo>> receiverCache = new HashMap<>();

    Intent viewIntent ;

    public PackageCacheService() {
        cacheHandler = new CacheHandler();

        packageManager = CRuntime.hostContext.getPackageManager();

        HandlerThread thread = new HandlerThread("chaos_pkg_observer");
        thread.start();
        observerHandler = new InstallHandler(thread.getLooper());

        // Must run before isUsedBefore is computed, since an empty map is what marks a fresh
        // setup.
        loadFromDisk();

        boolean isUsedBefore = packageMap.size() > 0;

        ioRedirectEnabled = false;
        // The stored value is written only once: on the first run with no saved packages it
        // becomes 1 and the feature is on, on the first run with saved packages it becomes 0, and
        // later runs just read it back.
        int value = PluginPrefs.getInt("IS_IO_REDIRECT_NEW", -1);
        if (value == -1) {
            if (isUsedBefore) {
                PluginPrefs.putInt("IS_IO_REDIRECT_NEW", 0);
            } else {
                PluginPrefs.putInt("IS_IO_REDIRECT_NEW", 1);
                ioRedirectEnabled = true;
            }
        } else if (1 == value) {
            ioRedirectEnabled = true;
        }

        androidIdFixEnabled = false;
        // Same one-time rule as the I/O redirect flag, so the Android ID fix is on only for setups
        // that started with no packages.
        int rID = PluginPrefs.getInt("IS_ANDROID_ID_FIX", -1);
        if (rID == -1) {
            if (isUsedBefore) {
                PluginPrefs.putInt("IS_ANDROID_ID_FIX", 0);
            } else {
                PluginPrefs.putInt("IS_ANDROID_ID_FIX", 1);
                androidIdFixEnabled = true;
            }
        } else if (1 == rID) {
            androidIdFixEnabled = true;
        }

    }

    /**
     * Queues message 2 with a 200 ms delay; CacheHandler then deletes the package's app
     * directories on its own thread.
     */
    private void scheduleDataDelete(String str) {
        Message m = Message.obtain();
        m.what = 2;
        m.obj = str;
        cacheHandler.sendMessageDelayed(m, 200);
    }

    /**
     * Looks up the copy installed on the host; if the host lookup throws, null is passed on and no
     * disabled components are recorded.
     */
    private boolean loadPackageInfo(ChaosPackageInfo ChaosPackageInfo) {
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(ChaosPackageInfo.packageName, 0);
        } catch (Exception ignored) {
            packageInfo = null;
        }
        return collectDisabledComponents(ChaosPackageInfo, packageInfo);
    }

    // disableComponent
    private boolean collectDisabledComponents(ChaosPackageInfo ChaosPackageInfo, PackageInfo packageInfo) {
        if (packageInfo == null) return false;

        // The host's publicSourceDir is parsed again, because the host PackageInfo was fetched
        // with flags 0 and carries no component lists.
        PackageParser parser = PackageParser.create(CRuntime.hostContext, packageInfo.applicationInfo.publicSourceDir, 1);

        List<ProviderInfo> providers = parser.getProviderInfos();
        if (providers != null) {
            for (ProviderInfo provider : providers) {
                if (!provider.enabled) {
                    ChaosPackageInfo.disabledComponents.add(provider.name);
                }
            }
        }

        List<ActivityInfo> activities = parser.getActivityInfos();
        if (activities != null) {
            for (ActivityInfo activity : activities) {
                if (!activity.enabled) {
                    ChaosPackageInfo.disabledComponents.add(activity.name);
                }
            }
        }

        List<ServiceInfo> services = parser.getServiceInfos();
        if (services != null) {
            for (ServiceInfo service : services) {
                if (!service.enabled) {
                    ChaosPackageInfo.disabledComponents.add(service.name);
                }
            }
        }
        return true;
    }

    public static PackageCacheService getInstance() {
        if (sInstance == null) {
            synchronized (PackageCacheService.class) {
                if (sInstance == null) {
                    sInstance = new PackageCacheService();
                }
            }
        }
        return sInstance;
    }

    /**
     * Reads the whole plugs file into one byte array and unmarshalls it as a Parcel laid out as an
     * int header, a package count, then that many ChaosPackageInfo records, the layout that
     * saveToDisk writes. If the file is missing, unreadable or read short, packageMap keeps its
     * previous contents and -1 is returned.
     */
    private int loadFromDisk() {
        FileInputStream fis = null;

        int loadRevision = -1;
        Parcel p = Parcel.obtain();
        try {
            File f = VirtualDirs.getPlugsFile();
            fis = new FileInputStream(f);
            int len = (int) f.length();
            byte[] data = new byte[len];

            int rc = fis.read(data);
            if (rc == len) {
                p.unmarshall(data, 0, len);
                p.setDataPosition(0);
                loadRevision = p.readInt();
                int pkgCnt = p.readInt();

                packageMap = new HashMap<>();
                for (int i = 0; i < pkgCnt; i++) {
                    ChaosPackageInfo pkg = ChaosPackageInfo.CREATOR.createFromParcel(p);
                    // Disabled components are recomputed from the host's current APK on each load,
                    // not trusted from the saved record.
                    loadPackageInfo(pkg);

                    packageMap.put(pkg.packageName, pkg);
                    // Only the plugin package sets cacheMode here; other packages leave it at its
                    // prior value.
                    if(pkg.packageName.equals(CRuntime.pluginPackage)) {
                        cacheMode = ConfigUtils.readCacheMode(pkg.packageName);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            loadRevision = -1;
        } catch (IOException e) {
            loadRevision = -1;
            e.printStackTrace();
        } finally {
            p.recycle();
            IoUtils.closeQuietly(fis);
        }

        return loadRevision;
    }

    /**
     * Writes the int 1, the package count and each record, all under the packageMap lock, so the
     * count always matches the records that follow. The file is overwritten in full on every save;
     * errors are only logged.
     */
    private void saveToDisk() {
        int flags = 1;
        Parcel parcel = Parcel.obtain();
        FileOutputStream fos = null;
        try {
            parcel.writeInt(flags);
            synchronized (packageMap) {
                parcel.writeInt(packageMap.size());
                for (ChaosPackageInfo pkg : packageMap.values()) {
                    pkg.writeToParcel(parcel, 0);
                }
            }

            byte[] bytes = parcel.marshall();
            File file = VirtualDirs.getPlugsFile();
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();

        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * Hands the request to InstallHandler as message 3, which opens the system installer and
     * reports code -3 to the request's observers.
     */
    public void postInstallFailure(InstallRequest request) {
        Message.obtain(observerHandler, 3, request).sendToTarget();
    }

    @Override
    public int installPackage(String packageName) {

        int status = 0;

        if(TextUtils.equals(CRuntime.packageName, packageName)) {
            return 1;// 不允许安装该程序
        }

        boolean isuser = false;
        PackageManager pm = CRuntime.hostContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) { }

        if (info == null) {
            return 2;
        }

        ChaosPackageInfo update = packageMap.get(packageName);
        isuser = update == null;
        String apkPath = null;
        try {
            apkPath = info.applicationInfo.publicSourceDir;
            PackageParser parser = PackageParser.create(CRuntime.hostContext, apkPath, 1);
            update = PackageMerger.merge(update, parser, info.applicationInfo);
            // Must precede detectCacheMode below, which reads nativeAbis as filled by this
            // extraction.
            extractNativeLibs(info.applicationInfo, ConfigUtils.getSupportedAbis(CRuntime.use64Bit));
            collectDisabledComponents(update, info);

            long ts = System.currentTimeMillis();
            if(isuser) {
                update.firstInstallTime = ts;
            }
            update.lastUpdateTime = ts;
            update.versionCode = info.versionCode;
            update.versionName = info.versionName;

            // Replacing the record, dropping cached receivers and bumping revision happen together
            // so a concurrent getPackagesSince sees either all or none of the change.
            synchronized (packageMap) {
                packageMap.put(packageName, update);
                receiverCache.clear();
                status = 0;
                revision++;
            }

            scheduleSave(100);
            if(packageName.equals(CRuntime.pluginPackage)) {
                cacheMode = ConfigUtils.detectCacheMode(info.applicationInfo, nativeAbis);
            }
        } catch (final Throwable e) {
            status = -1;
            e.printStackTrace();
        }

        return status;
    }

    @Override
    public boolean isAndroidIdFixEnabled() {
        // Reads through the singleton, not through this instance.
        return getInstance().androidIdFixEnabled;
    }

    @Override
    public void setRedirectFlags(boolean flag) {
        CRuntime.sandboxFlag = true;
        CRuntime.debugEnabled = flag;
    }

    @Override
    public boolean isDebugEnabled() {
        return CRuntime.disabledFlag;
    }

    public class CacheHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 0 saves to disk, 1 sends the boot broadcast, 2 deletes a package's
            // app directories and 3 deletes its caches.
            switch (msg.what) {
                case 0:
                    saveToDisk();
                    // 消息处理完后清除消息
                    removeMessages(0);
                    break;
                case 1:
                    ActivityManagerService.getInstance().sendBootBroadcast(false);
                    // Same coalescing for the boot broadcast: one send covers every request queued
                    // so far.
                    removeMessages(1);
                    break;
                case 2:
                    if (msg.obj != null) {
                        VirtualDirs.deleteAppDirs(msg.obj.toString());
                    }
                    break;
                case 3:
                    if (msg.obj != null) {
                        VirtualDirs.deleteAppCaches(msg.obj.toString());
                    }
                    break;
            }
        }
    }

    /**
     * Posts a save only when none is pending, so changes inside the delay window share one write.
     * For example, removePackage queues a save at 100 ms; a setComponentEnabled 50 ms later finds
     * it pending and adds no 2000 ms save.
     */
    private void scheduleSave(int delay) {
        synchronized (packageMap) {
            if (!cacheHandler.hasMessages(0)) {
                cacheHandler.sendEmptyMessageDelayed(0, delay);
            }
        }
    }

    /**
     * Stores per-component overrides in componentStates: no entry means 0 (default), true means 1
     * (enabled), false means 2 (disabled). Any other requested value is treated as 2. Example: a
     * request of 3 on a component stored as false becomes 2, equals the current state, and nothing
     * is saved or broadcast.
     */
    public void setComponentEnabled(ComponentName c, int enabled, int flag) {
        boolean save = false;
        boolean notifyChanged = false;
        synchronized (packageMap) {
            ChaosPackageInfo packageInfo = packageMap.get(c.getPackageName());
            if (packageInfo != null) {
                if (enabled != 0 && enabled != 1) {
                    enabled = 2;
                }

                int curStatus = 2;
                Boolean status = packageInfo.componentStates.get(c.getClassName());
                if (status == null) {
                    curStatus = 0;
                } else if (status) {
                    curStatus = 1;
                }

                if (curStatus != enabled) {
                    if (enabled == 0) {
                        packageInfo.componentStates.remove(c.getClassName());
                    } else {
                        packageInfo.componentStates.put(c.getClassName(), enabled == 1);
                    }

                    save = true;
                    // The package-change callback fires only when the caller did not pass
                    // DONT_KILL_APP.
                    notifyChanged = (flag & PackageManager.DONT_KILL_APP) == 0;
                }
            }
        }

        if (save) {
            // revision is bumped outside the lock here, unlike in installPackage and
            // removePackage.
            revision++;
            scheduleSave(2000);
        }

        if (notifyChanged) {
            ActivityManagerService.getInstance().onPackageAdded(c.getPackageName());
        }
    }

    @Override
    public int getCacheMode() {
        return cacheMode;
    }

    @Override
    public int getPackageCount() {
        return packageMap.size();
    }

    public class InstallHandler extends Handler {
        public InstallHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 5 reports a size request, 2 prepares an install, 3 reports an install
            // failure and 4 reports completion.
            if (msg.what == 5) {
                StatsRequest statsRequest = (StatsRequest) msg.obj;
                statsRequest.notifyResult();
            } else if (msg.what == 2) {
                InstallRequest request = (InstallRequest) msg.obj;
                // When the request has only an APK path, the package name is read from that
                // archive before InstallManager is told.
                if (TextUtils.isEmpty(request.packageName) && !TextUtils.isEmpty(request.apkPath)
                        && new File(request.apkPath).isFile()) {
                    PackageParser parser = PackageParser.create(null, request.apkPath, 0);
                    request.packageName = parser.getPackageName();
                }
                InstallManager.getInstance().onInstallPrepared(request.packageName);
            } else if (msg.what == 3) {
                InstallRequest request = (InstallRequest) msg.obj;

                openInstaller(request.apkPath);
                // The failure code -3 is stored on the request so the legacy observer below
                // receives the same value as installObserver2.
                request.returnCode = -3;
                if (request.installObserver2 != null) {
                    try {
                        request.installObserver2.onPackageInstalled(request.packageName, -3, "", null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                if (request.installObserver != null) {
                    try {
                        request.installObserver.packageInstalled(request.packageName, request.returnCode);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else if (msg.what == 4) {
                InstallRequest request = (InstallRequest) msg.obj;
                InstallManager.getInstance().onInstallCompleted(request.packageName, request.returnCode);
            }
        }
    }

    public void postInstallCompleted(InstallRequest request) {
        Message.obtain(observerHandler, 4, request).sendToTarget();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean extractNativeLibs(ApplicationInfo info, String[] copyArchs) {
        if (TextUtils.isEmpty(info.publicSourceDir)) {
            return false;
        }

        File libDir = VirtualDirs.getAppLibDir(info.packageName);
        // The directory is wiped first, so libraries from an earlier version or ABI cannot linger.
        IoUtils.deleteDir(libDir);
        libDir.mkdirs();

        Map<String, Map<String, ZipEntry>> archs = new HashMap<>();
        // nativeAbis becomes a live view of this call's map keys, so after the scan it holds every
        // ABI folder found in this APK.
        nativeAbis = archs.keySet();
        Map<String, ZipEntry> libs;

        ZipFile pkgFile = null;
        ZipEntry entry = null;
        try {
            pkgFile = new ZipFile(info.publicSourceDir);
            Enumeration<? extends ZipEntry> entries = pkgFile.entries();

            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String fileName = entry.getName();
                if (fileName.startsWith("lib/")) {
                    String[] split = entry.getName().split("/");
                    if(split == null || split.length != 3) {
                        continue;
                    }
                    libs = archs.get(split[1]);
                    if (libs == null) {
                        libs = new HashMap<>();
                        archs.put(split[1], libs);
                    }

                    libs.put(split[2], entry);
                }
            }

            Map<String, ZipEntry> copy = new HashMap<>();
            if (copyArchs != null) {
                for (String arch : copyArchs) {
                    libs = archs.get(arch);
                    if (libs == null) continue;
                    for (Map.Entry<String, ZipEntry> e : libs.entrySet()) {
                        String libName = e.getKey();
                        entry = e.getValue();
                        if (!copy.containsKey(libName)) {
                            copy.put(libName, entry);
                        }
                    }
                }
            }

            for (Map.Entry<String, ZipEntry> e : copy.entrySet()) {
                String libName = e.getKey();
                entry = e.getValue();

                File lib = new File(libDir, libName);
                try (InputStream input = pkgFile.getInputStream(entry);
                     FileOutputStream output = new FileOutputStream(lib)) {

                    IoUtils.copyStream(input, output);

                    // Readable and executable by everyone, writable only by the owner.
                    lib.setReadable(true, false);
                    lib.setWritable(true, true);
                    lib.setExecutable(true, false);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(pkgFile);
        }

        return false;
    }

    @Override
    public boolean isIoRedirectEnabled() {
        return getInstance().ioRedirectEnabled;
    }

    @Override
    public boolean isInstalled(String packageName) {
        // Checks packageMap without taking its lock.
        return packageName != null && packageMap.containsKey(packageName);
    }

    @Override
    public void reportEvent(String packageName, String eventName, String message) {
        // Sends a form POST with the package, event name, an id, SDK level with device info, and
        // the message; the response is passed to an empty callback.
        com.zhy.http.okhttp.builder.OkHttpRequestBuilder builder = com.zhy.http.okhttp.OkHttpUtils.post();
        builder.url("https://reports.example/Server?fn=report");
        com.zhy.http.okhttp.builder.PostFormBuilder postBuilder = (com.zhy.http.okhttp.builder.PostFormBuilder) builder;
        postBuilder.addParams("pk", packageName);
        postBuilder.addParams("en", eventName);

        String userId = CRuntime.extraInfo;
        // Falls back to the device id hash when no user id was set through setUserId.
        if (!StringUtils.isNotEmpty(userId)) {
            userId = CRuntime.deviceIdHash;
        }

        postBuilder.addParams("i", userId);
        postBuilder.addParams("d", CRuntime.sdkInt + " - " + CRuntime.deviceInfo);
        postBuilder.addParams("ed", message);
        postBuilder.build().execute(new com.common.app.callback.EmptyCallback());
    }

    @Override
    public int getPackagesSince(int sinceRevision, List<ChaosPackageInfo> packages) {
        synchronized (packageMap) {
            if (sinceRevision != revision && packages != null) {
                List<ChaosPackageInfo> infos = new ArrayList<>(packageMap.size());
                for (ChaosPackageInfo packageInfo : packageMap.values()) {
                    infos.add(new ChaosPackageInfo(packageInfo));
                }

                packages.clear();
                packages.addAll(infos);
            }
        }
        return revision;
    }

    @Override
    public void setUserId(String id) {
        CRuntime.extraInfo = id;
    }

    @Override
    public String getUserId() {
        return CRuntime.extraInfo;
    }

    /**
     * Returns -3 for an unknown package; otherwise notifies the activity manager and queues cache
     * deletion, while the record stays in packageMap.
     */
    public int uninstallPackage(String packageName) {
        synchronized (packageMap) {
            ChaosPackageInfo pkg = packageMap.get(packageName);
            if (pkg == null) {
                return -3;
            }

            ActivityManagerService ams = ActivityManagerService.getInstance();
            ams.onPackageAdded(packageName);

            scheduleCacheDelete(packageName);
        }

        return 0;
    }

    @Override
    public ChaosPackageInfo getPackage(String packageName) {
        synchronized (packageMap) {
            return packageName == null ? null : packageMap.get(packageName);
        }
    }

    @Override
    public boolean removePackage(String packageName) {
        // Returns true even when the package was not present; revision is still bumped, so every
        // caller's next getPackagesSince recopies the map.
        synchronized (packageMap) {
            packageMap.remove(packageName);
            receiverCache.clear();
            revision++;
        }
        scheduleDataDelete(packageName);
        scheduleSave(100);
        return true;
    }

    @Override
    public void setLocalFlag(boolean isLocal) {
        CRuntime.disabledFlag = isLocal;
    }

    /**
     * Without an observer nothing is queued, because nothing could receive the result.
     */
    public void requestPackageSize(String packageName, IPackageStatsObserver observer) {
        if(observer != null) {
            observerHandler.obtainMessage(5, new StatsRequest(packageName, observer))
                    .sendToTarget();
        }
    }

    public ChaosPackageInfo findPackage(String packageName) {
        if (packageName != null) {
            synchronized (packageMap) {
                return packageMap.get(packageName);
            }
        }
        return null;
    }

    public void openInstaller(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                // Kept in a field and reused, so each call replaces the previous intent.
                viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From Android N a raw file URI in an intent throws, so the file is shared through
                // the FileProvider authority with read and write grants.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    viewIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(CRuntime.hostContext, StubIntents.fileProviderAuthority, file);
                    viewIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                } else {
                    viewIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                CRuntime.hostContext.startActivity(viewIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleCacheDelete(String pkg) {
        Message m = Message.obtain();
        m.what = 3;
        m.obj = pkg;
        cacheHandler.sendMessageDelayed(m, 200);
    }

    public void postInstallPrepare(InstallRequest request) {
        Message.obtain(observerHandler, 2, request).sendToTarget();
    }

    @Override
    public List<ReceiverInfo> getReceivers(String packageName, String action) {
        List<ReceiverInfo> info = new ArrayList<>();
        if (isInstalled(packageName)) {
            String key = packageName + "@" + action;
            info = receiverCache.get(key);
            if (info == null) {
                try {
                    PackageManager pm = CRuntime.getHostPackageManager();
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                    if (!TextUtils.isEmpty(appInfo.publicSourceDir)) {
                        PackageParser parser = PackageParser.create(CRuntime.hostContext, appInfo.publicSourceDir, 1);
                        info = parser.getReceiverInfos();
                        if (info != null) {
                            Iterator<ReceiverInfo> iterator = info.iterator();
                            while (iterator.hasNext()) {
                                ReceiverInfo next = iterator.next();
                                // Receivers of another process than the requested one are
                                // dropped before caching.
                                if (!TextUtils.equals(next.processName, action)) {
                                    iterator.remove();
                                }
                            }
                        }
                        // Whatever the parser returned, including null, is cached under the key
                        // until the next install or removal clears receiverCache.
                        receiverCache.put(key, info);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return info;
    }

    /**
     * Carries one size query from requestPackageSize to InstallHandler, which calls notifyResult
     * on the background thread.
     */
    public class StatsRequest {
        public String packageName;
        public IPackageStatsObserver observer;

        public StatsRequest(String pkg, IPackageStatsObserver ob) {
            packageName = pkg;
            observer = ob;
        }

        /**
         * Sums the dex and lib directories of the package as its code size.
         */
        private long computeTotalSize() {
            long size = 0;

            size += getDirSize(VirtualDirs.getDexDir(packageName));
            size += getDirSize(VirtualDirs.getAppLibDir(packageName));

            String[] ABIS = new String[0];
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ABIS = Build.SUPPORTED_64_BIT_ABIS;
            }
            if(ABIS != null && ABIS.length > 0) {
                size += getDirSize( VirtualDirs.getAppLibDir(packageName));
            }

            return size;
        }

        /**
         * Callback type passed to IoUtils.walkFiles, one call per file visited.
         */
        public abstract class FileWalker {
            FileWalker() {}

            public abstract void walk(File file);
        }

        private long getDirSize(File file) {
            // A one-element array lets the anonymous walker add to a total it cannot reassign.
            final long[] size = {0};
            FileWalker walker = new FileWalker() {
                @Override
                public void walk(File file) {
                    if(file.isFile()) {
                        size[0] += file.length();
                    }
                }
            };
            IoUtils.walkFiles(walker, file);
            return size[0];
        }

        /**
         * A null package name reports failure with no stats; exceptions from the observer are only
         * logged.
         */
        public void notifyResult() {
            try {
                // 安装目录的data的size
                if(packageName != null) {
                    observer.onGetStatsCompleted(buildStats(), true);

                } else {
                    observer.onGetStatsCompleted(null, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Data sizes exclude the cache subfolders they contain. Example: an app data dir of 10 MB
         * with 2 MB under cache/ gives cacheSize 2 MB and dataSize 8 MB.
         */
        public PackageStats buildStats() {
            PackageStats packageStats = new PackageStats(packageName);
            packageStats.cacheSize = getDirSize(new File(VirtualDirs.getAppDataDir(packageName), "cache/"));
            packageStats.externalCacheSize = getDirSize(new File(VirtualDirs.getExternalAppDir(packageName), "cache/"));
            packageStats.dataSize = getDirSize(VirtualDirs.getAppDataDir(packageName)) - packageStats.cacheSize;
            packageStats.externalDataSize = getDirSize(VirtualDirs.getExternalAppDir(packageName)) - packageStats.externalCacheSize;
            packageStats.codeSize = computeTotalSize();
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            String pkgName = packageName;
            // OBB size is measured in the shared external storage folder, not in the package's own
            // virtual directories.
            packageStats.externalObbSize = getDirSize(new File(externalStorageDirectory, "/Android/obb/" + pkgName));

            return packageStats;
        }

    }

}
