/*
 * Stand-in for the usage provider that the device hosts (authority
 * "com.sec.knox.switcher.knoxusage.knoxusageprovider"; the test host registers it). Each call is
 * recorded in android.os.PersonaDeviceState: "usage <method> <arg>" in calls and its bundle in
 * usageBundles.
 */
package com.sec.knox.switcher.knoxusage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersonaDeviceState;

public class UsageProviderStandIn extends ContentProvider {

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        PersonaDeviceState.calls.add("usage " + method + " " + arg);
        PersonaDeviceState.usageBundles.add(extras);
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
