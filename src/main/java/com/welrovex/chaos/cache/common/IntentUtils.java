package com.welrovex.chaos.cache.common;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.plugin.hook.jni.CNative;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Intent and component helpers shared by the host services and the cloned app's process.
 */
public class IntentUtils {

    // The process start reason names the component the process is started for.
    private static String describe(ComponentInfo info) {
        return new ComponentName(info.packageName, info.name).flattenToShortString();
    }

    public static String describeProvider(ProviderInfo info) {
        return describe(info);
    }

    public static String describeService(ServiceInfo info, Intent intent) {
        return describe(info);
    }

    public static String describeReceiver(ComponentName component, Intent intent) {
        return component.flattenToShortString();
    }

    public static String resolveLaunchExtra(ActivityInfo info, Intent intent) {
        return describe(info);
    }

    // fallback when the virtual package manager does not know the activity: the system's record
    public static ActivityInfo getActivityInfo(ComponentName component) {
        if (component == null) {
            return null;
        }
        try {
            return CRuntime.getHostPackageManager().getActivityInfo(component, 0);
        } catch (Exception e) {
            return null;
        }
    }

    // an intent handed on to the system loses the action prefix the virtual space added
    public static void prepareForHost(Intent intent) {
        StubIntents.stripPlugActionPrefix(intent);
    }

    public static void applyFlags(Intent intent, int flags) {
        intent.addFlags(flags);
    }

    public static boolean isSameComponent(ComponentName a, ComponentName b) {
        return a == null ? b == null : a.equals(b);
    }

    // same action, data, type, package, component and categories; extras and flags do not count
    public static boolean isSameIntent(Intent a, Intent b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.filterEquals(b);
    }

    /**
     * Lets the extras, and the bundles and intents directly inside them, be read with the cloned
     * app's class loader. Extras that cannot be read are left as they are.
     */
    public static void prepareExtras(Intent intent, ClassLoader loader) {
        if (intent == null) {
            return;
        }
        intent.setExtrasClassLoader(loader);
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof Bundle) {
                    ((Bundle) value).setClassLoader(loader);
                } else if (value instanceof Intent) {
                    ((Intent) value).setExtrasClassLoader(loader);
                }
            }
        } catch (Exception e) {
            // unreadable extras stay unread
        }
    }

    // actions the virtual space prefixed for registration go back to the cloned app's own names
    public static void restoreFilter(IntentFilter filter) {
        if (filter == null) {
            return;
        }
        List<String> restored = new ArrayList<>();
        Iterator<String> it = filter.actionsIterator();
        while (it != null && it.hasNext()) {
            String action = it.next();
            if (action != null && action.startsWith(StubIntents.plugActionPrefix)) {
                it.remove();
                restored.add(action.substring(StubIntents.plugActionPrefix.length()));
            }
        }
        for (String action : restored) {
            filter.addAction(action);
        }
    }

    public static String dumpFilter(IntentFilter filter) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < filter.countActions(); i++) {
            sb.append(i == 0 ? "" : ",").append(filter.getAction(i));
        }
        return sb.append("]").toString();
    }

    // a file uri points at the path the cloned app's files are redirected to
    public static Uri convertUri(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return uri;
        }
        String target = CNative.getRedirectedPath(uri.getPath());
        if (target == null || TextUtils.equals(target, uri.getPath())) {
            return uri;
        }
        return Uri.fromFile(new File(target));
    }
}
