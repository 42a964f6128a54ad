/*
 * Queries PackageManager for two checks. The first asks whether a host package resolves by name
 * yet is absent from the bulk installed-package list. The second asks whether a given package is
 * the earliest-installed non-system app among those with matching name prefixes that declare a
 * given plugin package in their metadata. Both catch exceptions at the top level, and then the
 * first answers false and the second true.
 */
package com.welrovex.dkplat;

import com.welrovex.chaos.cache.util.StringUtils;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.welrovex.chaos.os.CRuntime;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageChecker {
    /**
     * Holds only the host package name, read once at class load, so CRuntime.hostPackage must be
     * set by then.
     */
    static Set<String> hostPackageNames = new HashSet<>();

    static {
        hostPackageNames.add(CRuntime.hostPackage);
    }

    public static boolean isHostPackageMissing(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            Set<String> installPkgNames = new HashSet<>();
            if(packages != null && packages.size() > 0) {
                for(PackageInfo pi : packages){
                    installPkgNames.add(pi.packageName);
                }
            }
            // On ART with API 28 or lower the answer is always false, although the installed list
            // has already been built.
            if(CRuntime.isArtVm() && Build.VERSION.SDK_INT <= 28)
                return false;

            for (String name : hostPackageNames) {
                PackageInfo packageInfo = null;
                try{
                    // A lookup failure leaves packageInfo null, so that name is skipped.
                    packageInfo = pm.getPackageInfo(name, 0);
                }catch (Exception e){
                    e.printStackTrace();
                }

                if (packageInfo != null && !installPkgNames.contains(name)) {
                    // resolvable by name but absent from the installed package list
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * False only when pkgName is the earliest-installed matching package. True when another one is
     * earlier, when none match and pkgName is not empty, or on error.
     */
    public static boolean hasOtherInstance(Context context, String pkgName, String dkPkgName){
        try {
            boolean result = false;

            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);

            // -999 means no candidate yet. Because the comparison is strict, the first one seen
            // wins on equal install times. For example, with A at 500 then B at 300, A is taken
            // and then replaced by B because 500 > 300.
            long firstKipTime = -999;
            String firstKipPackage = "";
            for(int i = 0, size = packages.size(); i < size; i++){
                PackageInfo pi = packages.get(i);
                // System apps are skipped before the name filter.
                if(
                        (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                )
                    continue;

                if( !(
                        pi.packageName.startsWith("dkmodel")
                        || pi.packageName.startsWith("dkplugin")
                        || pi.packageName.startsWith("dkfsapp")
                        || "com.welrovex.chaosapp".equals(pi.packageName)
                )){
                    continue;
                }

                try{
                    // A null metaData throws here; the inner catch skips that package and scanning
                    // goes on.
                    String metaValue = pi.applicationInfo.metaData.getString("PLUGIN_PACKAGE", "");
                    if(StringUtils.isNotEmpty(metaValue)){
                        if(metaValue.equals(dkPkgName)){
                            if (firstKipTime == -999 || firstKipTime > pi.firstInstallTime) {
                                firstKipTime = pi.firstInstallTime;
                                firstKipPackage = pi.packageName;
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // When nothing matched, firstKipPackage stays empty, so any non-empty pkgName yields
            // true.
            if (!pkgName.equals(firstKipPackage)) {
                result = true;
            }
            return result;
        }catch (Exception e){
            e.printStackTrace();
            Log.e("到期", "mutiInstall check exception", e);
        }
        return true;
    }
}
