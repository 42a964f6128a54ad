package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One download the cloned app inserted into the downloads provider: its row id, the inserting
 * package and the notification columns it sent, as kept by DownloadInfoManager.
 */
public class DownloadInfo implements Parcelable {
    public long id;
    public String packageName;
    public String notificationClass;
    public String notificationPackage;
    public String notificationExtras;

    public DownloadInfo() {
    }

    protected DownloadInfo(Parcel in) {
        id = in.readLong();
        packageName = in.readString();
        notificationClass = in.readString();
        notificationPackage = in.readString();
        notificationExtras = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(packageName);
        dest.writeString(notificationClass);
        dest.writeString(notificationPackage);
        dest.writeString(notificationExtras);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
