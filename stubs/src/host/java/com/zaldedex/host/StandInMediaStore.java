// Stand-in for Android's MediaStore audio provider (authority "media"), which Robolectric does not
// serve: a few songs in an in-memory SQLite table, their files declared to the host's media player.
package com.zaldedex.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * MediaStore's audio table in the host, answering queries on
 * content://media/external/audio/media with the columns the app reads (_id, title, artist, _data,
 * title_key, is_music, _display_name, duration). The songs have no cover: opening one fails, as
 * on a device without album art.
 * <p>
 * Use: {@code StandInMediaStore.install();} before the app queries MediaStore.
 */
public class StandInMediaStore extends ContentProvider {

    /** Song length the host's media player plays, in ms. */
    private static final int DURATION = 180000;

    /** _id, title, artist, _data, is_music; the last row is a ringtone, not music. */
    private static final Object[][] ROWS = {
            {11, "Blue Morning", "The Lanterns", "/sdcard/Music/blue_morning.mp3", 1},
            {12, "City Lights", "Nora Vale", "/sdcard/Music/city_lights.mp3", 1},
            {13, "Amber Sky", "Nora Vale", "/sdcard/Music/amber_sky.mp3", 1},
            {14, "Ping", "System", "/system/media/audio/ringtones/ping.ogg", 0},
    };

    private SQLiteDatabase mDatabase;

    /**
     * Registers the provider for MediaStore's authority and declares the songs' files to the host's
     * media player.
     */
    public static void install() {
        for (Object[] row : ROWS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) row[3]),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT,"
                + " _data TEXT, title_key TEXT, is_music INTEGER, _display_name TEXT, duration INTEGER)");
        for (Object[] row : ROWS) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media._ID, (Integer) row[0]);
            values.put(MediaStore.Audio.Media.TITLE, (String) row[1]);
            values.put(MediaStore.Audio.Media.ARTIST, (String) row[2]);
            values.put(MediaStore.Audio.Media.DATA, (String) row[3]);
            // title_key is just the lowercased title here, while MediaStore builds the key with
            // its own key function.
            values.put(MediaStore.Audio.Media.TITLE_KEY, ((String) row[1]).toLowerCase());
            values.put(MediaStore.Audio.Media.IS_MUSIC, (Integer) row[4]);
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, ((String) row[3]).substring(((String) row[3]).lastIndexOf('/') + 1));
            values.put(MediaStore.Audio.Media.DURATION, DURATION);
            mDatabase.insert("audio", null, values);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored, so an item uri such as .../audio/media/11 returns every row;
        // MediaStore would return only that song.
        return mDatabase.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given here, whereas MediaStore names one for its audio uris.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null comes back, unlike MediaStore, which adds the row and returns
        // its uri.
        return null;
    }

    /** Removes songs, as when their files are deleted from the device. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabase.delete("audio", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
