package com.welrovex.chaos.parcel;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An install session of the virtual package installer.
 */
public class SessionInfo implements Parcelable {
    public int sessionId;
    public String installerPackageName;
    public String packageName;
    public String apkPath;
    public String appLabel;
    public Bitmap appIcon;
    public boolean active;
    // set when the install has finished; success tells how
    public boolean finished;
    public boolean success;

    public SessionInfo(int sessionId, String installerPackageName) {
        this.sessionId = sessionId;
        this.installerPackageName = installerPackageName;
    }

    protected SessionInfo(Parcel in) {
        sessionId = in.readInt();
        installerPackageName = in.readString();
        packageName = in.readString();
        apkPath = in.readString();
        appLabel = in.readString();
        appIcon = in.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(in) : null;
        active = in.readInt() != 0;
        finished = in.readInt() != 0;
        success = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sessionId);
        dest.writeString(installerPackageName);
        dest.writeString(packageName);
        dest.writeString(apkPath);
        dest.writeString(appLabel);
        if (appIcon != null) {
            dest.writeInt(1);
            appIcon.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(finished ? 1 : 0);
        dest.writeInt(success ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SessionInfo> CREATOR = new Creator<SessionInfo>() {
        @Override
        public SessionInfo createFromParcel(Parcel in) {
            return new SessionInfo(in);
        }

        @Override
        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };
}
