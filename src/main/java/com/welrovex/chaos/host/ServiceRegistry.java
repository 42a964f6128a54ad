package com.welrovex.chaos.host;

import android.content.pm.PackageManager;
import android.os.IBinder;

import com.welrovex.chaos.app.proxy.AccountManagerCore;
import com.welrovex.chaos.app.proxy.DataBlockManager;
import com.welrovex.chaos.app.proxy.DownloadInfoManager;
import com.welrovex.chaos.app.proxy.ChaosNotificationManager;
import com.welrovex.chaos.host.account.AccountManagerService;
import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.host.packages.PackageCacheService;
import com.welrovex.chaos.host.provider.ServiceProvider;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.parcel.InstallManager;

/**
 * The host's services by name, handed to other processes through ServiceProvider. Each service is
 * made on its first request.
 */
public class ServiceRegistry extends ICServiceFetcher.ServiceFetcherStub {
    public static final String PACKAGE = "package";
    public static final String INSTALLER = "installer";
    public static final String HOST = "host";

    private static ServiceRegistry sInstance;

    public static synchronized ServiceRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new ServiceRegistry();
        }
        return sInstance;
    }

    // answers from the device's own package manager, not the virtual space's
    private final IHostManager.Stub hostManager = new IHostManager.Stub() {
        @Override
        public boolean isAppInstalled(String packageName) {
            try {
                return CRuntime.hostContext.getPackageManager().getPackageInfo(packageName, 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    };

    @Override
    public IBinder getService(String name) {
        if (ServiceProvider.ACTIVITY.equals(name)) {
            return ActivityManagerService.getInstance();
        } else if (PACKAGE.equals(name)) {
            return PackageCacheService.getInstance();
        } else if (INSTALLER.equals(name)) {
            return InstallManager.getInstance();
        } else if (HOST.equals(name)) {
            return hostManager;
        } else if (AccountManagerCore.SERVICE.equals(name)) {
            return AccountManagerService.getInstance();
        } else if (ChaosNotificationManager.SERVICE.equals(name)) {
            return NotificationService.getInstance();
        } else if (DataBlockManager.SERVICE.equals(name)) {
            return PersistentStorageService.getInstance();
        } else if (DownloadInfoManager.SERVICE.equals(name)) {
            return DownloadService.getInstance();
        }
        return null;
    }
}
