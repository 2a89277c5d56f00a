/*
 * Carries one song's title, artist, name, file path and media id, and can be written to and read
 * back from a parcel. SceneBean holds one, written as a nested parcelable, to attach a song to a
 * scene.
 */
package com.zaldedex.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SongsBean implements Parcelable {
    public static final Creator<SongsBean> CREATOR = new Creator<SongsBean>() {
        @Override
        public SongsBean createFromParcel(Parcel in) {
            return new SongsBean(in);
        }

        @Override
        public SongsBean[] newArray(int size) {
            return new SongsBean[size];
        }
    };
    private String mSongArtist;
    private long mSongId;
    private String mSongName;
    private String mSongPath;
    private String mSongTitle;

    /**
     * The arguments come in the order title, path, name, artist, id, which differs from the parcel
     * order, so callers must match this signature.
     */
    public SongsBean(String songTitle, String songPath, String songName, String songArtist, long songId) {
        this.mSongTitle = songTitle;
        this.mSongPath = songPath;
        this.mSongName = songName;
        this.mSongArtist = songArtist;
        this.mSongId = songId;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public SongsBean(Parcel in) {
        mSongArtist = in.readString();
        mSongId = in.readLong();
        mSongName = in.readString();
        mSongPath = in.readString();
        mSongTitle = in.readString();
    }

    public String getTitleAndArtistString() {
        // Plain string joining, so a null field appears as "null"; a title of "Song" with a null
        // artist gives "Song - null".
        return mSongTitle + " - " + mSongArtist;
    }

    public String getSongArtist() {
        return mSongArtist;
    }

    public long getSongId() {
        return mSongId;
    }

    public String getSongName() {
        return mSongName;
    }

    public String getSongPath() {
        return mSongPath;
    }

    public String getSongTitle() {
        return mSongTitle;
    }

    public void setSongArtist(String songArtist) {
        mSongArtist = songArtist;
    }

    public void setSongId(long songId) {
        mSongId = songId;
    }

    public void setSongName(String songName) {
        mSongName = songName;
    }

    public void setSongPath(String songPath) {
        mSongPath = songPath;
    }

    public void setSongTitle(String songTitle) {
        mSongTitle = songTitle;
    }

    public int describeContents() {
        return 0;
    }


    /**
     * Written as artist, id, name, path, title; the Parcel constructor reads the same order.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mSongArtist);
        parcel.writeLong(mSongId);
        parcel.writeString(mSongName);
        parcel.writeString(mSongPath);
        parcel.writeString(mSongTitle);
    }
}
