package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What to install into the virtual space: the archive path, or the name of a package the device
 * already has (then its installed archive is used).
 */
public class InstallParams implements Parcelable {
    public String apkPath;
    public String packageName;

    public InstallParams(String apkPath, String packageName) {
        this.apkPath = apkPath;
        this.packageName = packageName;
    }

    protected InstallParams(Parcel in) {
        apkPath = in.readString();
        packageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apkPath);
        dest.writeString(packageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InstallParams> CREATOR = new Creator<InstallParams>() {
        @Override
        public InstallParams createFromParcel(Parcel in) {
            return new InstallParams(in);
        }

        @Override
        public InstallParams[] newArray(int size) {
            return new InstallParams[size];
        }
    };
}
