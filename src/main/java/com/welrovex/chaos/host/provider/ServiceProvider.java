package com.welrovex.chaos.host.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.welrovex.chaos.host.ServiceRegistry;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.StubIntents;

/**
 * How the engine's processes reach the host services: a provider call "getService" with the
 * service's name answers its binder, looked up in the host's service registry.
 */
public class ServiceProvider extends ContentProvider {
    public static final String ACTIVITY = "activity";
    static final String KEY_BINDER = "binder";

    public static IBinder getService(String name) {
        Uri uri = Uri.parse("content://" + StubIntents.serviceProviderClass);
        Bundle result = CRuntime.hostContext.getContentResolver().call(uri, "getService", name, null);
        return result != null ? result.getBinder(KEY_BINDER) : null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("getService".equals(method)) {
            Bundle result = new Bundle();
            result.putBinder(KEY_BINDER, ServiceRegistry.getInstance().getService(arg));
            return result;
        }
        return null;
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
