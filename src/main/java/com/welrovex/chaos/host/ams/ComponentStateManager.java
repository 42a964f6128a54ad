package com.welrovex.chaos.host.ams;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the plugin processes store per uid and package (setPackageCompat / getNameForUid /
 * killProcess on the client side).
 */
public class ComponentStateManager {
    private static final ComponentStateManager instance = new ComponentStateManager();
    private final Map<String, String> states = new HashMap<>();

    public static ComponentStateManager getInstance() {
        return instance;
    }

    private static String key(int uid, String packageName) {
        return uid + "/" + packageName;
    }

    public synchronized void setComponentState(int uid, String packageName, String value) {
        states.put(key(uid, packageName), value);
    }

    public synchronized String getPackageForUid(int uid, String packageName) {
        return states.get(key(uid, packageName));
    }

    public synchronized void killPackage(int uid, String packageName) {
        states.remove(key(uid, packageName));
    }
}
