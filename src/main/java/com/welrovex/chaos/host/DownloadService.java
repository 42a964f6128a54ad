package com.welrovex.chaos.host;

import android.os.Parcel;

import com.welrovex.chaos.os.VirtualDirs;
import com.welrovex.chaos.parcel.DownloadInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The downloads the cloned app queued with the system's download provider, with whom to notify,
 * kept in VirtualDirs.getDownloadFile(). The version grows with every change so readers reload
 * only when it moved.
 */
public class DownloadService extends IDownloadService.Stub {
    private static DownloadService instance;
    private final List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
    private int version;

    public static synchronized DownloadService getInstance() {
        if (instance == null) {
            instance = new DownloadService();
        }
        return instance;
    }

    private DownloadService() {
        File file = VirtualDirs.getDownloadFile();
        if (!file.exists()) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            if (in.read(bytes) == bytes.length) {
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                version = parcel.readInt();
                parcel.readTypedList(infos, DownloadInfo.CREATOR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public synchronized int getVersion() {
        return version;
    }

    @Override
    public synchronized List<DownloadInfo> getDownloadInfos() {
        return new ArrayList<DownloadInfo>(infos);
    }

    @Override
    public synchronized void addDownloadInfo(DownloadInfo info) {
        for (int i = infos.size() - 1; i >= 0; i--) {
            if (infos.get(i).id == info.id) {
                infos.remove(i);
            }
        }
        infos.add(info);
        version++;
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(VirtualDirs.getDownloadFile())) {
            parcel.writeInt(version);
            parcel.writeTypedList(infos);
            out.write(parcel.marshall());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }
}
