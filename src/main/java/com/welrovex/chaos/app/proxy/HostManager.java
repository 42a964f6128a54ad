package com.welrovex.chaos.app.proxy;

import com.welrovex.chaos.host.IHostManager;
import com.welrovex.chaos.host.ServiceRegistry;

/**
 * Any process's handle on the host's queries about the device's real packages.
 */
public class HostManager extends ServiceProxy<IHostManager> {
    private static HostManager sInstance;

    private HostManager() {
        super(ServiceRegistry.HOST);
    }

    public static synchronized HostManager getInstance() {
        if (sInstance == null) {
            sInstance = new HostManager();
        }
        return sInstance;
    }

    public IHostManager getService() {
        return getBase();
    }
}
