package com.welrovex.chaos.parcel;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

/**
 * A broadcast's pending result carried between the host and a cloned app's process: the result
 * state and the token by which the system finishes the broadcast.
 */
public class ParcelableComponent implements Parcelable {
    public int resultCode;
    public String resultData;
    public Bundle resultExtras;
    public boolean ordered;
    public boolean sticky;
    public boolean abortBroadcast;
    public IBinder token;
    public int sendingUser;
    public int flags;
    public int type;
    // the original, while still in the process that made it
    private BroadcastReceiver.PendingResult pendingResult;

    public ParcelableComponent(BroadcastReceiver.PendingResult result) {
        pendingResult = result;
        resultCode = result.getResultCode();
        resultData = result.getResultData();
        resultExtras = result.getResultExtras(false);
        ordered = (Boolean) field(result, "mOrderedHint");
        sticky = (Boolean) field(result, "mInitialStickyHint");
        abortBroadcast = result.getAbortBroadcast();
        token = (IBinder) field(result, "mToken");
        sendingUser = result.getSendingUserId();
        flags = (Integer) field(result, "mFlags");
        type = (Integer) field(result, "mType");
    }

    // the token, flags and type are hidden fields of the pending result
    private static Object field(BroadcastReceiver.PendingResult result, String name) {
        try {
            Field f = BroadcastReceiver.PendingResult.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(result);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected ParcelableComponent(Parcel in) {
        resultCode = in.readInt();
        resultData = in.readString();
        resultExtras = in.readBundle(getClass().getClassLoader());
        ordered = in.readInt() != 0;
        sticky = in.readInt() != 0;
        abortBroadcast = in.readInt() != 0;
        token = in.readStrongBinder();
        sendingUser = in.readInt();
        flags = in.readInt();
        type = in.readInt();
    }

    /**
     * The original pending result in its own process; elsewhere one rebuilt from the carried state.
     */
    public BroadcastReceiver.PendingResult toPendingResult() {
        if (pendingResult == null) {
            pendingResult = new BroadcastReceiver.PendingResult(resultCode, resultData, resultExtras, type,
                    ordered, sticky, token, sendingUser, flags);
            if (abortBroadcast) {
                pendingResult.abortBroadcast();
            }
        }
        return pendingResult;
    }

    public BroadcastReceiver.PendingResult getPendingResult() {
        return toPendingResult();
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeInt(resultCode);
        dest.writeString(resultData);
        dest.writeBundle(resultExtras);
        dest.writeInt(ordered ? 1 : 0);
        dest.writeInt(sticky ? 1 : 0);
        dest.writeInt(abortBroadcast ? 1 : 0);
        dest.writeStrongBinder(token);
        dest.writeInt(sendingUser);
        dest.writeInt(flags);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParcelableComponent> CREATOR = new Creator<ParcelableComponent>() {
        @Override
        public ParcelableComponent createFromParcel(Parcel in) {
            return new ParcelableComponent(in);
        }

        @Override
        public ParcelableComponent[] newArray(int size) {
            return new ParcelableComponent[size];
        }
    };
}
