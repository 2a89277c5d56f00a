/*
 * Plays songs from the media library with a MediaPlayer and drives a music visualizer effect on
 * every device connected through ZaldedexManager, using the audio's loudness. One shared instance
 * holds the current song index, path, name, total count and paused offset. playSelectedSong or
 * prepareSong fill these in, and playSong loads the path, sets up each device through
 * prepareDevice and starts a Handler loop. Every 50 ms that loop turns the Visualizer waveform
 * into an intensity byte for the devices. When a song ends, onCompletion picks the next index by
 * mode, looks that song up in MediaStore by title order and calls playSong again.
 */
package com.zaldedex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.zaldedex.MeterTable;
import com.lanviro.libZaldedex.ZaldedexDevice;
import com.lanviro.libZaldedex.ZaldedexManager;
import com.lanviro.libZaldedex.ZaldedexTypes;

import java.io.IOException;
import java.util.List;
import java.util.Random;

/**
 * Media Player Class
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener {

    protected Fragment mCurrentFragment;
    private int mCurrentSongIndex = 0;
    /**
     * Volatile so that the unsynchronized first null check in getInstance sees a fully built
     * instance published by another thread.
     */
    private static volatile MusicPlayer sMusicPlayer;
    /**
     * Runs the polling loop posted by playSong; onCompletion and playSong clear it so only one
     * loop runs at a time.
     */
    private Handler mHandler;
    /**
     * Bound for the wraparound in DEFAULT mode and for the random pick in RANDOM mode, so it must
     * be above zero before a RANDOM completion.
     */
    private int mTotalSongsCount;
    private String mCurrentSongPath;
    private Context mContext;
    private ContentResolver mContentResolver;
    private MediaPlayer mMediaPlayer;
    private String mSongName;
    private Visualizer mVisualizer;
    private MeterTable meterTable;
    /**
     * Playback offset in milliseconds saved by pauseSong; zero means start from the beginning.
     */
    private int currentPosition = 0;
    final byte[] val = {(byte)0xe4, (byte)0xe5, (byte)0x9e, (byte)0x3c, (byte)0xf1, (byte)0xd8, (byte)0xaa, (byte)0x80, (byte)0x88, (byte)0xec};

    private MediaPlayerMode mMediaPlayerMode = MediaPlayerMode.DEFAULT;
    private MediaPlayerState mMediaPlayerState = MediaPlayerState.DEFAULT;
    /**
     * Only decides whether intensity bytes are sent to devices; the waveform is still read and
     * measured while it is false.
     */
    private boolean mIsMusicScreenSelected = true;

    public boolean isIsMusicScreenSelected() {
        return mIsMusicScreenSelected;
    }

    public void setIsMusicScreenSelected(boolean isMusicScreenSelected) {
        mIsMusicScreenSelected = isMusicScreenSelected;
    }

    /**
     * Media Play State
     */
    public enum MediaPlayerState {
        DEFAULT, PLAY, PAUSE

    }

    public MediaPlayerState getMediaPlayerState() {
        return mMediaPlayerState;
    }

    public void setMediaPlayerState(MediaPlayerState mediaPlayerState) {
        this.mMediaPlayerState = mediaPlayerState;
    }

    public MediaPlayerMode getMediaPlayerMode() {
        return mMediaPlayerMode;
    }

    public void setMediaPlayerMode(MediaPlayerMode mediaPlayerMode) {
        this.mMediaPlayerMode = mediaPlayerMode;
    }

    public enum MediaPlayerMode {
        DEFAULT, RANDOM, REPEAT
    }

    /**
     * Private so that instances come only from getInstance, which also calls init.
     */
    private MusicPlayer(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * return the single instance of MusicPlayer class
     */
    public static MusicPlayer getInstance(Context context) {
        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // check stops two racing threads from each building one; the Context of the first call is
        // the one kept.
        if (sMusicPlayer == null) {
            synchronized (MusicPlayer.class) {
                if (sMusicPlayer == null) {
                    sMusicPlayer = new MusicPlayer(context);
                    sMusicPlayer.init();
                }
            }
        }
        return sMusicPlayer;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The Visualizer is released so that the prepared callback in playSong builds a new one
        // for the next song.
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
        }
        mVisualizer = null;
        // Stops the polling loop before playSong posts a new one.
        mHandler.removeCallbacksAndMessages(null);
        switch (mMediaPlayerMode) {
            case DEFAULT:
                // Wraps to the first song after the last, e.g. with 5 songs index 4 becomes 0.
                if (mCurrentSongIndex < (mTotalSongsCount - 1)) {
                    mCurrentSongIndex++;
                } else {
                    mCurrentSongIndex = 0;
                }
                String[] columns = new String[]{
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media._ID,
                };
                // LIMIT 1 OFFSET in the sort clause fetches only the row at mCurrentSongIndex in
                // title order among entries whose IS_MUSIC is not 0, so the index must match that
                // same ordering.
                Cursor cursor = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        columns, android.provider.MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{
                                Integer.toString(0)}, MediaStore.Audio.Media.TITLE
                                + " COLLATE LOCALIZED ASC LIMIT 1 OFFSET " + mCurrentSongIndex);

                // With no matching row, path and name keep their old values and the same song
                // plays again.
                if (cursor != null && cursor.moveToFirst()) {
                    mCurrentSongPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    mSongName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                }
                if (cursor != null)
                    cursor.close();
                break;
            case RANDOM:
                Random rand = new Random();
                // Random.nextInt throws IllegalArgumentException for a bound of zero or less.
                mCurrentSongIndex = rand.nextInt(mTotalSongsCount);
                String[] randomColumns = new String[]{
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media._ID,
                };
                Cursor randomCursor = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        randomColumns, android.provider.MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{
                                Integer.toString(0)}, MediaStore.Audio.Media.TITLE
                                + " COLLATE LOCALIZED ASC LIMIT 1 OFFSET " + mCurrentSongIndex);

                if (randomCursor != null && randomCursor.moveToFirst()) {
                    mCurrentSongPath = randomCursor.getString(randomCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    mSongName = randomCursor.getString(randomCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                }
                if (randomCursor != null)
                    randomCursor.close();
                break;
            // REPEAT lands here with the path unchanged, so the same song restarts; since playSong
            // sets REPEAT, this is the branch taken unless the mode is changed after it.
            default:
                break;
        }
        // The next song, or the same one again, starts from its beginning.
        currentPosition = 0;
        playSong();
    }

    /**
     * Initialize class data.
     */
    public void init() {
        // A Handler built with no Looper argument binds to the calling thread's Looper, so the
        // first getInstance call must come from a thread that has one, such as the main thread.
        mHandler = new Handler();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(this);
        meterTable = new MeterTable();
    }

    /**
     * Used pause the media player
     */
    public void pauseSong() {

        // Saves the offset before pausing so a later playSong can seek back to it.
        if ((mMediaPlayer.isPlaying()) && (mMediaPlayer != null)) {
            currentPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
        }
        // The state becomes PAUSE even when nothing was playing.
        mMediaPlayerState = MediaPlayerState.PAUSE;
    }

    /**
     * To Play the song selected by user from library
     */
    public void playSelectedSong(int index, String path, String songName, int songsCount) {
        this.mCurrentSongIndex = index;
        this.mCurrentSongPath = path;
        this.mTotalSongsCount = songsCount;
        this.mSongName = songName;
        this.currentPosition = 0;
        mMediaPlayerState = MediaPlayerState.PLAY;
        playSong();
    }

    /**
     * To Prepare to the song selected by user from library
     */
    public void prepareSong(int index, String path, String songName, int songsCount) {
        // A paused offset belongs to the song it was taken from.
        if (!TextUtils.equals(path, mCurrentSongPath))
            this.currentPosition = 0;
        // Only stores the selection; nothing plays until playSong is called.
        this.mCurrentSongIndex = index;
        this.mCurrentSongPath = path;
        this.mTotalSongsCount = songsCount;
        this.mSongName = songName;
    }

    /**
     * Play the selected Song.
     */
    public void playSong() {
        Log.e(mCurrentSongIndex + "----Path->" + mCurrentSongPath, "Song Name--->" + mSongName);
        try {

            // Devices are read once here, so the polling loop keeps sending to this list until the
            // next playSong.
            final List<ZaldedexDevice> devices = ZaldedexManager.getInstance().getConnectedDevices();

            // prepareDevice blocks the caller with sleeps; it runs here and again after the try
            // block, so each playSong waits twice.
            prepareDevice();

            // MediaPlayer accepts setDataSource only in its idle state, which reset returns it to
            // from any earlier song.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mCurrentSongPath);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    // This resumes from the offset saved by pauseSong when that offset is above
                    // zero; choosing another song or a completion sets it back to zero.
                    if (currentPosition > 0) {
                        mMediaPlayer.seekTo(currentPosition);
                    }
                    mMediaPlayer.start();
                    mMediaPlayerState = MediaPlayerState.PLAY;
                    if (mVisualizer == null) {
                        mVisualizer = new Visualizer(0);
                        int samplingRate = mVisualizer.getSamplingRate();
                        // getSamplingRate returns milliHertz, so 44100000 gives 44100000 / 1000000
                        // = 44 by integer division, then 44 * 33 / 8 = 181.
                        mVisualizer.setCaptureSize(samplingRate / 1000000 * 33 / 8);
                        mVisualizer.setEnabled(true);
                    }
                }
            });
            // A paused song's polling loop still runs; it is replaced here, not joined by a second.
            mHandler.removeCallbacksAndMessages(null);
            // While the player is playing, each run reads one waveform, reduces it to a level byte
            // and reposts itself after 50 ms.
            mHandler.post(new Runnable() {
                private int index;

                @Override
                public void run() {

                    try {
                        if (mMediaPlayer.isPlaying()) {

                            int captureSize = mVisualizer.getCaptureSize();
                            byte[] property = new byte[2];
                            // Byte 0 names the property by its ordinal and byte 1 carries the
                            // value.
                            property[0] = (byte) ZaldedexTypes.LpyMusicVisualizerPropertyEnum.LpyMusicVisualizerProperty_SetIntensity.ordinal();
                            byte bytes[] = new byte[captureSize];
                            mVisualizer.getWaveForm(bytes);
                            double meanDecibels = 0.0;
                            byte new_level = 0;
                            // Average level of the waveform in decibels relative to 128
                            for (byte b : bytes) {
                                // Masking gives 0..255 with silence at 128, so each sample becomes
                                // its signed distance from 128, -128..127, before the zero check.
                                double value = (b & 0xFF) - 128;
                                // A sample at exactly 128 would give log10(0), negative infinity,
                                // and spoil the mean; 1 gives log10(1/128), about -42.1 dB.
                                if (value == 0) {
                                    value += 1;
                                }
                                double height = Math.abs(value) / 128.0;
                                // Each sample adds between about -42.1 dB, near silence, and about
                                // -0.07 dB for 127/128, full scale.
                                meanDecibels = meanDecibels + (20 * Math.log10(height));
                            }
                            meanDecibels = meanDecibels / bytes.length;
                            double newValue = meterTable.valueAt(meanDecibels);
                            // The level 0..1 is scaled to a byte's 0..255, so 0.5 becomes 127.5,
                            // then 127.
                            double value = newValue * 255.0;
                            // The narrowing keeps the low 8 bits, so 200.0 is stored as the signed
                            // byte -56, which is still 200 unsigned.
                            new_level = (byte) (value);

                            property[1] = new_level;

                            if (mIsMusicScreenSelected) {
                                for (ZaldedexDevice device : devices) {
                                    device.getController().setEffectCustomParameters(property);
                                }
                            }
                        }
                        // Rescheduling sits inside the try, so a caught exception ends the loop
                        // until the next playSong posts a new one.
                        mHandler.postDelayed(this, 50);
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    } catch (IllegalStateException ex) {
                        mVisualizer.setEnabled(false);
                        ex.printStackTrace();
                    }
                }
            });
            // After any playSong the mode is REPEAT, so the next completion restarts the same
            // song.
            mMediaPlayerMode = MediaPlayerMode.REPEAT;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        prepareDevice();
    }

    /**
     * Zaldedex Device function called for preparing device for music visualizer
     */
    public void prepareDevice() {
        try {
            final List<ZaldedexDevice> devices = ZaldedexManager.getInstance().getConnectedDevices();
            // For each device: speed 0, then the music visualizer effect, then runEffect, with 100
            // ms pauses between sends; two devices block for 500 ms in total.
            for (ZaldedexDevice device : devices) {
                device.sendSpeed(0);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                device.sendDeviceEffect(ZaldedexTypes.LpyDeviceEffectEnum.LpyDeviceEffect_MusicVisualizer);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                device.getController().runEffect();

            }

            /* Set the music visualizer mode */
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Sets the visualizer mode to Kick by ordinal on every device before intensity updates
            // are enabled.
            byte[] property = new byte[2];
            property[0] = (byte) ZaldedexTypes.LpyMusicVisualizerPropertyEnum.LpyMusicVisualizerProperty_SetMode.ordinal();
            property[1] = (byte) ZaldedexTypes.LpyMusicVisualizerModeEnum.LpyMusicVisualizerMode_Kick.ordinal();

            for (ZaldedexDevice device : devices) {
                device.getController().setEffectCustomParameters(property);
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }

            // The same array is reused, with both bytes overwritten, to switch intensity use on.
            property[0] = (byte) ZaldedexTypes.LpyMusicVisualizerPropertyEnum.LpyMusicVisualizerProperty_UseIntensity.ordinal();
            property[1] = (byte) ZaldedexTypes.LpyKickModeIntensityEnum.LpyKickModeIntensity_Enable.ordinal();

            for (ZaldedexDevice device : devices) {
                device.getController().setEffectCustomParameters(property);
            }


        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    //Play song after pause
    public void playSongAfterPause() {
        // Resumes from where the player paused, with no seek, because start continues a paused
        // MediaPlayer in place.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            mMediaPlayerState = MediaPlayerState.PLAY;
        }
    }

    //Return the current song name.
    public String getSongName() {
        return mSongName;
    }
}
