package com.welrovex.chaos.parcel;

/** The cloned app's own id and tag of a notification posted under a NotificationKey. */
public class NotificationRecord {
    public final int id;
    public final String tag;

    public NotificationRecord(int id, String tag) {
        this.id = id;
        this.tag = tag;
    }
}
