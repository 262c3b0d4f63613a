/*
 * Serves the message table through a content provider: a UriMatcher sorts each URI into the whole
 * table, one row addressed by its rowid, or the spec path, and each operation switches on that
 * code before handing the work to a database from DBHelper. On the row form a rowid match replaces
 * any selection the caller passed, insert accepts only the table URI, and call answers a row
 * count. A URI the matcher doesn't know ends in an IllegalArgumentException.
 */
package com.dranerio.local.message.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

/**
 * Answers MessageConstance's URIs over DBHelper's table. On MESSAGE_URI_SPEC the selection of a
 * query is a whole SQL statement, run as it is with the selection arguments.
 */
public class DBContentProvider extends ContentProvider {
    /**
     * Matched against SQLite's implicit rowid and bound to the number at the end of the URI, so on
     * the row form the caller's own selection is ignored.
     */
    private static final String ROW_ID_WHERE = "rowid=?";
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(MessageConstance.AUTHORITY, Columns.TABLE_NAME, MessageConstance.TABLE);
        // The # wildcard matches only digits, so the literal spec path below never reaches the row
        // case.
        uriMatcher.addURI(MessageConstance.AUTHORITY, Columns.TABLE_NAME + "/#", MessageConstance.TABLE_ID);
        uriMatcher.addURI(MessageConstance.AUTHORITY, Columns.TABLE_NAME + "/spec", MessageConstance.TABLE_SPEC);
    }

    private DBHelper dbHelper;

    @Override
    public boolean onCreate() {
        // The helper is made here and kept for the provider's life; each operation asks it for a
        // readable or writable database when it runs.
        dbHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case MessageConstance.TABLE:
                return db.query(Columns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            case MessageConstance.TABLE_ID:
                // A URI ending in /5 queries rowid=? with the single argument "5".
                return db.query(Columns.TABLE_NAME, projection, ROW_ID_WHERE, rowIdArgs(uri), null, null, sortOrder);
            case MessageConstance.TABLE_SPEC:
                // Projection and sort order are not used here; the statement text decides both.
                return db.rawQuery(selection, selectionArgs);
            default:
                throw unknown(uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != MessageConstance.TABLE) {
            throw unknown(uri);
        }
        long rowId = dbHelper.getWritableDatabase().insert(Columns.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 when the row is refused, and that becomes null instead
        // of a row URI; otherwise the answer is MESSAGE_URI with the new rowid appended.
        return rowId < 0 ? null : ContentUris.withAppendedId(MessageConstance.MESSAGE_URI, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case MessageConstance.TABLE:
                return db.delete(Columns.TABLE_NAME, selection, selectionArgs);
            case MessageConstance.TABLE_ID:
                return db.delete(Columns.TABLE_NAME, ROW_ID_WHERE, rowIdArgs(uri));
            // The spec URI serves only queries, so delete and update throw on it.
            default:
                throw unknown(uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case MessageConstance.TABLE:
                return db.update(Columns.TABLE_NAME, values, selection, selectionArgs);
            case MessageConstance.TABLE_ID:
                return db.update(Columns.TABLE_NAME, values, ROW_ID_WHERE, rowIdArgs(uri));
            default:
                throw unknown(uri);
        }
    }

    /**
     * METHOD_GET_ITEM_COUNT answers the number of rows in the table under KEY_ITEM_COUNT.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!MessageConstance.METHOD_GET_ITEM_COUNT.equals(method)) {
            // Any other method name goes to ContentProvider's own call, which returns null.
            return super.call(method, arg, extras);
        }
        Bundle result = new Bundle();
        result.putInt(MessageConstance.KEY_ITEM_COUNT,
                (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), Columns.TABLE_NAME));
        return result;
    }

    private static String[] rowIdArgs(Uri uri) {
        return new String[]{String.valueOf(ContentUris.parseId(uri))};
    }

    private static IllegalArgumentException unknown(Uri uri) {
        // Built and returned rather than thrown, so each switch can write throw unknown(uri),
        // which the compiler sees as ending the method.
        return new IllegalArgumentException("Unknown Uri: " + uri);
    }
}
