package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The notification service's record of one notification: the cloned app's package, id and tag,
 * and the id and tag it is posted under on the device.
 */
public class NotificationInfo implements Parcelable {
    public String pkg;
    public int id;
    public String tag;
    public int postId;
    public String postTag;

    public NotificationInfo(String pkg, int id, String tag, int postId, String postTag) {
        this.pkg = pkg;
        this.id = id;
        this.tag = tag;
        this.postId = postId;
        this.postTag = postTag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkg);
        dest.writeInt(id);
        dest.writeString(tag);
        dest.writeInt(postId);
        dest.writeString(postTag);
    }

    public static final Creator<NotificationInfo> CREATOR = new Creator<NotificationInfo>() {
        @Override
        public NotificationInfo createFromParcel(Parcel in) {
            return new NotificationInfo(in.readString(), in.readInt(), in.readString(), in.readInt(), in.readString());
        }

        @Override
        public NotificationInfo[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };
}
