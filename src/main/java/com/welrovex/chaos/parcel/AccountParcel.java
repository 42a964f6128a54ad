package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An account as the account service lists it to the cloned app: name, type and whether it is one
 * of the real device's accounts (fromHost) rather than one kept inside the virtual space.
 */
public class AccountParcel implements Parcelable {
    public String name;
    public String type;
    public boolean fromHost;

    public AccountParcel(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeInt(fromHost ? 1 : 0);
    }

    public static final Creator<AccountParcel> CREATOR = new Creator<AccountParcel>() {
        @Override
        public AccountParcel createFromParcel(Parcel in) {
            AccountParcel parcel = new AccountParcel(in.readString(), in.readString());
            parcel.fromHost = in.readInt() != 0;
            return parcel;
        }

        @Override
        public AccountParcel[] newArray(int size) {
            return new AccountParcel[size];
        }
    };
}
