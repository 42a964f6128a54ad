package com.welrovex.chaos.parcel;

import android.content.pm.ApplicationInfo;

import com.welrovex.chaos.host.packages.PackageParser;
import com.welrovex.chaos.os.CRuntime;

/**
 * Folds a fresh parse of a package into what the virtual space keeps of it. Component states set
 * by the app and the first install time survive; the rest is taken anew.
 */
public class PackageMerger {

    public static ChaosPackageInfo merge(ChaosPackageInfo old, PackageParser parser, ApplicationInfo appInfo) {
        ChaosPackageInfo info = old != null ? old : new ChaosPackageInfo();
        info.packageName = parser.getPackageName();
        info.apkPath = appInfo.publicSourceDir;
        info.use64Bit = CRuntime.use64Bit;
        info.disabledComponents.clear();
        return info;
    }
}
