package com.welrovex.chaos.host.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.StubIntents;

/**
 * The host's stand-in for a cloned app's provider: a uri of the app's authority is rewritten to
 * this provider (content://&lt;proxy&gt;/&lt;authority&gt;/&lt;path&gt;), which hands each call on to the
 * original uri.
 */
public class InnerProviderProxy extends ContentProvider {

    public static Uri wrapUri(String authority, Uri uri) {
        Uri.Builder builder = uri.buildUpon().authority(StubIntents.innerProviderProxyClass).path(authority);
        for (String segment : uri.getPathSegments()) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    static Uri unwrapUri(Uri uri) {
        Uri.Builder builder = uri.buildUpon().authority(uri.getPathSegments().get(0)).path(null);
        for (String segment : uri.getPathSegments().subList(1, uri.getPathSegments().size())) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return CRuntime.hostContext.getContentResolver().query(unwrapUri(uri), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return CRuntime.hostContext.getContentResolver().getType(unwrapUri(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = CRuntime.hostContext.getContentResolver().insert(unwrapUri(uri), values);
        return result != null ? wrapUri(result.getAuthority(), result) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return CRuntime.hostContext.getContentResolver().delete(unwrapUri(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return CRuntime.hostContext.getContentResolver().update(unwrapUri(uri), values, selection, selectionArgs);
    }

    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        return CRuntime.hostContext.getContentResolver().call(authority, method, arg, extras);
    }
}
