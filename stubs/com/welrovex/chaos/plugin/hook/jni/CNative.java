package com.welrovex.chaos.plugin.hook.jni;

import android.content.pm.ApplicationInfo;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.VirtualDirs;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the engine's native library, which cannot be built here. It loads no library and
 * hooks nothing; only its path mapping is computed here: redirectIO records the cloned app of this
 * process, and getRedirectedPath maps that app's real dirs into its virtual ones. Files opened at
 * a real path are not redirected.
 */
public class CNative {
    // real dir -> virtual dir, the first match wins
    private static final Map<String, File> redirects = new LinkedHashMap<>();

    public static String getRedirectedPath(String path) {
        for (Map.Entry<String, File> e : redirects.entrySet()) {
            if (path.equals(e.getKey()) || path.startsWith(e.getKey() + "/")) {
                return e.getValue().getPath() + path.substring(e.getKey().length());
            }
        }
        return path;
    }

    public static void redirectIO(ApplicationInfo info) {
        String pkg = info.packageName;
        File data = VirtualDirs.getAppDataDir(pkg);
        // the root that holds the apps' Android/data dirs, the host's own among them
        String ext = VirtualDirs.getExternalRoot().getPath().split("/Android/data/")[0];
        redirects.put("/data/data/" + pkg, data);
        redirects.put("/data/user/0/" + pkg, data);
        redirects.put(new File(CRuntime.hostContext.getDataDir().getParentFile(), pkg).getPath(), data);
        redirects.put("/data/user_de/0/" + pkg, VirtualDirs.getDeviceEncryptedDir(pkg));
        redirects.put(ext + "/Android/data/" + pkg, VirtualDirs.getExternalAppDir(pkg));
        // the host's own external dir, which holds the virtual ones, stays
        String host = ext + "/Android/data/" + CRuntime.packageName;
        redirects.put(host, new File(host));
        if (CRuntime.sdcardVirtual) {
            redirects.put(ext, VirtualDirs.getRootSdcardDir());
        }
    }

    public static void installNativeHook() {
    }

    public static void afterInvokeMakeApplication() {
    }

    public static void fixIfreeTalk() {
    }
}
