package com.welrovex.chaos.parcel;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

/** A notification still posted for the cloned app: its own id and tag, and the notification. */
public class ActiveNotification implements Parcelable {
    public int id;
    public String tag;
    public Notification notification;

    public ActiveNotification(int id, String tag, Notification notification) {
        this.id = id;
        this.tag = tag;
        this.notification = notification;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(tag);
        dest.writeParcelable(notification, flags);
    }

    public static final Creator<ActiveNotification> CREATOR = new Creator<ActiveNotification>() {
        @Override
        public ActiveNotification createFromParcel(Parcel in) {
            return new ActiveNotification(in.readInt(), in.readString(),
                    (Notification) in.readParcelable(Notification.class.getClassLoader()));
        }

        @Override
        public ActiveNotification[] newArray(int size) {
            return new ActiveNotification[size];
        }
    };
}
