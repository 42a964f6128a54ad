package com.welrovex.chaos.parcel;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A manifest receiver of a package: its component, process and intent filters.
 */
public class ReceiverInfo implements Parcelable {
    public ComponentName componentName;
    public String processName;
    public IntentFilter[] filters;

    public ReceiverInfo(ActivityInfo info, IntentFilter[] filters) {
        componentName = new ComponentName(info.packageName, info.name);
        processName = info.processName != null ? info.processName : info.packageName;
        this.filters = filters;
    }

    protected ReceiverInfo(Parcel in) {
        componentName = ComponentName.readFromParcel(in);
        processName = in.readString();
        filters = in.createTypedArray(IntentFilter.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ComponentName.writeToParcel(componentName, dest);
        dest.writeString(processName);
        dest.writeTypedArray(filters, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReceiverInfo> CREATOR = new Creator<ReceiverInfo>() {
        @Override
        public ReceiverInfo createFromParcel(Parcel in) {
            return new ReceiverInfo(in);
        }

        @Override
        public ReceiverInfo[] newArray(int size) {
            return new ReceiverInfo[size];
        }
    };
}
