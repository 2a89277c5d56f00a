package com.zaldedex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Single shared SQLiteOpenHelper for the scene and quick color tables. Every schema version bump
 * runs onUpgrade, which drops both tables.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static AppDatabase sAppDbHelper;
    /**
     * Database Name.
     */
    public static final String DATABASE_NAME = "lumenplayappdb";
    /**
     * Database Version.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * @return App Database instance.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        // Synchronized so concurrent first calls create only one helper. Only the context from the
        // first call is kept; later contexts are ignored.
        if (sAppDbHelper == null) {
            sAppDbHelper = new AppDatabase(context);
        }
        return sAppDbHelper;
    }

    /**
     * Database Constructor.
     *
     * @param context context to be accessed.
     */
    private AppDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the number of rows removed. Unlike insertQuery and updateQuery, SQLite errors are
     * not caught here.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {

        SQLiteDatabase myWDatabase = this.getWritableDatabase();
        return myWDatabase.delete(table, whereClause, whereArgs);

    }

    /**
     * create Query class for performing Insert into sqlite.
     *
     * @param contentValues Key value pair object which we want to insert into sqlite db.
     * @param tablename     Table name into which we have to insert contentValues.
     * @return row id of the inserted row, or -1 on failure.
     */
    public long insertQuery(final ContentValues contentValues, final String tablename) throws SQLException {
        // Stays -1 when the insert fails or a SQLiteException is caught, so callers cannot tell
        // the two cases apart.
        long rowId = -1;
        try {
            SQLiteDatabase myWDatabase = this.getWritableDatabase();
            rowId = myWDatabase.insert(tablename, null, contentValues);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rowId;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("onCreate","onCreate");
        db.execSQL(CREATE_TABLE_SCENE);
        db.execSQL(CREATE_TABLE_QUICK_COLORS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("onUpgrade","onUpgrade");
        // Any version change discards all stored scenes and quick colors. onCreate then recreates
        // both tables empty.
        db.execSQL("DROP TABLE IF EXISTS " + Table.SCENE);
        db.execSQL("DROP TABLE IF EXISTS " + Table.QUICK_COLOR);

        // Create tables again
        onCreate(db);
    }

    public int updateQuery(final ContentValues contentValues, final String tableName, final String whereClause, final String[] whereArgs) {
        // -1 means an exception was caught. 0 means no row matched whereClause.
        int updatedRows = -1;
        try {
            SQLiteDatabase myWDatabase = getWritableDatabase();
            updatedRows = myWDatabase.update(tableName, contentValues, whereClause, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return updatedRows;
    }

    /**
     * implements Table Interface entry present for each table.
     */
    public interface Table {

        /**
         * Entry for SCENE table.
         */
        String SCENE = "scene";
        String QUICK_COLOR = "quick_color";
    }

    /**
     * implements Column interface to define common column names.
     */
    public interface Column {

        /**
         * Primary ID column name of the SCENE table.
         */
        String _ID = "_id";
        String SCENE_NAME = "scene_name";
        /**
         * The names must stay "color" followed by 1 to 8, because
         * AppUtilMethods.setSceneChangesInDB builds these keys by string concatenation.
         */
        String COLOR1 = "color1";
        String COLOR2 = "color2";
        String COLOR3 = "color3";
        String COLOR4 = "color4";
        String COLOR5 = "color5";
        String COLOR6 = "color6";
        String COLOR7 = "color7";
        String COLOR8 = "color8";
        String FUNCTION = "function";
        String MUSIC = "music";
        String BRIGHTNESS = "brightness";
        String SPEED = "speed";
        String DIRECTION = "direction";
        String COLOR = "color";
        String LOCKED = "locked";
    }

    /**
     * String for creating scene table
     */
    private static final String CREATE_TABLE_SCENE = "CREATE TABLE " + Table.SCENE + "("
            + Column._ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
            + Column.SCENE_NAME + " VARCHAR NOT NULL , "
            + Column.COLOR1 + " INTEGER DEFAULT 0, "
            + Column.COLOR2 + " INTEGER DEFAULT 0, "
            + Column.COLOR3 + " INTEGER DEFAULT 0, "
            + Column.COLOR4 + " INTEGER DEFAULT 0, "
            + Column.COLOR5 + " INTEGER DEFAULT 0, "
            + Column.COLOR6 + " INTEGER DEFAULT 0, "
            + Column.COLOR7 + " INTEGER DEFAULT 0, "
            + Column.COLOR8 + " INTEGER DEFAULT 0, "
            + Column.FUNCTION + " INTEGER , "
            + Column.MUSIC + " VARCHAR , "
            + Column.BRIGHTNESS + " INTEGER , "
            + Column.SPEED + " INTEGER , "
            + Column.DIRECTION + " INTEGER , "
            + Column.LOCKED + " INTEGER DEFAULT 0)";

    /**
     * One quick color per row. Ids come from AUTOINCREMENT, so they are not reused after deletes.
     */
    private static final String CREATE_TABLE_QUICK_COLORS = "CREATE TABLE " + Table.QUICK_COLOR + "("
            + Column._ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
            + Column.COLOR + " INTEGER DEFAULT 0)";
}
