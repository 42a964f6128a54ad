package com.welrovex.chaos.host.ams;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.welrovex.chaos.host.packages.PackageManagerService;
import com.welrovex.chaos.os.CRuntime;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads style attributes of a cloned app's themes from the app's own resources, e.g. to pick the
 * dialog stub for floating or translucent activities.
 */
public class HostThemeResolver {
    private static HostThemeResolver instance;
    private static final int[] WINDOW_ATTRS = {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent};
    private final Map<String, Resources> resources = new HashMap<>();

    public static synchronized HostThemeResolver getInstance() {
        if (instance == null) {
            instance = new HostThemeResolver();
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    /**
     * True when the activity's theme is floating or translucent.
     */
    public static boolean resolveTheme(ActivityInfo info) {
        TypedArray array = getInstance().resolveStyle(info.packageName, info.getThemeResource(), WINDOW_ATTRS);
        if (array == null) {
            return false;
        }
        try {
            return array.getBoolean(0, false) || array.getBoolean(1, false);
        } finally {
            array.recycle();
        }
    }

    public TypedArray resolveStyle(String packageName, int themeRes, int[] attrs) {
        if (themeRes == 0 || attrs == null) {
            return null;
        }
        Resources res = getResources(packageName);
        if (res == null) {
            return null;
        }
        Resources.Theme theme = res.newTheme();
        theme.applyStyle(themeRes, true);
        return theme.obtainStyledAttributes(attrs);
    }

    private synchronized Resources getResources(String packageName) {
        Resources res = resources.get(packageName);
        if (res == null) {
            ApplicationInfo info = PackageManagerService.getInstance().getApplicationInfo(packageName, 0);
            try {
                PackageManager pm = CRuntime.hostContext.getPackageManager();
                res = info != null ? pm.getResourcesForApplication(info) : pm.getResourcesForApplication(packageName);
                resources.put(packageName, res);
            } catch (Exception e) {
                return null;
            }
        }
        return res;
    }
}
