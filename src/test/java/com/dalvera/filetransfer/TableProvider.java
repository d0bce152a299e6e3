package com.dalvera.filetransfer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Test stand-in for the phone's MediaStore and contacts providers: rows inserted under a content
 * URI go into an in-memory SQLite table named after the URI's path, and queries run against it with
 * the caller's projection, selection and sort order.
 */
public class TableProvider extends ContentProvider {

    /** The MediaStore and contacts columns that the app reads. */
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY, _data, _display_name, datetaken, is_music, "
            + "display_name, data1";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that exists only as long as this provider.
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String table(Uri uri) {
        return "t_" + TextUtils.join("_", uri.getPathSegments());
    }

    private boolean exists(String table) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{table})) {
            return c.getCount() > 0;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A query before any insert under this URI gives an empty cursor with the asked columns
        // instead of an SQL error.
        if (!exists(table(uri))) return new MatrixCursor(projection);
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!exists(table(uri))) {
            // Created on the first insert. Every table has the same columns, so a value for any
            // other column makes the insert fail.
            db.execSQL("CREATE TABLE " + table(uri) + " (" + COLUMNS + ")");
        }
        // SQLiteDatabase.insert returns -1 on failure, and the returned URI then ends in -1.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes and updates change nothing here and report zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
