package com.welrovex.chaos.host.account;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One account kept by AccountManagerService, as it is stored in the account list file.
 */
public class AccountEntry implements Parcelable {
    public String name;
    public String type;
    public String password;
    public String previousName;
    public long lastAuthenticatedTime;
    public Map<String, String> authTokens = new HashMap<String, String>();
    public Map<String, String> userData = new HashMap<String, String>();
    public Map<String, Integer> visibility = new HashMap<String, Integer>();

    public AccountEntry(Account account) {
        name = account.name;
        type = account.type;
    }

    @SuppressWarnings("unchecked")
    AccountEntry(Parcel in) {
        name = in.readString();
        type = in.readString();
        password = in.readString();
        previousName = in.readString();
        lastAuthenticatedTime = in.readLong();
        ClassLoader loader = AccountEntry.class.getClassLoader();
        in.readMap(authTokens, loader);
        in.readMap(userData, loader);
        in.readMap(visibility, loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(password);
        dest.writeString(previousName);
        dest.writeLong(lastAuthenticatedTime);
        dest.writeMap(authTokens);
        dest.writeMap(userData);
        dest.writeMap(visibility);
    }

    public static final Creator<AccountEntry> CREATOR = new Creator<AccountEntry>() {
        @Override
        public AccountEntry createFromParcel(Parcel in) {
            return new AccountEntry(in);
        }

        @Override
        public AccountEntry[] newArray(int size) {
            return new AccountEntry[size];
        }
    };
}
