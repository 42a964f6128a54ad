/*
 * Runs a plugin application inside the host process's ActivityThread and passes its activity,
 * service, receiver, task and package requests to the remote interface returned by getBase().
 * Launch messages caught by the hooked ActivityThread handler go through handleLaunchActivity. It
 * registers an ActivityRecord for the token, loads the application through loadApplication when it
 * is missing, and swaps the stub intent and ActivityInfo for the real ones before the platform
 * handles the message. loadApplication rewrites the LoadedApk, bind data, directories, render
 * caches and compat info, then makes the Application, installs its providers, calls onCreate and
 * caches the result by process name. Broadcasts reach plugin receivers through ReceiverDispatcher,
 * which keeps each pending result in pendingReceivers until it is finished. The applications and
 * activityRecords maps are locked on themselves where they are guarded, and receiverRecords is
 * guarded by lock.
 */
package com.welrovex.chaos.app.proxy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IServiceConnection;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Window;
import android.view.WindowManager;

import com.welrovex.chaos.apphook.AppHooks;
import com.welrovex.chaos.app.hook.binder.system.BroadcastReceiverWrapper;
import com.welrovex.chaos.hook.packagemanager.PackageManagerHook;
import com.welrovex.chaos.hook.idprovider.ProviderHookRegistry;
import com.welrovex.chaos.app.hook.runtime.sdk.SdkVersionHook;
import com.welrovex.chaos.app.hook.task.AddTaskHook;
import com.welrovex.chaos.core.compat.AppQuirks;
import com.welrovex.chaos.cache.compat.ApplicationInfoCompat;
import com.welrovex.chaos.core.compat.ContentProviderCompat;
import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.cache.common.IntentUtils;
import com.welrovex.chaos.core.compat.PushCompat;
import com.welrovex.chaos.core.compat.RuntimeInit;
import com.welrovex.chaos.core.compat.StrictModeCompat;
import com.welrovex.chaos.core.util.ApplicationUtils;
import com.welrovex.chaos.core.util.BitmapUtils;
import com.welrovex.chaos.cache.util.DebugFlags;
import com.welrovex.chaos.core.util.Reflect;
import com.welrovex.chaos.host.packages.PackageManagerService;
import com.welrovex.chaos.host.ICActivityManager;
import com.welrovex.chaos.host.IHostManager;
import com.welrovex.chaos.host.ams.ActivityStackManager;
import com.welrovex.chaos.host.am.PendingIntents;
import com.welrovex.chaos.host.provider.ServiceProvider;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.PermissionChecker;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.os.StubIntents.StubInfo;
import com.welrovex.chaos.os.VirtualDirs;
import com.welrovex.chaos.parcel.ParcelableComponent;
import com.welrovex.chaos.plugclient.Config;
import com.welrovex.chaos.plugin.hook.android.app.ActivityClientHook;
import com.welrovex.chaos.plugin.hook.android.app.ActivityThreadHandlerHook;
import com.welrovex.chaos.plugin.hook.android.app.InstrumentationProxy;
import com.welrovex.chaos.plugin.hook.jni.CNative;
import com.welrovex.chaos.plugin.stub.ActivityStub;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ref.ReferenceHolder;
import ref.FieldAccess;
import ref.android.app.ActivityManagerNative;
import ref.android.app.ActivityThread;
import ref.android.app.ContextImpl;
import ref.android.app.IActivityManager;
import ref.android.app.IActivityManagerCompat;
import ref.android.app.LoadedApk;
import ref.android.app.NewIntentHandler;
import ref.android.app.NewIntentPerformer;
import ref.android.app.servertransaction.ActivityThreadCompat;
import ref.android.app.servertransaction.ClientTransactionCompat;
import ref.android.app.servertransaction.LaunchActivityItem;
import ref.android.content.ContentProviderHolder;
import ref.android.content.IContentProvider;
import ref.android.content.pm.ApplicationInfoL;
import ref.android.content.res.CompatibilityInfo;
import ref.android.os.StrictMode;
import ref.android.provider.HolderNameValueCache;
import ref.android.provider.NameValueCache;
import ref.android.provider.SettingsGlobal;
import ref.android.provider.SettingsProviderHolder;
import ref.android.provider.SettingsSecure;
import ref.android.provider.SettingsSystem;
import ref.android.renderscript.RenderScriptCacheDir;
import ref.android.security.net.config.AppNetworkConfig;
import ref.android.security.net.config.ConfigSource;
import ref.android.security.net.config.SecurityConfigProvider;
import ref.android.view.DisplayAdjustments;
import ref.android.view.HardwareRenderer;
import ref.android.view.ThreadedRenderer;
import ref.android.view.ViewRenderScriptCache;
import ref.com.android.internal.RStyleable;

/**
 * Process-wide proxy for the ServiceProvider.ACTIVITY service. Callers reach it through
 * getInstance, and most of its public methods wrap one remote call and turn a failure into a fixed
 * fallback value.
 */
public class AppManager extends ServiceProxy<ICActivityManager> {

	/**
	 * Created by the first getInstance call, which runs the constructor and therefore its hooks.
	 */
	static AppManager instance;
	/**
	 * Bound to the main looper, so finishActivity, deliverNewIntent, dispatchReceiver and
	 * off-main-thread provider loading run on the thread that owns ActivityThread state.
	 */
	private Handler mainHandler;

	/**
	 * The only actions filterShortcutIntent lets through.
	 */
	static Set<String> shortcutActions = new HashSet<String>();
	static {
		shortcutActions.add(Intent.ACTION_CREATE_SHORTCUT);
		shortcutActions.add("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutActions.add("com.android.launcher.action.UNINSTALL_SHORTCUT");
	}

	/**
	 * Monitor for receiverRecords in registerReceiverRecord and unregisterReceiver.
	 */
	Object lock = new Object();

	/**
	 * Made Application per name given to loadApplication. The monitor on this map also serializes
	 * loading, so a second caller for the same name waits and then gets the cached instance.
	 */
	public Map<String, Application> applications;
	/**
	 * ActivityRecord per activity token, filled by handleLaunchActivity or
	 * handleStubActivityCreate and completed in onActivityCreated.
	 */
	public Map<IBinder, ActivityRecord> activityRecords;
	/**
	 * Maps a receiver's IIntentReceiver interface to the wrapper put into its LoadedApk
	 * dispatcher. A repeated registration of the same receiver then only re-registers the filter
	 * with the host.
	 */
	private Map<IInterface, BroadcastReceiverWrapper> receiverRecords;
	/**
	 * Pending results of broadcasts being dispatched, keyed by the pending receiver's token. An
	 * entry stays here while a receiver has taken the result asynchronously.
	 */
	public Map<IBinder, BroadcastReceiver.PendingResult> pendingReceivers;
	/**
	 * CompatibilityInfo per process name. It is created once in loadApplication, and
	 * makeServiceApplication returns null until it exists.
	 */
	private Map<String, Parcelable> compatInfos;
	public PackageManager packageManager;

	/**
	 * Set by the first addActivityRecord or onActivityCreated, so onProcessReady runs once per
	 * process.
	 */
	public boolean initialized;
	/**
	 * Ensures only the first application loaded becomes ActivityThread's mInitialApplication.
	 */
	boolean initialApplicationSet = false;
	/**
	 * Cached by getSharedUserId after its first call.
	 */
	String sharedUserId;
	/**
	 * Milliseconds since the epoch, set by recordUserInteraction. checkFloatingActivity skips its
	 * work within 500 ms of this.
	 */
	long lastUserInteractionTime;

	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * RuntimeInit runs before anything else. The handler hook is only installed in a plugin
	 * process, and hookProviders comes last, wrapping the providers ActivityThread already holds
	 * at construction time.
	 */
	public AppManager() {
		super(ServiceProvider.ACTIVITY);
		RuntimeInit.init();
		if(CRuntime.isPluginProcess()){
			ActivityThreadHandlerHook.install();
		}
		packageManager = CRuntime.hostContext.getPackageManager();
		mainHandler = new Handler(Looper.getMainLooper());
		applications = new HashMap<>();
		activityRecords = new HashMap<>();
		receiverRecords = new HashMap<>();
		pendingReceivers = new HashMap<>();
		compatInfos = new HashMap<>();

		hookProviders();
	}

	/**
	 * Only applies to apps targeting below LOLLIPOP (21). For example, target 19 passes 19 to
	 * Message's recycle-check setting, while target 21 or above changes nothing.
	 */
	private void fixLegacyRecycle(ApplicationInfo info) {
		if (info != null && info.targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			ref.android.os.Message.updateCheckRecycle.invoke(info.targetSdkVersion);
		}
	}

	/**
	 * Lists the package's providers for the plugin process, with disabled components included in
	 * the query, then removes those whose enabled flag is false. If the package is unknown to both
	 * ConfigStore and the host package manager, getApplicationInfo throws and the result is an
	 * empty list. A null from the query itself is returned as null.
	 */
	private List<ProviderInfo> queryEnabledProviders(Context context) {
		int flags = PackageManager.MATCH_DISABLED_COMPONENTS;
		List<ProviderInfo> providers = null;
		try {
			String packageName = context.getPackageName();
			ApplicationInfo info = ConfigStore.getInstance().getApplicationInfo(packageName, 0);
			if (info == null) {
				info = context.getPackageManager().getApplicationInfo(packageName, 0);
			}
			providers = PackageManagerService.getInstance().queryContentProviders(CRuntime.plugProcess, packageName, flags);
			if (providers != null) {
				Iterator<ProviderInfo> iterator = providers.iterator();
				while (iterator.hasNext()) {
					ProviderInfo provider = iterator.next();
					if (!provider.enabled) {
						iterator.remove();
					}
				}
			}
		} catch (Throwable e) {
			providers = new ArrayList<>();
		}
		return providers;
	}

	/**
	 * 获取taskid
	 */
	public static int getTaskId(IBinder activityToken) {
		Object at = ActivityManagerNative.getDefault.invoke();
		return IActivityManager.getTaskForActivity.invoke(at, activityToken, false);
	}

	/**
	 * Installs into ActivityThread each given provider whose authority is not yet in its
	 * mProviderMap. With filterPackage true, multiprocess providers are skipped as well. An empty
	 * or null list does nothing, including no push fix.
	 */
	private void installProviders(List<ProviderInfo> providers, Context context, boolean filterPackage) {
		if (providers != null && providers.size() > 0) {
			Set<String> authorities = new HashSet<>();
			ArrayMap providerMap = (ArrayMap) Reflect.onObject(CRuntime.activityThread).getField("mProviderMap");
			if (providerMap != null) {
				// Each key's authority field is read reflectively. Keys that cannot be read are
				// logged and left out of the set, so their providers may be installed again.
				for (Object cprk : providerMap.keySet()) {
					try {
						authorities.add((String) Reflect.onObject(cprk).readField("authority"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (AppQuirks.fixPushProviders) {
				PushCompat.fix(context);
			}
			for (ProviderInfo providerInfo : providers) {
				if (filterPackage && providerInfo.multiprocess) {
					continue;
				}
				if (authorities.contains(providerInfo.authority)) {
					continue;
				}
				int uid = providerInfo.applicationInfo.uid;

				try {
					// A failure installing one provider is swallowed so the rest are still
					// installed.
					ActivityThread.installProvider.invokeThrowable(CRuntime.activityThread, context, null, providerInfo,
							false, true, true);
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Empties a static list field g in each of two classes resolved through the app's class
	 * loader, unless CRuntime.disableCacheClear is set. A missing class or field throws, and that
	 * throw is ignored independently for each class.
	 */
	private void clearCaches(Application app) {
		try {
			if (!CRuntime.disableCacheClear) {
				Object gs = Reflect.onClassName("io0.d", app.getClassLoader()).getField("g");
				if (gs != null) {
					((List) gs).clear();
				}
			}
		} catch (Exception e) {
		}
		try {
			if (!CRuntime.disableCacheClear) {
				Object gs = Reflect.onClassName("le1.d", app.getClassLoader()).getField("g");
				if (gs != null) {
					((List) gs).clear();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the first entry of ActivityThread's mAllApplications. loadApplication calls this
	 * just before making the plugin Application. On an empty list the remove throws, which is
	 * caught and printed.
	 */
	public static void removeStaleApplication() {
		try {
			if (ActivityThread.mAllApplications != null) {
				List<Application> applications = ActivityThread.mAllApplications.get(CRuntime.activityThread);
				if (applications != null) {
					applications.remove(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Installs all the given providers, without the multiprocess filter, only when none of their
	 * authorities is installed yet. For example, if one of three authorities is already present,
	 * nothing is installed. A null mProviderMap also installs nothing.
	 */
	private void installMissingProviders(List<ProviderInfo> providers, Application app) {
		if (providers != null && providers.size() > 0) {
			Set<String> authorities = new HashSet<>();
			ArrayMap providerMap = (ArrayMap) Reflect.onObject(CRuntime.activityThread).getField("mProviderMap");
			if (providerMap != null) {
				for (Object cprk : providerMap.keySet()) {
					try {
						authorities.add((String) Reflect.onObject(cprk).readField("authority"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				boolean found = false;
				for (ProviderInfo provider : providers) {
					if (authorities.contains(provider.authority)) {
						found = true;
						break;
					}
				}
				if (!found) {
					installProviders(providers, app, false);
				}
			}
		}
	}

	/**
	 * Drops the cached content providers of the Settings tables.
	 */
	private void clearProviderCache() {
		// The System and Secure name-value caches are always cleared when present, and the Global
		// cache only when its class resolved (TYPE not null).
		ReferenceHolder<Object> referenceHolder = SettingsSystem.sNameValueCache;
		if (referenceHolder != null) {
			Object cache = referenceHolder.get();
			if (cache != null) {
				clearProviderInstance(cache);
			}
		}

		referenceHolder = SettingsSecure.sNameValueCache;
		if (referenceHolder != null) {
			Object cache = referenceHolder.get();
			if (cache != null) {
				clearProviderInstance(cache);
			}
		}
		// The Secure provider holder is cleared only when the host reports this package installed
		// and AppSettings asks for it. Exceptions from the host call are only printed.
		try {
			IHostManager pm = HostManager.getInstance().getService();
			if (pm != null) {
				if (pm.isAppInstalled(CRuntime.packageName)) {
					if (SettingsSecure.sProviderHolder != null) {
						if (AppSettings.getInstance().clearSettingsProvider()) {
							if (SettingsSecure.clearProviderForTest != null)
								SettingsSecure.clearProviderForTest.invoke();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (SettingsGlobal.TYPE != null) {
			referenceHolder = SettingsGlobal.sNameValueCache;
			if (referenceHolder != null) {
				Object cache = referenceHolder.get();
				if (cache != null) {
					clearProviderInstance(cache);
				}
			}
		}
	}

	/**
	 * Drops the cached provider reference. On builds using a provider holder, the reference lives
	 * in the holder. Otherwise it is a field of the cache itself.
	 */
	private static void clearProviderInstance(Object cache) {
		if (FeatureFlags.useProviderHolder()) {
			Object holder = HolderNameValueCache.mProviderHolder.get(cache);
			if (holder != null) {
				SettingsProviderHolder.mContentProvider.set(holder, null);
			}
		} else {
			NameValueCache.mContentProvider.set(cache, null);
		}
	}

	/**
	 * Reads the client record for the token from ActivityThread's mActivities. Returns null when
	 * the token is unknown.
	 */
	public static Activity getActivity(IBinder token) {
		Object activityThread = CRuntime.activityThread;
		Object activityClientRecord = ActivityThread.mActivities.get(activityThread).get(token);
		if (activityClientRecord != null) {
			return ActivityThread.ActivityClientRecord.activity.get(activityClientRecord);
		}
		return null;
	}

	/**
	 * Tells the host the receiver has finished. A failure is only printed, so the caller cannot
	 * tell whether the finish was delivered.
	 */
	private void sendPendingResult(ParcelableComponent pendingReceiver) {
		try {
			getBase().finishReceiver(pendingReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites each cached FileProvider root to its native-redirected path, so paths the provider
	 * resolves point at the redirected directories. Roots whose redirected path equals the
	 * original are left as they are.
	 */
	private void redirectFileProviderRoots(Application app) {
		if (!AppSettings.getInstance().redirectFileProvider())
			return;
		String[] fileProviderClassNames = new String[] { "androidx.core.content.FileProvider",
				"android.support.v4.content.FileProvider" };
		// Starting at index 1 limits the search to the support-library class when AndroidX is not
		// supported. Starting at 0 tries both classes.
		for (int i = FeatureFlags.supportsAndroidX() ? 0 : 1; i < 2; i++) {
			String fileProviderClassName = fileProviderClassNames[i];
			try {
				Class<?> FileProviderClass = Class.forName(fileProviderClassName, false, app.getClassLoader());
				Object sCache = Reflect.onClass(FileProviderClass).getField("sCache");
				if (sCache != null) {
					for (Object providerFromSCache : ((HashMap<String, Object>) sCache).values()) {
						Object o = Reflect.onObject(providerFromSCache).getField("mRoots");
						if (o != null) {
							HashMap<String, File> mRoots = (HashMap<String, File>) o;
							for (Map.Entry<String, File> stringFileEntry : mRoots.entrySet()) {
								String rootValue = stringFileEntry.getValue().toString();
								String redirectPath = CNative.getRedirectedPath(rootValue);
								if (!rootValue.equals(redirectPath)) {
									// Only the value of an existing key is replaced, which is not
									// a structural change to the map being iterated.
									mRoots.put(stringFileEntry.getKey(), new File(redirectPath));
								}
							}
						}
					}
				}

			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Returns null when the remote call fails.
	 */
	public Intent[] startActivities(IBinder token, Intent[] intents, ActivityInfo[] activityInfos, Bundle resultTo) {
		try {
			return getBase().startActivities(Config.getInstance(), token, intents, activityInfos,
					resultTo);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns -1 when the remote call fails.
	 */
	public int checkTaskState(int currentUserId, IBinder token, int taskId, boolean focused) {
		try {
			return getBase().checkTaskState(currentUserId, token, taskId, focused);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return -1;
	}

	/**
	 * Starts the activity from the recorded Activity so it acts as the caller. The extras class
	 * loader is switched to the activity's loader so plugin Parcelables can be unpacked. Returns
	 * false when there is no record, no activity, or the start throws.
	 */
	public boolean startActivityForRecord(IBinder token, Intent intent, Bundle options) {
		ActivityRecord record = getActivityRecord(token);
		if (record != null && record.activity != null) {
			try {
				intent.setExtrasClassLoader(record.activity.getClassLoader());
				record.activity.startActivity(intent, options);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Makes sure the provider's package is loaded before acquiring it. On the main thread it loads
	 * directly. Otherwise loading is posted to the main thread and this thread blocks until the
	 * ConditionVariable opens.
	 */
	public IBinder getProviderBinder(ProviderInfo info) {
		boolean installed;
		synchronized (applications) {
			installed = applications.containsKey(info.packageName);
		}
		if (!installed) {
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				getApplication(info.packageName);
			} else {
				ConditionVariable lock = new ConditionVariable();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// loadApplication opens the lock itself right after installing providers,
						// before onCreate, so the waiting thread can go on early. The open here
						// covers the early-return paths, and a second open has no further effect.
						loadApplication(info.packageName, lock);
						lock.open();
					}
				});
				lock.block();
			}
		}

		// Multiple authorities are separated by ';' and only the first is used. For example,
		// "a.b;a.c" acquires "a.b".
		String[] authorities = separatorPattern.split(info.authority);
		String authority = (authorities == null || authorities.length == 0) ? info.authority : authorities[0];
		// The binder is read from the client's mContentProvider field before the client is
		// released. Returns null when no client could be acquired.
		ContentProviderClient client = ContentProviderCompat.acquireClient(CRuntime.hostContext, authority, true);
		IInterface provider = null;
		if (client != null) {
			provider = ref.android.content.ContentProviderClient.mContentProvider.get(client);
			client.release();
		}
		return (provider != null ? provider.asBinder() : null);
	}

	/**
	 * A remote failure is ignored silently.
	 */
	public void handleIntent(Intent shortcutIntent) {
		try {
			getBase().handleIntent(shortcutIntent);
		} catch (RemoteException e) {
		}
	}

	/**
	 * Returns false when the remote call fails.
	 */
	public boolean queryServiceState(String process, ComponentName component, int callingPid) {
		try {
			return getBase().queryServiceState(process, component, callingPid);
		} catch (RemoteException e) {
		}
		return false;
	}

	/**
	 * Returns null when the remote call fails.
	 */
	public String[] getPackagesForUid(int uid) {
		try {
			return getBase().getPackagesForUid(uid);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when the remote call fails.
	 */
	public String getCallingPackage(IBinder token) {
		try {
			return getBase().getCallingPackage(token);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return null;
	}

	/**
	 * The token is extracted from the PendingIntent. A null token gives -1 without a remote call.
	 */
	public int getUidForPendingIntent(PendingIntent pendingIntent) {
		IBinder token = PendingIntents.getToken(pendingIntent);
		return getUidForToken(token);
	}

	/**
	 * Returns -1 both for a null token and for a remote failure.
	 */
	public int getUidForToken(IBinder activityToken) {
		if (activityToken != null) {
			try {
				return getBase().getUidForToken(activityToken);
			} catch (RemoteException re) {
				re.printStackTrace();
				return -1;
			}
		}
		return -1;
	}

	/* 当前userId */
	public int getCurrentUserId() {
		try {
			return getBase().getCurrentUserId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * The host returns the provider's binder, which is wrapped through
	 * IContentProvider.asInterface. Returns null when there is no binder or the call fails.
	 */
	public IInterface getProviderInterface(ProviderInfo info) {
		try {
			IBinder token = getBase().getContentProvider(info);
			if (token != null) {
				return IContentProvider.asInterface.invoke(token);
			}
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when the remote call fails.
	 */
	public String getCurrentPackage() {
		try {
			return getBase().getCurrentPackage();
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when the remote call fails.
	 */
	public String getCurrentProcessName() {
		try {
			return getBase().getCurrentProcessName();
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns an empty list when the remote call fails.
	 */
	public List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flag) {
		try {
			return getBase().getRecentTasks(maxNum, flag).getList();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Returns an empty list when the remote call fails.
	 */
	public List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
		try {
			return getBase().getRunningAppProcesses().getList();
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Returns an empty list when the remote call fails.
	 */
	public List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
		try {
			return getBase().getRunningServices(maxNum).getList();
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * A null token returns null without taking the lock.
	 */
	public ActivityRecord getActivityRecord(IBinder token) {
		if (token == null) {
			return null;
		}
		synchronized (activityRecords) {
			return activityRecords.get(token);
		}
	}

	/**
	 * Returns an empty list when the remote call fails.
	 */
	public List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
		try {
			return getBase().getRunningTasks(maxNum).getList();
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Prefers a new Application made from the service's own LoadedApk. It falls back to the
	 * process's loaded one when making fails or returns null. Returns null when info is null, the
	 * process cannot be loaded, or no CompatibilityInfo is cached for serviceProcess yet.
	 */
	public Application makeServiceApplication(ServiceInfo info, String serviceProcess) {
		if (info == null) {
			return null;
		}
		Application app = getApplication(serviceProcess);
		if (app == null) {
			return null;
		}
		Parcelable compatInfo = compatInfos.get(serviceProcess);
		if (compatInfo == null) {
			return null;
		}
		Object packageInfo = ActivityThread.getPackageInfoNoCheck.invoke(CRuntime.activityThread, info.applicationInfo,
				compatInfo);
		if (packageInfo == null) {
			return null;
		}
		Application newApp = null;
		try {
			// The false and null arguments ask makeApplication to use the app's own Application
			// class without an instrumentation; exceptions are swallowed so the fallback applies.
			newApp = LoadedApk.makeApplication.invokeThrowable(packageInfo, false, null);
		} catch (Throwable e) {
		}
		if (newApp != null) {
			return newApp;
		} else {
			return app;
		}
	}

	/**
	 * An empty or null package name returns null without a remote call.
	 */
	public String getNameForUid(int uid, String packageName) {
		try {
			if (!TextUtils.isEmpty(packageName)) {
				return getBase().getNameForUid(uid, packageName);
			}
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return null;
	}

	/**
	 * Defaults to the host package name and takes the host package's declared sharedUserId when
	 * non-empty. The value is cached even when the lookup fails, so a failure is not retried.
	 */
	public String getSharedUserId() {
		if (sharedUserId == null) {
			sharedUserId = CRuntime.packageName;
			try {
				PackageInfo packageInfo = CRuntime.hostContext.getPackageManager().getPackageInfo(CRuntime.packageName,
						0);
				String su = packageInfo.sharedUserId;
				if (!TextUtils.isEmpty(su)) {
					sharedUserId = su;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return sharedUserId;
	}

	/**
	 * A result of -4 makes Config reset its state and reconnect, and -4 is still returned to the
	 * caller. Returns -1 when the remote call fails.
	 */
	public int checkPermission(String permission, String key, boolean platform, String target) {
		try {
			int result = getBase().checkPermission(permission, key, platform, target);
			if (result == -4) {
				Config.getInstance().resetState();
				Config.getInstance().reconnect();
			}
			return result;
		} catch (RemoteException re) {
		}
		return -1;
	}

	/**
	 * Registers an ActivityRecord for the stub's token once, as handleLaunchActivity does, but
	 * without locking activityRecords.
	 */
	public void handleStubActivityCreate(StubInfo stubInfo, ActivityStub stub) {
		IBinder token = ref.android.app.Activity.mToken.get(stub);
		ActivityInfo info = (ActivityInfo) stubInfo.componentInfo;
		if (!activityRecords.containsKey(token)) {
			ActivityRecord record = new ActivityRecord(stubInfo.callerPackage, stubInfo.callerActivity);

			activityRecords.put(token, record);
			ComponentName component = new ComponentName(stubInfo.componentInfo.packageName,
					stubInfo.componentInfo.name);
			String taskAffinity = ActivityStackManager.getAffinityKey(info);
			int themeRes = info.getThemeResource();
			getInstance().addActivityRecord(token, component, info.flags, info.launchMode, taskAffinity,
					stubInfo.affinity, getTaskId(token), stubInfo.taskRoot, stubInfo.clearTarget, themeRes,
					stubInfo.callerTaskId);
		}
	}

	/**
	 * Runs on the main thread inside the hooked ActivityThread handler. Returning false lets the
	 * platform handle the message normally, with the stub intent already swapped for the real one
	 * (or kept, when no application can be created for it). Returning true means the message was
	 * consumed here and a copy was queued again.
	 */
	public boolean handleLaunchActivity(Message msg) {
		// Two message shapes are handled. In a transaction, the launch intent sits in the first
		// callback item. In a legacy launch message, the client record itself carries the intent.
		Object launchItem = null;
		Intent launchingActivityIntent = null;
		if (msg.what == ActivityThreadHandlerHook.executeTransactionCode) {
			List<Object> list = ClientTransactionCompat.mActivityCallbacks.get(msg.obj);
			if (list != null && list.size() > 0) {
				launchItem = list.get(0);
				launchingActivityIntent = LaunchActivityItem.mIntent.get(launchItem);
			}
		} else if (msg.what == ActivityThreadHandlerHook.launchActivityCode) {
			launchingActivityIntent = ActivityThread.ActivityClientRecord.intent.get(msg.obj);
		}
		// Anything that is not a launch, or has no intent, is left to the platform.
		if (launchingActivityIntent == null) {
			return false;
		}

		// Intents that do not carry stub info are ordinary launches and pass through unchanged.
		StubInfo stubInfo = StubIntents.parseStubInfo(launchingActivityIntent);
		if (stubInfo == null) {
			return false;
		}

		ActivityInfo info = (ActivityInfo) stubInfo.componentInfo;
		// A target that belongs to another plugin process is left as it is.
		if (!TextUtils.equals(info.processName, CRuntime.plugProcess)) {
			return false;
		}

		IBinder token = null;
		if (msg.what == ActivityThreadHandlerHook.executeTransactionCode) {
			// On builds where the launch item holds its own token, that token is preferred over
			// the transaction's.
			if (FeatureFlags.useItemActivityToken() && launchItem != null
					&& LaunchActivityItem.mActivityToken != null) {
				token = LaunchActivityItem.mActivityToken.get(launchItem);
			} else {
				token = ClientTransactionCompat.mActivityToken.get(msg.obj);
			}
		} else {
			token = ActivityThread.ActivityClientRecord.token.get(msg.obj);
		}
		if (token == null) {
			return false;
		}

		// activityRecords stays locked while the application loads, so a parallel launch for the
		// same token waits.
		synchronized (activityRecords) {
			if (!activityRecords.containsKey(token)) {
				// The record is created once per token. Relaunches of the same token keep the
				// existing record.
				ActivityRecord record = new ActivityRecord(stubInfo.callerPackage, stubInfo.callerActivity);

				activityRecords.put(token, record);
				ComponentName component = new ComponentName(stubInfo.componentInfo.packageName,
						stubInfo.componentInfo.name);
				String taskAffinity = ActivityStackManager.getAffinityKey(info);
				int themeRes = info.getThemeResource();
				// The stored clearTarget must be a valid ordinal of ClearType; any other value
				// throws here, before addActivityRecord is reached.
				ActivityStackManager.ClearType clearTarget = ActivityStackManager.ClearType
						.values()[stubInfo.clearTarget];
				int clearType = stubInfo.clearTarget;
				getInstance().addActivityRecord(token, component, info.flags, info.launchMode, taskAffinity,
						stubInfo.affinity, getTaskId(token), stubInfo.taskRoot, clearType, themeRes,
						stubInfo.callerTaskId);
			}

			// The application is looked up by package name, the same key passed to getApplication
			// below.
			Application app = null;
			synchronized (applications) {
				app = applications.get(info.packageName);
				if (app == null) {
					// Apps not marked for late loading are loaded before the message copy is
					// queued. The others are loaded after it.
					if (!PermissionChecker.shouldLoadAfterLaunch(info.packageName)) {
						app = getApplication(info.packageName);
					}
					// A copy of the message goes to the front of the queue and the original is
					// consumed by returning true. When the copy runs, the application is cached
					// and the code goes on to swap the intent.
					ActivityThread.mH.get(CRuntime.activityThread).sendMessageAtFrontOfQueue(Message.obtain(msg));
					if (PermissionChecker.shouldLoadAfterLaunch(info.packageName)) {
						app = getApplication(info.packageName);
					}
					// When no application could be created, the copy would come back to this same
					// path for ever: it is taken back, and the stub itself is launched, which closes.
					if (app == null) {
						ActivityThread.mH.get(CRuntime.activityThread).removeMessages(msg.what, msg.obj);
						return false;
					}
					return true;
				}
			}

			// Falls back to the loader of the Application's class when the app reports no class
			// loader.
			ClassLoader loader = app.getClassLoader();
			if (loader == null) {
				loader = app.getClass().getClassLoader();
			}

			// The real intent is recovered from the stub info, and its wrapped pending extras are
			// unwrapped with the plugin's loader.
			Intent intent = stubInfo.intent;
			StubIntents.unwrapPendingExtras(intent, loader);

			if (msg.what == ActivityThreadHandlerHook.executeTransactionCode) {
				// The launch item now carries the real intent and ActivityInfo, which the platform
				// uses to build the activity.
				LaunchActivityItem.mIntent.set(launchItem, intent);
				LaunchActivityItem.mInfo.set(launchItem, info);

				// Either preExecute rebuilds the client record from the patched item, or an
				// existing record is patched directly, including a LoadedApk for the real
				// application info.
				if (FeatureFlags.patchLaunchRecord()) {
					if (LaunchActivityItem.preExecute != null) {
						LaunchActivityItem.preExecute.invoke(launchItem, CRuntime.activityThread, token);
					} else {
						Object activityClientRecord = null;
						if (FeatureFlags.hasActivityClient()) {
							activityClientRecord = ActivityThreadCompat.getActivityClient.invoke(CRuntime.activityThread,
									token);
						} else {
							activityClientRecord = ActivityThreadCompat.getLaunchingActivity
									.invoke(CRuntime.activityThread, token);
						}
						// From U on the record is only made when the item executes, from the item.
						if (activityClientRecord != null) {
							ActivityThread.ActivityClientRecord.intent.set(activityClientRecord, intent);
							ActivityThread.ActivityClientRecord.activityInfo.set(activityClientRecord, info);
							ActivityThread.ActivityClientRecord.packageInfo.set(activityClientRecord,
									ActivityThread.getPackageInfoNoCheck.invoke(CRuntime.activityThread, info.applicationInfo,
											LaunchActivityItem.mCompatInfo.get(launchItem)));
						}
					}
					ActivityClientHook.install(null);
				}

			} else if (msg.what == ActivityThreadHandlerHook.launchActivityCode) {
				// The legacy client record is patched in place with the real ActivityInfo and
				// intent.
				ActivityThread.ActivityClientRecord.activityInfo.set(msg.obj, info);
				ActivityThread.ActivityClientRecord.intent.set(msg.obj, intent);
			}

			// Applies the real activity's declared orientation to the token through the system
			// activity manager, unless it is unspecified.
			if (info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				int orientation = info.screenOrientation;
				Object at = ActivityManagerNative.getDefault.invoke();
				IActivityManager.setRequestedOrientation.invoke(at, token, orientation);
			}

			// Returning false lets the platform handle the now-rewritten message.
			return false;
		}
	}

	/**
	 * Marks the record as finishing, so the next removeActivityRecord for this token only clears
	 * the flag and keeps the record.
	 */
	public void onActivityDestroy(Object activityRecord) {
		if (activityRecord != null) {
			IBinder token = ActivityThread.ActivityClientRecord.token.get(activityRecord);
			if (token != null) {
				AppManager.getInstance().markActivityRelaunch(token);
			}
		}
	}

	/**
	 * The argument is used as the cache key. Callers such as getProviderBinder and
	 * ReceiverDispatcher pass a package name here.
	 */
	public Application getApplication(String processName) {
		return loadApplication(processName, null);
	}

	/**
	 * Loads and starts the plugin Application once per name, on the calling thread, holding the
	 * applications lock throughout. If lock is given, it is opened after providers are installed
	 * and before onCreate. Any failure is rethrown as a RuntimeException.
	 */
	public Application loadApplication(String processName, ConditionVariable lock) {
		synchronized (applications) {
			try {
				Application loaded = applications.get(processName);
				if (loaded != null) {
					return loaded;
				}
				// No context or no package info in ConfigStore returns null with nothing cached,
				// so the next call tries again.
				Context context = CRuntime.createPackageContext(processName);
				if (context == null) {
					return null;
				}
				if (ConfigStore.getInstance().getPackageInfo(processName) == null) {
					return null;
				}
				if (FeatureFlags.needsNetworkConfig()) {
					// A network security config is built from this context and set as the process
					// default.
					Object delegate = ConfigSource.ctor.newInstance(context);
					Object keyStore = AppNetworkConfig.ctor.newInstance(delegate);
					AppNetworkConfig.setDefaultInstance.invoke(keyStore);
				}
				// Everything below edits the LoadedApk that backs this package context.
				Object loadedApk = ContextImpl.mPackageInfo.get(context);
				if (loadedApk == null) {
					return null;
				}
				ApplicationInfo appInfo = LoadedApk.mApplicationInfo.get(loadedApk);

				// fixApplicationInfo runs before the data directories below are copied from
				// appInfo.
				AppQuirks.fixApplicationInfo(appInfo);
				// the LoadedApk made its data dirs from the phone's record; the app's files go to the virtual ones
				LoadedApk.mDataDir.set(loadedApk, appInfo.dataDir);
				LoadedApk.mDataDirFile.set(loadedApk, new File(appInfo.dataDir));
				LoadedApk.mDeviceProtectedDataDirFile.set(loadedApk, new File(appInfo.deviceProtectedDataDir));
				LoadedApk.mCredentialProtectedDataDirFile.set(loadedApk, new File(appInfo.credentialProtectedDataDir));

				// 创建目录
				VirtualDirs.prepareAppDirs(appInfo);

				// 重定向IO
				CNative.redirectIO(context.getApplicationInfo());

				// Native Hook
				CNative.installNativeHook();

				// Message recycle checks follow the plugin's target SDK.
				fixLegacyRecycle(appInfo);

				ApplicationInfoCompat.apply(appInfo);

				// Later SDK-version checks see the plugin's target SDK.
				SdkVersionHook.setTargetSdkVersion(appInfo.targetSdkVersion);

				if (FeatureFlags.atLeastLollipop()) {
					String primaryCpuAbi = ApplicationInfoL.primaryCpuAbi.get(appInfo);
				}

				// The named security provider is removed before the config provider is installed
				// for this context.
				if (SecurityConfigProvider.install != null) {
					Security.removeProvider("AndroidNSSP");
					SecurityConfigProvider.install.invoke(context);
				}

				// 准备一个AppBindData
				Object boundApplication = ActivityThread.mBoundApplication.get(CRuntime.activityThread);
				// Platform code that reads mBoundApplication now sees the plugin's info and
				// LoadedApk, with the plugin process as the process name.
				ActivityThread.AppBindData.appInfo.set(boundApplication, appInfo);
				ActivityThread.AppBindData.processName.set(boundApplication, CRuntime.plugProcess);
				ActivityThread.AppBindData.info.set(boundApplication, loadedApk);

				List<ProviderInfo> providers = queryEnabledProviders(context);

				// The bind data also lists the enabled providers found for this package.
				ActivityThread.AppBindData.providers.set(boundApplication, providers);

				// Apps targeting below N on an N or later device get the StrictMode compat setup.
				// On N or later the VM policy mask is then zeroed.
				if (FeatureFlags.isAtLeastN()) {
					if (CRuntime.sdkInt >= Build.VERSION_CODES.N
							&& appInfo.targetSdkVersion < Build.VERSION_CODES.N) {
						StrictModeCompat.apply();
					}

					if (StrictMode.sVmPolicyMask != null) {
						StrictMode.sVmPolicyMask.set(0);
					}
				}

				File cacheDir = new File(VirtualDirs.getAppDataDir(processName), "cache");

				// java.io.tmpdir is process-wide, so the most recently loaded app's cache
				// directory wins.
				System.setProperty("java.io.tmpdir", cacheDir.getAbsolutePath());

				File diskCache;
				// The code cache directory is used on M (23) or later, otherwise the plain cache
				// directory.
				if (CRuntime.sdkInt >= Build.VERSION_CODES.M) {
					diskCache = context.getCodeCacheDir();
				} else {
					diskCache = context.getCacheDir();
				}

				// hook disk Cache
				if (FeatureFlags.atLeastLollipop()) {
					if (FeatureFlags.useThreadedRenderer()) {
						if (ThreadedRenderer.setupDiskCache != null) {
							ThreadedRenderer.setupDiskCache.invoke(diskCache);
						}
					} else {
						if (HardwareRenderer.setupDiskCache != null) {
							HardwareRenderer.setupDiskCache.invoke(diskCache);
						}
					}
					if (FeatureFlags.useRenderScriptCacheDir()) {
						if (RenderScriptCacheDir.setupDiskCache != null) {
							RenderScriptCacheDir.setupDiskCache.invoke(diskCache);
						}
					} else {
						if (ViewRenderScriptCache.setupDiskCache != null) {
							ViewRenderScriptCache.setupDiskCache.invoke(diskCache);
						}
					}
				}

				// The external files and cache directories are replaced under the context's own
				// mSync lock, each with a one-entry array under the app's external directory.
				if (ContextImpl.mSync != null) synchronized (ContextImpl.mSync.get(context)) {
					if (ContextImpl.mExternalFilesDirs != null) {
						File externalDir = new File(VirtualDirs.getExternalAppDir(processName), "files");
						File[] externalFilesDirs = new File[] { externalDir };
						ContextImpl.mExternalFilesDirs.set(context, externalFilesDirs);
					}
					
					if (ContextImpl.mExternalCacheDirs != null) {
						File externalCacheDir = new File(VirtualDirs.getExternalAppDir(processName), "cache");
						File[] externalCacheDirs = new File[] { externalCacheDir };
						ContextImpl.mExternalCacheDirs.set(context, externalCacheDirs);
					}
				}

				// Created once per process name from the app info and the current configuration,
				// then reused by later loads and by makeServiceApplication.
				Parcelable compatInfo = compatInfos.get(processName);

				if (compatInfo == null) {
					Configuration configuration = context.getResources().getConfiguration();
					compatInfo = (Parcelable) CompatibilityInfo.ctor.newInstance(appInfo, configuration.screenLayout,
							configuration.smallestScreenWidthDp, false);
					compatInfos.put(processName, compatInfo);
				}

				CRuntime.appLabel = appInfo.loadLabel(packageManager).toString();

				Object displayAdjustments = LoadedApk.mDisplayAdjustments.get(loadedApk);
				// The LoadedApk's display adjustments take the same compat info.
				DisplayAdjustments.setCompatibilityInfo.invoke(displayAdjustments, compatInfo);

				// Both the initial application and LoadedApk.mApplication are cleared, so
				// makeApplication builds a new Application instead of returning a cached one.
				ActivityThread.mInitialApplication.set(CRuntime.activityThread, null);

				AppHooks.installHooks(appInfo);

				LoadedApk.mApplication.set(loadedApk, null);

				// While the Application is made, ActivityThread uses a temporary package manager
				// interface and an emptied provider map. The regular interface is restored after
				// making.
				boolean addTaskHook = AddTaskHook.isNeeded(appInfo);
				if (addTaskHook) {
					ActivityThread.sPackageManager.set(PackageManagerHook.getInstance().getTemporaryInterface());
					Map mProviderMap = ActivityThread.mProviderMap.get(CRuntime.activityThread);
					if (mProviderMap != null)
						mProviderMap.clear();
				}

				// The first entry of mAllApplications is dropped just before the new Application
				// is made.
				removeStaleApplication();

				notifyAppLaunched(appInfo.packageName, CRuntime.plugProcess);

				// The false and null arguments ask for the app's own Application class and no
				// instrumentation call.
				Application app = LoadedApk.makeApplication.invokeThrowable(loadedApk, false, null);

				ApplicationUtils.attach(app, app.getPackageName());

				if (AppQuirks.needsAfterMakeApplication(processName)) {
					CNative.afterInvokeMakeApplication();
				}
				if (AddTaskHook.isNeeded(appInfo)) {
					ActivityThread.sPackageManager.set(PackageManagerHook.getInstance().getInterface());
				}

				// Only the first application loaded in this process becomes the initial
				// application.
				if (!initialApplicationSet) {
					ActivityThread.mInitialApplication.set(CRuntime.activityThread, app);
					initialApplicationSet = true;
				}
				// Cached before onCreate, so a nested getApplication for the same name on this
				// thread gets this instance instead of loading again.
				applications.put(processName, app);

				AppHooks.applyPackageHooks(app);

				// For one specific package, two static string fields of a class in its loader are
				// set to empty. Failures are only printed.
				if (TextUtils.equals(processName, "com.mobile.legends")) {
					try {
						Class<?> androidUtile = Class.forName("com.moba.unityplugin.AndroidUtile", true,
								app.getClassLoader());
						Field mConfigChangedGameObjectName = androidUtile
								.getDeclaredField("mConfigChangedGameObjectName");
						mConfigChangedGameObjectName.setAccessible(true);
						mConfigChangedGameObjectName.set(null, "");

						Field mConfigChangedFuncName = androidUtile.getDeclaredField("mConfigChangedFuncName");
						mConfigChangedFuncName.setAccessible(true);
						mConfigChangedFuncName.set(null, "");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The base context reports the host package to the system, while its resolver uses
				// the plugin's.
				setContextPackage(app.getBaseContext(), processName);
				// Apps flagged for late install get their providers after onCreate through
				// installMissingProviders. All others get them before onCreate.
				if ((AppQuirks.installProvidersLate(processName))) {
				} else {
					installProviders(providers, app, false);
				}
				// Opened before onCreate so a thread waiting in getProviderBinder can acquire the
				// provider.
				if (lock != null) {
					lock.open();
				}

				clearCaches(app);
				// onCreate goes through the original instrumentation.
				InstrumentationProxy.getOriInstrumentation().callApplicationOnCreate(app);
				if (AppQuirks.installProvidersLate(processName)) {
					installMissingProviders(providers, app);
				}

				// FileProvider roots are rewritten after onCreate, once providers have had the
				// chance to fill their caches.
				redirectFileProviderRoots(app);

				InstrumentationProxy.hook();

				ActivityThreadHandlerHook.install();

				return app;
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}
	}

	public boolean hasPackage(String packageName) {
		try {
			return getBase().hasPackage(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns false when a host task is set or the SDK is below O (26). Otherwise the host
	 * decides, and false on failure.
	 */
	public boolean isTaskAllowed() {
		if (CRuntime.hostTask != null || CRuntime.sdkInt < Build.VERSION_CODES.O) {
			return false;
		}
		try {
			return getBase().isTaskAllowed();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// setTaskState
	public void setTaskState(IBinder token, String state, int taskId) {
		try {
			getBase().setTaskState(token, state, taskId);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
	}

	/**
	 * Returns false when the remote call fails.
	 */
	public boolean canHandleIntent(Intent intent) {
		try {
			return getBase().canHandleIntent(intent);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return false;
	}

	/**
	 * Any exception is caught and printed, not only remote ones.
	 */
	public void registerBroadcast(IBinder token, IntentFilter filter) {
		try {
			getBase().registerBroadcast(Config.getInstance(), token, filter);
		} catch (Exception re) {
			re.printStackTrace();
		}
	}

	/**
	 * A null task id returns false without a remote call.
	 */
	public boolean isTaskRunning(Integer taskId) {
		if (taskId == null) {
			return false;
		}
		try {
			return getBase().isTaskRunning(taskId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The connection is passed as its binder together with the Config instance.
	 */
	public void bindService(IServiceConnection conn, int id, ComponentName component) {
		try {
			getBase().bindService(Config.getInstance(), conn.asBinder(), id, component);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
	}

	/**
	 * A remote failure is only printed.
	 */
	public void setCurrentPackage(String packageName) {
		try {
			getBase().setCurrentPackage(packageName);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
	}

	public void finishActivity(IBinder token) {
		// Runs on the main thread. It climbs the mParent chain to the top-level activity, then
		// finishes the token at the system with that activity's pending result and marks it
		// finished locally. An already-finished activity is skipped.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ActivityRecord record = getActivityRecord(token);
				if (record == null)
					return;

				Activity activity = record.activity;

				Activity parent;
				while (true) {
					parent = ref.android.app.Activity.mParent.get(activity);
					if (parent == null) {
						break;
					}
					activity = parent;
				}
				if (activity != null && !ref.android.app.Activity.mFinished.get(activity)) {
					int resultCode;
					Intent resultData;
					// Activity.setResult writes these fields under the activity's own monitor, so
					// both values are read as one pair.
					synchronized (activity) {
						resultCode = ref.android.app.Activity.mResultCode.get(activity);
						resultData = ref.android.app.Activity.mResultData.get(activity);
					}

					if (FeatureFlags.useProviderHolder()) {
						Object getDefault = ActivityManagerNative.getDefault.invoke();
						IActivityManagerCompat.finishActivity.invoke(getDefault, token, resultCode, resultData, 0);
					} else {
						Object getDefault = ActivityManagerNative.getDefault.invoke();
						IActivityManagerCompat.finishActivity.invoke(getDefault, token, resultCode, resultData, 0);
					}
					ref.android.app.Activity.mFinished.set(activity, true);
				}
			}
		});
	}

	public void deliverNewIntent(IBinder token, Intent intent) {
		// Runs on the main thread. Extras are prepared with the activity's loader, then the intent
		// goes to the first new-intent entry point this platform build provides.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					ActivityRecord record = getActivityRecord(token);
					if (record != null && record.activity != null) {
						IntentUtils.prepareExtras(intent, record.activity.getClassLoader());
					}

					List<Intent> intents = new ArrayList<Intent>();
					intents.add(intent);

					// Entry points are tried in order: handleNewIntent on a client record,
					// handleNewIntent by token, then the two performNewIntents forms. If none
					// resolved, nothing is delivered.
					if (NewIntentHandler.handleNewIntent != null) {
						Map mActivities = ActivityThread.mActivities.get(CRuntime.activityThread);
						if (mActivities != null) {
							Object acr = mActivities.get(token);
							if (acr != null) {
								NewIntentHandler.handleNewIntent.invoke(CRuntime.activityThread, acr,
										Collections.singletonList(intent));
							}
						}

					} else if (ActivityThread.handleNewIntent != null) {
						ActivityThread.handleNewIntent.invoke(CRuntime.activityThread, token, intents);
					} else if (NewIntentPerformer.performNewIntents != null) {
						NewIntentPerformer.performNewIntents.invoke(CRuntime.activityThread, token, intents, true);
					} else if (ActivityThread.performNewIntents != null) {
						ActivityThread.performNewIntents.invoke(CRuntime.activityThread, token, intents);
					}

				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Skips activities that are missing or not resumed, that have a resumeTime of 0, or that were
	 * resumed or last interacted with less than 500 ms ago. Otherwise it asks the host whether
	 * orientation is allowed for the task and reads the window's style.
	 */
	public void checkFloatingActivity(IBinder activityToken, boolean isCheckOrientation) {
		try {
			ActivityRecord activityRecord = activityRecords.get(activityToken);
			if (activityRecord != null) {
				Activity activity = activityRecord.activity;
				if (activity == null || !ref.android.app.Activity.mResumed.get(activity)) {
				} else if (activityRecord.resumeTime == 0
						|| Math.abs(System.currentTimeMillis() - activityRecord.resumeTime) < 500
						|| Math.abs(System.currentTimeMillis() - lastUserInteractionTime) < 500) {
					// 刚resume或刚有用户操作时不处理
				} else {
					int taskId = getTaskId(activityToken);
					String packName = activity.getPackageName();

					if (getBase().isOrientationAllowed(taskId, isCheckOrientation, packName)) {
						Window win = activity.getWindow();
						TypedArray windowStyle = win.getWindowStyle();
						if (windowStyle != null) {
							boolean isFloatingWindow = windowStyle
									.getBoolean(RStyleable.Window_windowIsFloating.get(), false);
							boolean isTranslucent = windowStyle
									.getBoolean(RStyleable.Window_windowIsTranslucent.get(), false);
							boolean isShowWallpaper = windowStyle
									.getBoolean(RStyleable.Window_windowShowWallpaper.get(), false);
							if (isFloatingWindow || isTranslucent || isShowWallpaper) {
								boolean windowFullscreen = windowStyle
										.getBoolean(RStyleable.Window_windowFullscreen.get(), false);
								if (!windowFullscreen) {
									WindowManager.LayoutParams attributes = win.getAttributes();
									if (attributes != null) {
										int fullscreenFlag = attributes.flags
												& WindowManager.LayoutParams.FLAG_FULLSCREEN;
										ComponentName cp = activity.getComponentName();
										if (cp != null) {
											"com.facebook.katana.activity.FbMainTabFinisherActivity"
													.equals(cp.getClassName());
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The receiver runs later on the main thread.
	 */
	public void dispatchReceiver(ComponentName component, ParcelableComponent pendingReceiver, Intent intent) {
		mainHandler.post(new ReceiverDispatcher(component, pendingReceiver, intent));
	}

	// addActivityRecord
	public void addActivityRecord(IBinder token, ComponentName component, int flags, int launchMode, String taskAffinity,
			String affinity, int taskId, Intent taskRoot, int clearType, int themeRes, int callerTaskId) {
		// The first record in this process triggers onProcessReady.
		try {
			if (!initialized) {
				initialized = true;
				onProcessReady(component);
			}
			getBase().addActivityRecord(Config.getInstance(), token, component, flags, launchMode, taskAffinity,
					affinity, taskId, taskRoot, clearType, themeRes, callerTaskId);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
	}

	/**
	 * Fixes up each created activity. Its context reports host package names, the declared theme
	 * is reapplied, and its record is completed. A task-root activity on L or later also gets the
	 * app icon as task description.
	 */
	@SuppressLint("MissingPermission")
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Context context = activity.getBaseContext();
		context = (Context) ContextImpl.getImpl.invoke(context);
		setContextPackage(context, activity.getPackageName());

		ActivityInfo activityInfo = ref.android.app.Activity.mActivityInfo.get(activity);
		if (activityInfo != null && activityInfo.theme != 0) {
			activity.setTheme(activityInfo.theme);
		}

		// SdkVersionHook is installed only when this path runs first in the process.
		if (!initialized) {
			SdkVersionHook.install();
			initialized = true;
			onProcessReady(activity.getComponentName());
		}

		// Completing the record gives checkFloatingActivity its activity and resumeTime.
		ActivityRecord activityRecord = activityRecords.get(ref.android.app.Activity.mToken.get(activity));
		if (activityRecord != null) {
			activityRecord.activity = activity;
			activityRecord.activityInfo = activityInfo;
			activityRecord.resumeTime = System.currentTimeMillis();
		}

		Intent intent = activity.getIntent();
		ApplicationInfo info = context.getApplicationInfo();

		if (intent != null && activity.isTaskRoot() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			try {
				Drawable tempS = info.loadIcon(activity.getPackageManager());
				Bitmap bitmap = null;
				if (tempS != null) {
					// A BitmapDrawable's bitmap is used directly. Other drawables are rendered to
					// a bitmap first.
					if (tempS instanceof BitmapDrawable) {
						bitmap = ((BitmapDrawable) tempS).getBitmap();
					} else {
						bitmap = BitmapUtils.drawableToBitmap(tempS, activity.getBaseContext());
					}
				}

				ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(null, bitmap);

				activity.setTaskDescription(description);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A record marked by markActivityRelaunch survives one call: the first call only clears the
	 * flag, and the next removes it locally and at the host.
	 */
	public void removeActivityRecord(IBinder token) {
		if (token == null) {
			return;
		}
		ActivityRecord record = activityRecords.get(token);
		if (record == null) {
			return;
		}
		if (record.finishing) {
			record.finishing = false;
			return;
		}
		activityRecords.remove(token);
		try {
			getBase().removeActivityRecord(token);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
	}

	/**
	 * Returns the intent only for a shortcut action. For example, the install-shortcut action
	 * returns it, while any other action or none returns null.
	 */
	public Intent filterShortcutIntent(Intent intent) {
		String action = intent.getAction();
		if (action != null && shortcutActions.contains(action)) {
			return intent;
		}
		return null;
	}

	/**
	 * Reports the stop to the host, then runs the floating check without orientation checking.
	 */
	public void onActivityStopped(IBinder token) {
		try {
			Activity activity = getActivity(token);
			getBase().onActivityStopped(token);
			checkFloatingActivity(token, false);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
	}

	/**
	 * Returns 0 when the remote call fails.
	 */
	public int getPackageFlags(String key, int flags, int userId) {
		try {
			return getBase().getPackageFlags(key, flags, userId);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return 0;
	}

	/**
	 * Counts attaches for a token that already has a record. Unknown tokens are ignored.
	 */
	public void attachActivity(Activity activity) {
		IBinder token = ref.android.app.Activity.mToken.get(activity);
		if (token != null) {
			ActivityRecord record = activityRecords.get(token);
			if (record != null) {
				record.incrementCount();
			}
		}
	}

	/**
	 * An empty package name makes no remote call.
	 */
	public void setPackageCompat(int uid, String packageName, String compat) {
		try {
			if (!TextUtils.isEmpty(packageName)) {
				getBase().setPackageCompat(uid, packageName, compat);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void recordUserInteraction() {
		lastUserInteractionTime = System.currentTimeMillis();
	}

	/**
	 * A remote failure is ignored silently.
	 */
	public void notifyAppLaunched(String process, String msg) {
		try {
			getBase().notifyAppLaunched(process, msg);
		} catch (RemoteException e) {
		}
	}

	/**
	 * Finds the LoadedApk dispatcher whose IIntentReceiver is this very instance, by scanning each
	 * live LoadedApk's receivers per context. It swaps the receiver for a wrapper, records it and
	 * registers the filter with the host. Returns true when registered, false otherwise, including
	 * on any exception. The filter is restored on every return.
	 */
	public boolean registerReceiverRecord(IInterface receiverBinder, IntentFilter filter) {
		synchronized (lock) {
			try {
				if (!receiverRecords.containsKey(receiverBinder)) {
					Object mainThread = CRuntime.activityThread;
					Map<String, WeakReference<?>> loadedApkMap = ActivityThread.mPackages.get(mainThread);
					Iterator<WeakReference<?>> iterator = loadedApkMap.values().iterator();
					List<Object> loadedApks = new ArrayList<Object>();
					while (iterator.hasNext()) {
						WeakReference<?> reference = iterator.next();
						Object loadedApk = reference.get();
						if (loadedApk != null) {
							loadedApks.add(loadedApk);
						}

					}
					for (Object loadedApk : loadedApks) {
						if (loadedApk == null) {
							continue;
						}
						Map<Context, Map<BroadcastReceiver, ?>> receiverMaps = LoadedApk.mReceivers.get(loadedApk);
						for (Map.Entry<Context, Map<BroadcastReceiver, ?>> entry : receiverMaps.entrySet()) {
							Context context = entry.getKey();
							Map<BroadcastReceiver, ?> receiverMap = entry.getValue();
							for (Map.Entry<BroadcastReceiver, ?> receiverEntry : receiverMap.entrySet()) {
								BroadcastReceiver receiver = receiverEntry.getKey();
								Object loadedDispatcher = receiverEntry.getValue();
								IInterface rd = (IInterface) LoadedApk.ReceiverDispatcher.getIIntentReceiver
										.invoke(loadedDispatcher);
								if (rd == receiverBinder) {
									ClassLoader loader = receiver.getClass().getClassLoader();
									// Receivers loaded by the system class loader are not wrapped
									// or registered with the host.
									if (loader == ClassLoader.getSystemClassLoader()) {
										IntentUtils.restoreFilter(filter);
										return false;
									}
									BroadcastReceiverWrapper dispatcher = new BroadcastReceiverWrapper(context,
											receiver);
									LoadedApk.ReceiverDispatcher.mReceiver.set(loadedDispatcher, dispatcher);
									receiverRecords.put(receiverBinder, dispatcher);
									registerBroadcast(receiverBinder.asBinder(), filter);
									IntentUtils.restoreFilter(filter);
									return true;
								}
							}
						}
					}
				} else {
					// A receiver already recorded only has its filter registered with the host
					// again.
					registerBroadcast(receiverBinder.asBinder(), filter);
					IntentUtils.restoreFilter(filter);
					return true;
				}
			} catch (Exception e) {
			}
			IntentUtils.restoreFilter(filter);
			return false;
		}
	}

	/**
	 * Consumed by the next removeActivityRecord for this token.
	 */
	public void markActivityRelaunch(IBinder token) {
		synchronized (activityRecords) {
			ActivityRecord record = activityRecords.get(token);
			if (record != null) {
				record.finishing = true;
			}
		}
	}

	// startActivityFromClient
	public Intent startActivityFromClient(IBinder activityToken, Intent intent, ActivityInfo activityInfo,
			Bundle options, int requestCode) {
		// Only for a negative requestCode does the caller's record supply the caller package and
		// activity names. Otherwise both are sent as null. Returns null on any failure.
		ActivityRecord record = null;
		if (requestCode < 0) {
			try {
				record = getActivityRecord(activityToken);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		try {
			return getBase().startActivityFromClient(getCurrentUserId(), Config.getInstance(), activityToken,
					record != null ? record.callerPackageName : null,
					record != null ? record.callerActivityName : null, intent, activityInfo, options, requestCode);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The connection is identified to the host by its binder.
	 */
	public void unbindService(IServiceConnection conn) {
		try {
			getBase().unbindService(Config.getInstance(), conn.asBinder());
		} catch (RemoteException re) {
			re.printStackTrace();
		}
	}

	/**
	 * The local record is removed before the host is told, so it is gone even when the host call
	 * fails.
	 */
	public void unregisterReceiver(IInterface rd) {
		synchronized (lock) {
			receiverRecords.remove(rd);
		}
		try {
			getBase().unregisterReceiver(Config.getInstance(), rd.asBinder());
		} catch (Exception re) {
			re.printStackTrace();
		}
	}

	public void notifyPackageRunning(String packageName, String installerPackageName, int flags) {
		try {
			getBase().notifyPackageRunning(packageName, installerPackageName, flags);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
	}

	/**
	 * An empty process name makes no remote call.
	 */
	public void killProcess(int uid, String processName) {
		try {
			if (!TextUtils.isEmpty(processName)) {
				getBase().killProcess(uid, processName);
			}
		} catch (RemoteException re) {
			re.printStackTrace();
		}
	}

	/**
	 * Wraps the provider of each record in ActivityThread's provider map whose package is neither
	 * the host nor excluded, and stores the wrapper in both the client record and its holder. The
	 * map is locked as ActivityThread locks it.
	 */
	public void hookProviders() {
		clearProviderCache();
		Map map = ActivityThread.mProviderMap.get(CRuntime.activityThread);
		if (map != null) {
			synchronized (map) {
				Set addIProviders = new HashSet();
				FieldAccess<ProviderInfo> info = null;
				FieldAccess<IInterface> provider = null;
				// Which holder class supplies the info and provider fields depends on the platform
				// build.
				if (FeatureFlags.useProviderHolder()) {
					info = ContentProviderHolder.info;
					provider = ContentProviderHolder.provider;
				} else {
					info = IActivityManager.ProviderHolder.info;
					provider = IActivityManager.ProviderHolder.provider;
				}

				Iterator iterator = map.values().iterator();
				while (iterator.hasNext()) {
					Object phProviderRecord = iterator.next();
					IInterface p1 = (IInterface) ActivityThread.ProviderClientRecord.mProvider.get(phProviderRecord);
					Object providerRecord = ActivityThread.ProviderClientRecord.mHolder.get(phProviderRecord);
					ProviderInfo providerInfo = (ProviderInfo) info.get(providerRecord);
					if (p1 != null) {
						if (providerInfo != null) {
							if (!providerInfo.packageName.equals(CRuntime.hostPackage)) {
								// Records whose provider is one of the wrappers made in this pass
								// are skipped.
								if (addIProviders.contains(p1)) {
									continue;
								}
								if (ConfigStore.getInstance().isExcludedPackage(providerInfo.packageName))
									continue;
								IInterface wrappedProvider = ProviderHookRegistry.wrap(providerInfo.authority, p1);
								ActivityThread.ProviderClientRecord.mProvider.set(phProviderRecord, wrappedProvider);
								provider.set(providerRecord, wrappedProvider);
								addIProviders.add(wrappedProvider);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finishes a broadcast still pending for this token and returns true. Returns false when
	 * nothing is pending.
	 */
	public boolean unregisterReceiverBinder(IBinder token) {
		BroadcastReceiver.PendingResult pendingResult = null;
		synchronized (pendingReceivers) {
			pendingResult = pendingReceivers.remove(token);
		}
		boolean send = false;
		if (pendingResult != null) {
			sendPendingResult(new ParcelableComponent(pendingResult));
			send = true;
		}
		return send;
	}

	/**
	 * Delivered through ActivityThread only when the token's record has an activity. Otherwise the
	 * result is dropped.
	 */
	public void deliverActivityResult(IBinder token, String who, int requestCode, int resultCode, Intent data) {
		ActivityRecord record = getActivityRecord(token);
		if (record != null && record.activity != null) {
			ActivityThread.sendActivityResult.invoke(CRuntime.activityThread, token, who, requestCode, resultCode, data);
		}
	}

	/**
	 * Any exception is caught and printed.
	 */
	public void setDeveloperMode(boolean mode) {
		try {
			getBase().setDeveloperMode(mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The context's base and op package names become the host package, so calls it makes to system
	 * services carry the host's name. The resolver gets pckName, except for one listed package,
	 * which also gets the host package.
	 */
	public void setContextPackage(Context base, String pckName) {
		ContextImpl.mBasePackageName.set(base, CRuntime.hostPackage);
		ContextImpl.mOpPackageName.set(base, CRuntime.hostPackage);
		ContentResolver resolver = base.getContentResolver();
		if (TextUtils.equals("com.google.android.gsf", base.getPackageName())) {
			ref.android.content.ContentResolver.mPackageName.set(resolver, CRuntime.hostPackage);
		} else {
			ref.android.content.ContentResolver.mPackageName.set(resolver, pckName);
		}
	}

	/**
	 * A remote failure is only printed.
	 */
	public void setProcessState(int state) {
		try {
			getBase().setProcessState(state);
		} catch (RemoteException re) {
			re.printStackTrace();
		}
	}

	/**
	 * Like startActivityForRecord, but for several intents, each given the activity's extras
	 * loader. Exceptions from startActivities reach the caller.
	 */
	public boolean startActivitiesForRecord(IBinder token, Intent[] intents, Bundle options) {
		ActivityRecord record = getActivityRecord(token);
		if (record != null && record.activity != null) {
			for (Intent intent : intents) {
				intent.setExtrasClassLoader(record.activity.getClassLoader());
			}
			record.activity.startActivities(intents, options);
			return true;
		}
		return false;
	}

	private void onProcessReady(ComponentName component) {
	}

	/**
	 * Per-token state of a plugin activity: who started it, the live Activity once created, and
	 * bookkeeping for attaches, resumes and relaunches.
	 */
	public class ActivityRecord {
		/**
		 * Incremented by attachActivity.
		 */
		public int count = 0;
		/**
		 * Zero until onActivityCreated stamps it. checkFloatingActivity treats zero as not yet
		 * resumed.
		 */
		public long resumeTime = 0; // 页面显示时间
		public String callerPackageName;
		public String callerActivityName;
		public Activity activity;
		public ActivityInfo activityInfo;
		/**
		 * Set by markActivityRelaunch and cleared by the next removeActivityRecord, which then
		 * keeps the record.
		 */
		boolean finishing = false;

		public ActivityRecord(String callerPackageName, String callerActivityName) {
			this.callerPackageName = callerPackageName;
			this.callerActivityName = callerActivityName;
		}

		public void incrementCount() {
			count++;
		}

		@Override
		public String toString() {
			return DebugFlags.concat("StubActivity{", "callerPackageName='" + callerPackageName + '\'',
					", callerActivityName='" + callerActivityName + '\'', ", activity=" + activity, '}');
		}

	}

	/**
	 * Splits a provider's authority list. Only the first entry is used.
	 */
	private static final Pattern separatorPattern = Pattern.compile(";");

	/**
	 * All landscape variants map to one label and all portrait variants to another. Any other
	 * value, including unspecified, gets a third label.
	 */
	public String getOrientationName(int orientation) {
	    switch (orientation) {
	        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
	            return "横屏";
	        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
	        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
	        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
	            return "竖屏";
	        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
	        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
	            return "横屏";
	        default:
	            return "未定义";
	    }
	}

	/**
	 * Delivers one broadcast to a plugin receiver on the main thread and keeps the platform
	 * pending result in step with the host.
	 */
	class ReceiverDispatcher implements Runnable {

		final ComponentName component;
		final ParcelableComponent pendingReceiver;
		final Intent intent;

		ReceiverDispatcher(ComponentName component, ParcelableComponent pendingReceiver, Intent intent) {
			this.component = component;
			this.pendingReceiver = pendingReceiver;
			this.intent = intent;
		}

		@Override
		public void run() {
			// The app is loaded by package name. When it cannot be made, nothing happens.
			Application app = getApplication(component.getPackageName());
			if (app != null) {
				// The receiver gets a receiver-restricted context, as the platform gives to
				// manifest receivers.
				Context context = (Context) ContextImpl.getReceiverRestrictedContext.invoke(app.getBaseContext());
				BroadcastReceiver.PendingResult result = pendingReceiver.toPendingResult();
				try {
					// Falls back to the loader of the Application's class when the app reports no
					// class loader.
					ClassLoader cl = (app.getClassLoader() != null) ? app.getClassLoader() : app.getClass().getClassLoader();
					IntentUtils.prepareExtras(intent, cl);
					// a pending intent's broadcast carries its extras wrapped, as an activity's does
					StubIntents.unwrapPendingExtras(intent, cl);
					intent.setExtrasClassLoader(cl);
					// The receiver class is loaded from the plugin and created with its
					// no-argument constructor.
					Class<?> receiverClass = cl.loadClass(component.getClassName());
					BroadcastReceiver receiver = (BroadcastReceiver) receiverClass.newInstance();
					// The pending result is set on the receiver and stored under the token, so
					// goAsync can take it and unregisterReceiverBinder can still finish it.
					ref.android.content.BroadcastReceiver.setPendingResult.invoke(receiver, result);
					synchronized (pendingReceivers) {
						pendingReceivers.put(pendingReceiver.token, result);
					}

					receiver.onReceive(context, intent);
					// goAsync clears the receiver's pending result. A result still held here means
					// the receiver finished synchronously, so it is dropped from the map and
					// finished now. Otherwise it stays in pendingReceivers.
					result = ref.android.content.BroadcastReceiver.getPendingResult.invoke(receiver);
					if (result != null) {
						synchronized (pendingReceivers) {
							pendingReceivers.remove(pendingReceiver.token);
						}
						sendPendingResult(new ParcelableComponent(result));
					}
				} catch (Throwable e) {
					// On any failure the original pending receiver is finished, so the host does
					// not keep waiting for this broadcast, and its record is dropped.
					synchronized (pendingReceivers) {
						pendingReceivers.remove(pendingReceiver.token);
					}
					sendPendingResult(pendingReceiver);
				}
			}
		}
	}
}
