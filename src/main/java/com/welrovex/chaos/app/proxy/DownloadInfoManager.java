package com.welrovex.chaos.app.proxy;

import android.content.ContentProviderClient;
import android.os.IBinder;
import android.os.RemoteException;

import com.welrovex.chaos.os.CRuntime;

import com.welrovex.chaos.host.IDownloadService;
import com.welrovex.chaos.parcel.DownloadInfo;

import java.util.List;

/** The cloned app's side of the host's download records (DownloadService). */
public class DownloadInfoManager extends ServiceProxy<IDownloadService> {
    public static final String SERVICE = "downloads";
    private static DownloadInfoManager instance;

    private DownloadInfoManager() {
        super(SERVICE);
    }

    public static synchronized DownloadInfoManager get() {
        if (instance == null) {
            instance = new DownloadInfoManager();
        }
        return instance;
    }

    /**
     * Fills out with every record when the service's version is past lastVersion, and answers the
     * service's version (lastVersion when the service can't be reached).
     */
    public int queryDownloadInfos(int lastVersion, List<DownloadInfo> out) {
        try {
            int version = getBase().getVersion();
            if (version > lastVersion) {
                out.addAll(getBase().getDownloadInfos());
            }
            return version;
        } catch (RemoteException e) {
            return lastVersion;
        }
    }

    public void addDownloadInfo(DownloadInfo info) {
        try {
            getBase().addDownloadInfo(info);
        } catch (RemoteException ignored) {
        }
    }

    /**
     * A fresh binder of the device's downloads provider when the given one has died, so the hook
     * wraps a live provider; null keeps the given one.
     */
    public IBinder getProviderBinder(IBinder base) {
        if (base != null && base.isBinderAlive()) {
            return null;
        }
        ContentProviderClient client = CRuntime.hostContext.getContentResolver().acquireUnstableContentProviderClient("downloads");
        if (client == null) {
            return null;
        }
        try {
            android.os.IInterface provider = ref.android.content.ContentProviderClient.mContentProvider.get(client);
            return provider != null ? provider.asBinder() : null;
        } finally {
            client.close();
        }
    }
}
