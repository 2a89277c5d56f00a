/*
 * Lists the device's music files from MediaStore through a cursor loader and shows them in a
 * fast-scrolling list. Tapping a row plays that song through the shared MusicPlayer, reports it as
 * a SongsBean to musicSelectedListener, and pops this fragment off the back stack. The back icon
 * pops the fragment without choosing anything. The adapter starts empty and receives its cursor
 * from the loader callbacks.
 */
package com.zaldedex;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaldedex.adapters.SongListAdapter;
import com.zaldedex.bean.SongsBean;
import com.zaldedex.util.MusicPlayer;

public class MusicListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView mMusicLV;
    private SongListAdapter mSongsAdapter;
    private MusicPlayer mMusicPlayer;
    /**
     * Must be set before a row is tapped, because the click handler calls it without a null check.
     */
    public MusicSelectedListener musicSelectedListener;

    private MusicListFragment() {
    }

    /**
     * Construction goes through this factory because the constructor is private.
     */
    public static MusicListFragment newInstance() {
        MusicListFragment fragment = new MusicListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with no cursor; rows appear once onLoadFinished swaps in the loader's cursor.
        mSongsAdapter = new SongListAdapter(mZaldedexActivity,null);
        mMusicPlayer = MusicPlayer.getInstance(mApplicationContext);
    }

    @Override
    protected void initViews(View rootView) {

        mMusicLV = rootView.findViewById(R.id.lv_songs);
        mMusicLV.setFastScrollEnabled(true);
        mMusicLV.setAdapter(mSongsAdapter);
        rootView.findViewById(R.id.iv_song_list_back).setOnClickListener(this);
        // Loader id 0 with this fragment as the callbacks; onCreateLoader defines the query.
        getLoaderManager().initLoader(0, null, this);
        mMusicLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = mSongsAdapter.getCursor();
                // If the position cannot be reached, the tap does nothing.
                if (cursor.moveToPosition(position)) {
                    Log.w("MUSICLIST", "audio id: " + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                    Log.w("MUSICLIST", "title key: " + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE_KEY)));
                    // Plays the file at the DATA path and passes the list position and total row
                    // count along with the title.
                    mMusicPlayer.playSelectedSong(position, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)),
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)), cursor.getCount());
                    // The title fills the first three fields, followed by the artist and the
                    // MediaStore _ID.
                    SongsBean songsBean = new SongsBean(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                    // The listener gets the song before this fragment pops itself.
                    musicSelectedListener.musicSelected(songsBean);
                    removeThisFragment();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        removeThisFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_list, container, false);
    }

    /**
     * Pops the most recent back-stack entry, which the tap and the back icon both rely on to close
     * this list.
     */
    public void removeThisFragment() {
        getFragmentManager().popBackStack();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows with IS_MUSIC not equal to 0 are returned, sorted by title with localized
        // ascending collation. Every column the click handler reads must be in this projection, or
        // getColumnIndexOrThrow throws.
        return new CursorLoader(mZaldedexActivity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.TITLE_KEY,
                        MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.IS_MUSIC + " != ?",
                new String[]{Integer.toString(0)}, MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hands the freshly loaded cursor to the adapter so the list shows the new rows.
        mSongsAdapter.swapCursor(data);
        mSongsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mSongsAdapter.swapCursor(null);
        mSongsAdapter.notifyDataSetChanged();
    }
}
