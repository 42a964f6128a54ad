package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of parcelables (task, process or service infos) carried across a binder call.
 */
public class ParcelableRecord implements Parcelable {
    private final List list;

    public ParcelableRecord(List list) {
        this.list = list;
    }

    public List getList() {
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(list);
    }

    public static final Creator<ParcelableRecord> CREATOR = new Creator<ParcelableRecord>() {
        @Override
        public ParcelableRecord createFromParcel(Parcel source) {
            List list = new ArrayList();
            source.readList(list, ParcelableRecord.class.getClassLoader());
            return new ParcelableRecord(list);
        }

        @Override
        public ParcelableRecord[] newArray(int size) {
            return new ParcelableRecord[size];
        }
    };
}
