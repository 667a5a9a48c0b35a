// Part of the stand-in providers of this folder (EdoCalendarProvider, EdoContactsProvider): what both
// share, an in-memory SQLite database built by the statements of the subclass's schema, a null
// getType, and helpers for selections and the sync adapter flag.
package com.sytevia.stubprovider;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

abstract class EdoMemoryProvider extends ContentProvider {
    private final String[] schema;
    protected SQLiteOpenHelper helper;

    protected EdoMemoryProvider(String[] schema) {
        this.schema = schema;
    }

    @Override
    public boolean onCreate() {
        // No file name: the database lives in memory for the provider's lifetime.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : schema) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    protected static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

    protected static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    protected static String[] concat(String[] a, String[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
