package com.welrovex.chaos.parcel;

import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageInstallObserver2;

/**
 * One install on its way through PackageCacheService's observer thread: prepared (package name
 * read from the archive), then completed or failed, each observer told the result.
 */
public class InstallRequest {
    public int sessionId;
    public String packageName;
    public String apkPath;
    public int returnCode;
    public IPackageInstallObserver installObserver;
    public IPackageInstallObserver2 installObserver2;

    public InstallRequest(int sessionId, String packageName, String apkPath) {
        this.sessionId = sessionId;
        this.packageName = packageName;
        this.apkPath = apkPath;
    }
}
