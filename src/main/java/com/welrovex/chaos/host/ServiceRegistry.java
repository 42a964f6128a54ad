package com.welrovex.chaos.host;

import android.os.IBinder;

import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.host.packages.PackageCacheService;
import com.welrovex.chaos.host.provider.ServiceProvider;
import com.welrovex.chaos.parcel.InstallManager;

/**
 * The host's services by name, handed to other processes through ServiceProvider. Each service is
 * made on its first request.
 */
public class ServiceRegistry extends ICServiceFetcher.ServiceFetcherStub {
    public static final String PACKAGE = "package";
    public static final String INSTALLER = "installer";

    private static ServiceRegistry sInstance;

    public static synchronized ServiceRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new ServiceRegistry();
        }
        return sInstance;
    }

    @Override
    public IBinder getService(String name) {
        if (ServiceProvider.ACTIVITY.equals(name)) {
            return ActivityManagerService.getInstance();
        } else if (PACKAGE.equals(name)) {
            return PackageCacheService.getInstance();
        } else if (INSTALLER.equals(name)) {
            return InstallManager.getInstance();
        }
        return null;
    }
}
