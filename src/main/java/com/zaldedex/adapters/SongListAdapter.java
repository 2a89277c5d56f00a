/*
 * Binds a cursor of device audio tracks to list rows showing the title, artist and an album-art
 * thumbnail, and provides letter sections for fast scrolling. Each row's art is requested by a
 * content URI built from the track id and is loaded asynchronously by the Universal Image Loader
 * singleton, which the constructor configures with memory and disk caching. An AlphabetIndexer
 * over cursor column 0 answers the section queries, and swapCursor hands each new cursor to it so
 * that those answers follow the rows on screen. createAlbumThumbnail decodes the same art
 * synchronously into a bitmap.
 */
package com.zaldedex.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.zaldedex.R;
import com.zaldedex.views.CustomFontTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.FileDescriptor;

public class SongListAdapter extends CursorAdapter implements SectionIndexer {

    static final BitmapFactory.Options BITMAP_OPTIONS;
    static {
        BITMAP_OPTIONS = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, so each decoded thumbnail
        // takes half the memory, at the cost of its alpha channel.
        BITMAP_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
        BITMAP_OPTIONS.inDither = false;
    }
    private LayoutInflater mInflator;
    private ContentResolver mContentResolver;
    private ImageLoader mImageLoader;
    private AlphabetIndexer mAlphabetIndexer;


    public SongListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        // Sections are a space followed by A to Z, taken from column 0, so the cursor's first
        // column must be the one the list is sorted by; section 1 is "A", and
        // getPositionForSection(1) gives the first row filed under A.
        mAlphabetIndexer = new AlphabetIndexer(cursor, 0, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        mAlphabetIndexer.setCursor(cursor);
        mContentResolver = context.getContentResolver();

        // UNIVERSAL IMAGE LOADER SETUP
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(defaultOptions).build();

        mImageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton, so this configuration applies to every user of
        // ImageLoader in the app, not just this adapter.
        ImageLoader.getInstance().init(config);
        // END - UNIVERSAL IMAGE LOADER SETUP

        mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Create Album Thumbnail BITMAP
    public Bitmap createAlbumThumbnail(long songId) {
        Bitmap bitmap = null;
        Uri albumArtUri = Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
        ParcelFileDescriptor parcelFileDescriptor;
        try {
            parcelFileDescriptor = mContentResolver.openFileDescriptor(albumArtUri, "r");
            // When the track has no art, the open yields null or throws, and the method returns
            // null in either case.
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, BITMAP_OPTIONS);
                parcelFileDescriptor.close();
            }
        }
        catch (Exception e)
        {

        }
        return bitmap;
    }

    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.mSongNameTV.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        viewHolder.mSongArtistNameTv.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));

        Log.e("path ", "--> " + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
        // Clears the recycled row's previous art first, so an older track's picture isn't shown
        // while the new one loads.
        viewHolder.mSongThumbnailIV.setImageBitmap(null);
        // The same per-track album-art URI that createAlbumThumbnail builds, passed as a string so
        // the loader can fetch and cache it in the background.
        mImageLoader.displayImage(Uri.parse("content://media/external/audio/media/" + cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)) + "/albumart").toString(), viewHolder.mSongThumbnailIV);
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflator.inflate(R.layout.row_songs_list,parent, false);
        // Each row stores its ViewHolder as its tag, and bindView relies on that tag being
        // present.
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public Object[] getSections() {
        return mAlphabetIndexer.getSections();
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // The indexer must point at the same cursor the list shows, or section positions would
        // refer to the old rows.
        mAlphabetIndexer.setCursor(c);
        return super.swapCursor(c);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mAlphabetIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mAlphabetIndexer.getSectionForPosition(position);
    }

    /**
     * Holds a row's child views, looked up once when the row is inflated.
     */
    static class ViewHolder {
        CustomFontTextView mSongNameTV, mSongArtistNameTv;
        ImageView mSongThumbnailIV;

        public ViewHolder(View view) {
            mSongNameTV = view.findViewById(R.id.tv_songs_list_item_name);
            mSongArtistNameTv = view.findViewById(R.id.tv_songs_artist);
            mSongThumbnailIV = view.findViewById(R.id.iv_song_thumb);
        }
    }
}
