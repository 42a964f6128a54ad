/*
 * Answers package queries for the virtual environment on top of PackageManagerStub, through one
 * lazily created shared instance. Package data comes from PackageCacheService, which serves cached
 * records, installed checks, component enable states, uninstalls and size requests. Resolution and
 * signature checks go to a PackageResolver, and permission, launch and activity queries go to a
 * PermissionWhitelist. Provider and service results are passed through PluginInfoFixer with the
 * cached ChaosPackageInfo of their package before being returned. A static set of host actions
 * decides which intent-filter actions get a prefixed copy.
 */
package com.welrovex.chaos.host.packages;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.welrovex.chaos.cache.compat.PluginInfoFixer;
import com.welrovex.chaos.host.pm.PackageManagerStub;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.parcel.ChaosPackageInfo;
import com.welrovex.chaos.parcel.ReceiverInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PackageManagerService extends PackageManagerStub {

	/**
	 * Set by getInstance; volatile so that the double-checked locking there hands other threads a
	 * fully built object.
	 */
	static volatile PackageManagerService instance;
	/**
	 * Static and mutable; filterHostActions only reads it.
	 */
	public static Set<String> hostActions = new HashSet<String>();
	/**
	 * Guarded by locking on the list itself in registerListener.
	 */
	public List<HostCallback> listeners = new ArrayList<HostCallback>();
	/**
	 * Serves permission checks, launch intents and activity resolution.
	 */
	PermissionWhitelist packageManager = new PermissionWhitelist();
	PackageResolver resolver = new PackageResolver();

	/**
	 * Fixes each resolved activity, provider and service info in place, using the cached record
	 * looked up by that info's own package name. The PackageCacheService class lock is held for
	 * the whole list, so the lookups and fixes run as one step against other code that locks on
	 * that class. A ResolveInfo carrying more than one kind of info gets each one fixed.
	 */
	private void bindComponents(List<ResolveInfo> infos) {
		synchronized (PackageCacheService.class) {
			for (ResolveInfo info : infos) {
				if (info.activityInfo != null) {
					ChaosPackageInfo sInfo = PackageCacheService.getInstance().findPackage(info.activityInfo.packageName);
					PluginInfoFixer.fixPlugin(sInfo, info.activityInfo);
				}
				if (info.providerInfo != null) {
					ChaosPackageInfo sInfo = PackageCacheService.getInstance().findPackage(info.providerInfo.packageName);
					PluginInfoFixer.fixPlugin(sInfo, info.providerInfo);
				}
				if (info.serviceInfo != null) {
					ChaosPackageInfo sInfo = PackageCacheService.getInstance().findPackage(info.serviceInfo.packageName);
					PluginInfoFixer.fixPlugin(sInfo, info.serviceInfo);
				}
			}
		}
	}

	/**
	 * The unlocked check keeps later calls lock-free; the second check inside the lock stops two
	 * racing threads from each creating an instance.
	 */
	public static PackageManagerService getInstance() {
		if (instance == null) {
			synchronized (PackageManagerService.class) {
				if (instance == null) {
					instance = new PackageManagerService();
				}
			}
		}
		return instance;
	}

	/**
	 * Asks the host PackageManager for the process's providers under the package's uid, then fixes
	 * each one against the cached record of packageName. If the package has no cached record, the
	 * host results are returned unfixed. Any exception, such as NameNotFoundException for an
	 * unknown package, is printed and yields null.
	 */
	@Override
	public List<ProviderInfo> queryContentProviders(String processName, String packageName, int flags) {
		PackageManager pack = CRuntime.getHostPackageManager();
		try {
			// Only the uid is read from the result, so no flags are requested.
			ApplicationInfo appInfo = pack.getApplicationInfo(packageName, 0);
			List<ProviderInfo> ret = pack.queryContentProviders(processName, appInfo.uid, flags);
			if (ret != null) {
				ChaosPackageInfo info = getPackageParcel(packageName);
				if (info != null) {
					for (ProviderInfo i : ret) {
						PluginInfoFixer.fixPlugin(info, i);
					}
				}
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public List<ApplicationInfo> getInstalledApplications(int flags) {
		return null;
	}

	public boolean isPackageSupported(String packageName) {
		return false;
	}

	@Override
	public ActivityInfo getActivityInfo(ComponentName componentName, int info) {
		return null;
	}

	@Override
	public void setComponentEnabledSetting(ComponentName component, int newState, int flags) {
		PackageCacheService.getInstance().setComponentEnabled(component, newState, flags);
	}

	@Override
	public PackageInfo getPackageInfo(String packageName, int flags) {
		return null;
	}

	public boolean isPackageAvailable(String packageName) {
		return PackageCacheService.getInstance().isInstalled(packageName);
	}

	@Override
	public ActivityInfo getReceiverInfo(ComponentName component, int flags) {
		return null;
	}

	@Override
	public ProviderInfo resolveContentProvider(String packageName, int flags) {
		return null;
	}

	@Override
	public ServiceInfo getServiceInfo(ComponentName component, int flags) {
		return null;
	}

	@Override
	public boolean hasPackageProperty(String packageName, String property) {
		return false;
	}

	@Override
	public List<PackageInfo> getPackageInfos(String[] packageNames, int flags) {
		return null;
	}

	@Override
	public ApplicationInfo findApplicationInfo(String packageName, int flags) {
		return null;
	}

	@Override
	public ProviderInfo getProviderInfo(ComponentName component, int flags) {
		return null;
	}

	@Override
	public List<PermissionInfo> queryPermissionsByGroup(String group) {
		return null;
	}

	@Override
	public PermissionInfo getPermissionInfo(String name) {
		return null;
	}

	@Override
	public List<PermissionGroupInfo> getAllPermissionGroups() {
		return null;
	}

	@Override
	public PermissionGroupInfo getPermissionGroupInfo(String name) {
		return null;
	}

	@Override
	public int deletePackage(String packageName) {
		return PackageCacheService.getInstance().uninstallPackage(packageName);
	}

	@Override
	public ApplicationInfo getApplicationInfo(String packageName, int flags) {
		return resolver.getApplicationInfo(packageName, flags);
	}

	/**
	 * Ignores null and adds each listener at most once. Because contains uses equals, a distinct
	 * but equal listener also counts as already present.
	 */
	public void registerListener(HostCallback listener) {
		if (listener != null) {
			synchronized (listeners) {
				if (!listeners.contains(listener)) {
					listeners.add(listener);
				}
			}
		}
	}

	/**
	 * Returns a copy of filter that gains a prefixed twin for each of its actions found in
	 * hostActions, or null when none match. The original actions stay in the copy, and the given
	 * filter is left unchanged. Example: actions {A, B} with only A in hostActions yield a filter
	 * holding A, B and ensurePlugPrefix(A).
	 */
	public IntentFilter filterHostActions(IntentFilter filter) {
		HashSet<String> allowedActions = new HashSet<String>();
		Iterator<String> actionIt = filter.actionsIterator();
		while (actionIt.hasNext()) {
			String action = actionIt.next();
			if (hostActions.contains(action)) {
				allowedActions.add(action);
			}
		}
		if (allowedActions.size() > 0) {
			IntentFilter newFilter = new IntentFilter(filter);
			Iterator<String> sIt = allowedActions.iterator();
			while (sIt.hasNext()) {
				String action = sIt.next();
				newFilter.addAction(StubIntents.ensurePlugPrefix(action));
			}
			return newFilter;
		}
		return null;
	}

	/**
	 * The whitelist takes the permission first and the package second, the reverse of this
	 * method's parameters.
	 */
	public int checkPackagePermission(String packageName, String permName) {
		return packageManager.checkPermission(permName, packageName);
	}

	/**
	 * Returns -1 for a null n and 0 when n has no cached record. Otherwise it maps
	 * signaturesMatch(p, n) to PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
	 */
	public int checkPackageSignature(String p, String n) {
		if(n == null) {
			return -1;
		}
		ChaosPackageInfo cp = getPackageParcel(n);
		if (cp != null) {
			return resolver.signaturesMatch(p, n) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		return 0;
	}

	/**
	 * Used here to decide whether provider fixes and signature checks apply.
	 */
	public ChaosPackageInfo getPackageParcel(String packageName) {
		return PackageCacheService.getInstance().findPackage(packageName);
	}

	public Intent getLaunchIntent(String packageName) {
		return packageManager.getLaunchIntentForPackage(packageName);
	}

	@Override
	public void getPackageSizeInfo(String packageName, IPackageStatsObserver observer) {
		PackageCacheService.getInstance().requestPackageSize(packageName, observer);
	}

	/**
	 * Queries with disabled components always included, so bindComponents sees every match.
	 * Disabled entries are dropped afterwards unless the caller set GET_DISABLED_COMPONENTS, and
	 * because this happens after fixing, the enabled flag tested is the fixed one. Example: with
	 * flags 0, includeDisabled is false, the resolver gets GET_DISABLED_COMPONENTS, and a service
	 * whose enabled is false is removed.
	 */
	public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
		boolean includeDisabled = (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0;
		flags |= PackageManager.GET_DISABLED_COMPONENTS;
		List<ResolveInfo> list = resolver.queryIntentServices(intent, flags, null);
		if(list != null) {
			bindComponents(list);
			Iterator<ResolveInfo> it = list.iterator();
			while(it.hasNext()) {
				ResolveInfo i = it.next();
				if(!includeDisabled && (!i.serviceInfo.enabled)) {
					// Iterator.remove keeps the iteration valid while deleting from the list.
					it.remove();
				}
			}
		}
		return list;
	}

	@Override
	public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
		return null;
	}

	@Override
	public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags) {
		return null;
	}

	@Override
	public List<PackageInfo> getInstalledPackages(int flag) {
		return null;
	}

	@Override
	public List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags) {
		return null;
	}

	@Override
	public List<ResolveInfo> queryIntentServicesByType(Intent intent, String resolvedType, int flags) {
		return null;
	}

	@Override
	public List<ProviderInfo> queryProvidersForProcess(String processName, int flags) {
		return null;
	}

	/**
	 * Returns the cache's receiver records for the given component package and class.
	 */
	public List<ReceiverInfo> queryPackageInfos(String componentPackage, String componentClass) {
		return PackageCacheService.getInstance().getReceivers(componentPackage, componentClass);
	}

	public ResolveInfo resolveActivity(Intent intent, int flags) {
		return packageManager.resolveActivity(intent, flags);
	}

	/**
	 * A permission in either whitelist set is checked for the package named by self. Any other
	 * permission goes to checkPackageSignature, with the permission name as its first argument and
	 * packageName as the package to look up.
	 */
	@Override
	public int checkPermission(String permName, String packageName, String self) {
		if(PermissionWhitelist.permissions.contains(permName) || PermissionWhitelist.extraPermissions.contains(permName)) {
			return checkPackagePermission(self, permName);
		} else {
			return checkPackageSignature(permName, packageName);
		}
	}

	/**
	 * Takes the first entry in the order queryIntentServices leaves after dropping disabled
	 * services. It returns null when that call throws, returns null or finds nothing.
	 */
	public ResolveInfo resolveService(Intent intent, int flags) {
		List<ResolveInfo> list = null;
		try {
			list = queryIntentServices(intent, flags);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
}
