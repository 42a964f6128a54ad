package com.welrovex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.welrovex.dkplat.member.MemberInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host platform app com.welrovex.dkplat, whose provider
 * content://com.welrovex.dkplat.PluginProvider the splash screen calls. The platform app is not
 * part of this project: the stand-in sets no start password ("pwd" answers empty) and answers
 * "getMemberInfo" with a non-member (status 0, vipLevel 0, expired a day ago). It never answers a
 * paid member. Each call's method is recorded in calls.
 */
public class HostPlatformProvider extends ContentProvider {
    public static final String AUTHORITY = "com.welrovex.dkplat.PluginProvider";
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        calls.add(method);
        Bundle result = new Bundle();
        if ("pwd".equals(method)) {
            result.putString("data", "");
        } else if ("getMemberInfo".equals(method)) {
            MemberInfo info = new MemberInfo();
            info.setStatus(0);
            info.setType(1);
            info.setVipLevel(0);
            info.setExpireTime(System.currentTimeMillis() - 86400000L);
            Parcel parcel = Parcel.obtain();
            info.writeToParcel(parcel, 0);
            result.putByteArray("data", parcel.marshall());
            parcel.recycle();
        } else {
            return null;
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
