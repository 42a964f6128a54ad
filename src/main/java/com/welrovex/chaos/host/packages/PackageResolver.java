package com.welrovex.chaos.host.packages;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.parcel.ChaosPackageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers component queries over the virtual packages from their parsed archives (a parse is kept
 * until the package is updated).
 */
public class PackageResolver {
    private final Map<String, PackageParser> parsers = new HashMap<>();
    private final Map<String, Long> parsedAt = new HashMap<>();

    synchronized PackageParser getParser(String packageName) {
        ChaosPackageInfo info = PackageCacheService.getInstance().findPackage(packageName);
        if (info == null || info.apkPath == null) {
            return null;
        }
        PackageParser parser = parsers.get(packageName);
        Long at = parsedAt.get(packageName);
        if (parser == null || at == null || at != info.lastUpdateTime) {
            parser = PackageParser.create(CRuntime.hostContext, info.apkPath, 1);
            parsers.put(packageName, parser);
            parsedAt.put(packageName, info.lastUpdateTime);
        }
        return parser;
    }

    private List<String> packagesFor(Intent intent) {
        List<String> names = new ArrayList<>();
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        if (pkg != null) {
            names.add(pkg);
        } else {
            List<ChaosPackageInfo> all = new ArrayList<>();
            PackageCacheService.getInstance().getPackagesSince(-1, all);
            for (ChaosPackageInfo p : all) {
                names.add(p.packageName);
            }
        }
        return names;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        PackageParser parser = getParser(packageName);
        return parser == null ? null : parser.buildApplicationInfo(flags);
    }

    /** Both packages are virtual and were signed alike (by the host's view of their signatures). */
    public boolean signaturesMatch(String p, String n) {
        return CRuntime.getHostPackageManager().checkSignatures(p, n) == PackageManager.SIGNATURE_MATCH;
    }

    public List<ResolveInfo> queryIntentActivities(Intent intent, int flags, String resolvedType) {
        List<ResolveInfo> list = new ArrayList<>();
        for (String pkg : packagesFor(intent)) {
            PackageParser parser = getParser(pkg);
            if (parser == null) {
                continue;
            }
            for (ActivityInfo ai : parser.getActivityInfos()) {
                ComponentName cn = new ComponentName(ai.packageName, ai.name);
                if (intent.getComponent() != null) {
                    if (intent.getComponent().equals(cn)) {
                        ResolveInfo ri = new ResolveInfo();
                        ri.activityInfo = ai;
                        list.add(ri);
                    }
                    continue;
                }
                List<IntentFilter> filters = parser.getActivityIntents(cn);
                if (filters == null) {
                    continue;
                }
                for (IntentFilter f : filters) {
                    int match = f.match(intent.getAction(), resolvedType != null ? resolvedType : intent.getType(),
                            intent.getScheme(), intent.getData(), intent.getCategories(), "PackageResolver");
                    if (match >= 0) {
                        ResolveInfo ri = PackageParser.buildResolveInfo(ai, f);
                        ri.match = match;
                        list.add(ri);
                        break;
                    }
                }
            }
        }
        return list;
    }

    public List<ResolveInfo> queryIntentServices(Intent intent, int flags, String resolvedType) {
        List<ResolveInfo> list = new ArrayList<>();
        for (String pkg : packagesFor(intent)) {
            PackageParser parser = getParser(pkg);
            if (parser == null) {
                continue;
            }
            if (intent.getComponent() != null) {
                for (ServiceInfo si : parser.getServiceInfos()) {
                    if (si.name.equals(intent.getComponent().getClassName())) {
                        ResolveInfo ri = new ResolveInfo();
                        ri.serviceInfo = si;
                        list.add(ri);
                    }
                }
            } else {
                ResolveInfo ri = parser.resolveServiceInfo(intent, flags);
                if (ri != null) {
                    list.add(ri);
                }
            }
        }
        return list;
    }
}
