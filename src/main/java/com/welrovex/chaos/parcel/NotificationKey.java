package com.welrovex.chaos.parcel;

/** The tag and id a cloned app's notification is posted under on the device. */
public class NotificationKey {
    public final int id;
    public final String tag;

    public NotificationKey(int id, String tag) {
        this.id = id;
        this.tag = tag;
    }
}
