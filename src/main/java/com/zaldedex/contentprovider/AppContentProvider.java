/*
 * Each call turns its uri into a table name with getTable, which throws IllegalArgumentException
 * for any other uri, and then hands the SQL work to the AppDatabase instance taken in onCreate.
 * Writes notify the caller's uri only when something changed, and query registers that same uri on
 * the cursor it returns, so writes and cursors meet on identical uris.
 */
package com.zaldedex.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.zaldedex.database.AppDatabase;

/**
 * Serves the scene and quick color tables of AppDatabase. Every insert, update and delete notifies
 * the table's uri, and query cursors watch it, so CursorLoaders reload after each change.
 */
public class AppContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.zaldedex.contentprovider";
    public static final Uri CONTENT_URI_SCENE = Uri.parse("content://" + AUTHORITY + "/" + AppDatabase.Table.SCENE);
    public static final Uri CONTENT_URI_QUICK_COLOR = Uri.parse("content://" + AUTHORITY + "/" + AppDatabase.Table.QUICK_COLOR);

    private static final int SCENE = 1;
    private static final int QUICK_COLOR = 2;
    /**
     * Only the bare table paths match; a uri with a row id appended, as insert returns, gives
     * NO_MATCH and is rejected by getTable.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, AppDatabase.Table.SCENE, SCENE);
        sUriMatcher.addURI(AUTHORITY, AppDatabase.Table.QUICK_COLOR, QUICK_COLOR);
    }

    private AppDatabase mAppDatabase;

    @Override
    public boolean onCreate() {
        // Every other method uses this instance, so it must be set here before any call.
        mAppDatabase = AppDatabase.getInstance(getContext());
        return true;
    }

    /**
     * The sort order goes last in the SQL as ORDER BY, so a sort order like "_id LIMIT 1" also
     * limits the rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No GROUP BY or HAVING; selection and selectionArgs go to SQLite as given, and an unknown
        // uri throws before any query runs.
        Cursor cursor = mAppDatabase.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Registered on the uri the caller passed, so only notifications sent for that uri reach
        // this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * @return the uri of the new row, or null when the insert failed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mAppDatabase.insertQuery(values, getTable(uri));
        // A -1 id counts as failure: no notification is sent and the caller gets null.
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Example: id 7 on CONTENT_URI_SCENE returns that uri with /7 appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mAppDatabase.delete(getTable(uri), selection, selectionArgs);
        // A delete that matched no rows sends no notification; update below does the same.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mAppDatabase.updateQuery(values, getTable(uri), selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Table name for a content uri of this provider.
     */
    private String getTable(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case SCENE:
                return AppDatabase.Table.SCENE;
            case QUICK_COLOR:
                return AppDatabase.Table.QUICK_COLOR;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }
}
