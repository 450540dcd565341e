/*
 * Uses a content provider only as a startup hook. When Android creates it, onCreate passes the
 * Application to JPushActivityLifecycleCallbacks.register, and the query, insert, delete and
 * update calls are all refused.
 */
package com.jalderio.jpush;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class JPushInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Context context = getContext();
        Context appContext = context == null ? null : context.getApplicationContext();
        // Registration needs an Application instance, so a missing or non-Application context
        // skips it and reports that the provider did not start.
        if (!(appContext instanceof Application)) return false;
        JPushActivityLifecycleCallbacks.register((Application) appContext);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The provider serves no data, so every data operation throws, and getType reports no MIME
        // type.
        throw new UnsupportedOperationException("Initialization only");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Initialization only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Initialization only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Initialization only");
    }
}
