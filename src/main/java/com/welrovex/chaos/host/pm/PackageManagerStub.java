package com.welrovex.chaos.host.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

/**
 * The package-manager calls the virtual space answers for its packages (PackageManagerService).
 */
public abstract class PackageManagerStub {
    public abstract List<ProviderInfo> queryContentProviders(String processName, String packageName, int flags);
    public abstract List<ApplicationInfo> getInstalledApplications(int flags);
    public abstract ActivityInfo getActivityInfo(ComponentName componentName, int flags);
    public abstract void setComponentEnabledSetting(ComponentName component, int newState, int flags);
    public abstract PackageInfo getPackageInfo(String packageName, int flags);
    public abstract ActivityInfo getReceiverInfo(ComponentName component, int flags);
    public abstract ProviderInfo resolveContentProvider(String packageName, int flags);
    public abstract ServiceInfo getServiceInfo(ComponentName component, int flags);
    public abstract boolean hasPackageProperty(String packageName, String property);
    public abstract List<PackageInfo> getPackageInfos(String[] packageNames, int flags);
    public abstract ApplicationInfo findApplicationInfo(String packageName, int flags);
    public abstract ProviderInfo getProviderInfo(ComponentName component, int flags);
    public abstract List<PermissionInfo> queryPermissionsByGroup(String group);
    public abstract PermissionInfo getPermissionInfo(String name);
    public abstract List<PermissionGroupInfo> getAllPermissionGroups();
    public abstract PermissionGroupInfo getPermissionGroupInfo(String name);
    public abstract int deletePackage(String packageName);
    public abstract ApplicationInfo getApplicationInfo(String packageName, int flags);
    public abstract void getPackageSizeInfo(String packageName, IPackageStatsObserver observer);
    public abstract List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags);
    public abstract List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags);
    public abstract List<PackageInfo> getInstalledPackages(int flags);
    public abstract List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags);
    public abstract List<ResolveInfo> queryIntentServicesByType(Intent intent, String resolvedType, int flags);
    public abstract List<ProviderInfo> queryProvidersForProcess(String processName, int flags);
    public abstract int checkPermission(String permName, String packageName, String self);
}
