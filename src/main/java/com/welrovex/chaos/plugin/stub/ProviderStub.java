package com.welrovex.chaos.plugin.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugclient.Config;

/**
 * Provider of stub process ":p&lt;n&gt;" (authority "&lt;host&gt;.plugin_provider_&lt;n&gt;"). Calling it
 * starts the process; "initProcess" records the package and process it runs ("stub.package",
 * "stub.process") and answers the process id and the process's client binder.
 */
public class ProviderStub extends ContentProvider {
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"initProcess".equals(method)) {
            return null;
        }
        Config.initWithPackage(CRuntime.uid, extras.getString("stub.package"), extras.getString("stub.process"));
        Bundle result = new Bundle();
        result.putInt("stub.pid", Process.myPid());
        result.putBinder("stub.plugin.client", Config.getInstance().asBinder());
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

    public static class P0 extends ProviderStub {
    }

    public static class P1 extends ProviderStub {
    }

    public static class P2 extends ProviderStub {
    }
}
