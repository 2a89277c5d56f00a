package com.zaldedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedex.adapters.SongListAdapter;
import com.zaldedex.contentprovider.AppContentProvider;
import com.zaldedex.host.StandInMediaStore;
import com.zaldedex.host.StandInStrand;
import com.zaldedex.util.MusicPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Music for a scene, from the scene list's music title through the song list to the
 * player and the strands. The stand-in MediaStore holds, by title, Amber Sky, Blue Morning (_id 11,
 * The Lanterns) and City Lights, and a ringtone that is not music.
 */
public class MusicTest extends HostTestBase {

    /**
     * The path MediaPlayer is expected to hold once Blue Morning is picked. It is compared through
     * DataSource.toDataSource, the form the shadow reports.
     */
    private static final String BLUE_MORNING = "/sdcard/Music/blue_morning.mp3";

    /** The output mix as the Visualizer hears it: 44.1 kHz, every sample at sSample (half scale). */
    @Implements(Visualizer.class)
    public static class ShadowHalfScaleVisualizer extends ShadowVisualizer {
        /**
         * Visualizer samples are unsigned 8-bit with 0x80 as the centre, so 0xC0 sits 64 above it,
         * half of the 128 steps to full scale. The field is static so a test can change it while
         * the shadow is in use, and it must put the value back afterwards.
         */
        static byte sSample = (byte) 0xC0;

        /**
         * Installs a source that fills every waveform buffer with sSample. The level the app
         * derives is then fixed and can be recomputed in the test.
         */
        public ShadowHalfScaleVisualizer() {
            setSource(new VisualizerSource() {
                @Override
                public int getSamplingRate() {
                    // Visualizer reports its sampling rate in milliHertz, so 44100000 is 44.1 kHz.
                    return 44100000;
                }

                @Override
                public int getWaveForm(byte[] waveform) {
                    Arrays.fill(waveform, sSample);
                    return Visualizer.SUCCESS;
                }
            });
        }
    }

    private StandInStrand mStrand;
    private MainActivity mActivity;

    @Before
    public void openTheSceneListWithAStrandConnected() {
        StandInMediaStore.install();
        mStrand = strand("AA:BB:CC:DD:EE:01", "Porch");
        mActivity = startConnected(mStrand);
        openScenes();
    }

    @Test
    public void pickingASongPlaysItAndStoresItOnTheScene() {
        TextView musicTitle = mActivity.findViewById(R.id.music_title);
        // With no song chosen, the title shows its placeholder and the play button is invisible
        // rather than gone.
        assertEquals("Music Title", musicTitle.getText().toString());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.music_playpause_button).getVisibility());
        musicTitle.performClick();
        settleLoaders();
        ListView songs = mActivity.findViewById(R.id.lv_songs);
        // Three rows, not four, because the ringtone is left out. Titles are in alphabetical
        // order, so index 1 is Blue Morning, the same index pickSong(1) taps later.
        assertEquals(3, songs.getCount());
        View row = songs.getChildAt(1);
        assertEquals("Blue Morning", ((TextView) row.findViewById(R.id.tv_songs_list_item_name)).getText().toString());
        assertEquals("The Lanterns", ((TextView) row.findViewById(R.id.tv_songs_artist)).getText().toString());
        // A song without album art still gets a BitmapDrawable, but one with no bitmap.
        assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_song_thumb)).getDrawable()).getBitmap());
        // Leaving the song list without a choice must return to the scene list and pick nothing.
        mActivity.onBackPressed();
        settleLoaders();
        assertTrue(current() instanceof SceneListFragment);

        pickSong(1);

        assertTrue(current() instanceof SceneListFragment);
        assertEquals("Blue Morning - The Lanterns", ((TextView) mActivity.findViewById(R.id.music_title)).getText().toString());
        View play = mActivity.findViewById(R.id.music_playpause_button);
        assertTrue(play.isShown());
        assertTrue(play.isSelected());
        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource(BLUE_MORNING), shadowOf(player()).getDataSource());
        // The scene's music column holds the song's MediaStore _id as text, 11 for Blue Morning.
        // It is read back from scene _id 1, the scene shown first.
        Cursor scene = mActivity.getContentResolver().query(AppContentProvider.CONTENT_URI_SCENE,
                new String[]{"music"}, "_id = 1", null, null);
        scene.moveToFirst();
        assertEquals("11", scene.getString(0));
        scene.close();
    }

    @Test
    public void playButtonPausesAndPlaysAgain() {
        pickSong(1);
        View play = mActivity.findViewById(R.id.music_playpause_button);

        // The first click pauses. The button is unselected and no control frame is sent over the
        // next 200 ms, so the intensity timer stops together with the player.
        play.performClick();
        StandInStrand.settle();
        assertFalse(play.isSelected());
        assertFalse(player().isPlaying());
        int frames = mStrand.getControlFrames().size();
        advanceClock(200);
        assertEquals("nothing sent while paused", frames, mStrand.getControlFrames().size());

        play.performClick();
        StandInStrand.settle();
        assertTrue(play.isSelected());
        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource(BLUE_MORNING), shadowOf(player()).getDataSource());
        // one intensity every 50 ms, not one for each time play was pressed
        frames = mStrand.getControlFrames().size();
        advanceClock(500);
        // 500 ms at one frame per 50 ms is 10 frames, and 11 allows one extra at the edge of the
        // window. A second timer started by the resume would give about 20.
        assertTrue(mStrand.getControlFrames().size() - frames <= 11);

        // Paused a second into the song, another song starts from its beginning
        advanceClock(1000);
        play.performClick();
        StandInStrand.settle();
        pickSong(0);
        assertTrue(player().isPlaying());
        // A position under 1000 ms shows the new song started from zero rather than from the
        // second at which the old one was paused.
        assertTrue(player().getCurrentPosition() < 1000);
    }

    @Test
    @Config(shadows = ShadowHalfScaleVisualizer.class)
    public void strandsGetTheVisualizerThenTheIntensityWhileItPlays() {
        // Writes made before the pick are skipped, so only the music's writes are compared.
        int before = mStrand.getWrites().size();
        pickSong(1);
        advanceClock(200);

        List<String> sent = new ArrayList<>();
        for (StandInStrand.Write write : mStrand.getWrites().subList(before, mStrand.getWrites().size())) {
            sent.add(write.uuid + " " + Arrays.toString(write.value));
        }
        // The first five writes must arrive in exactly this order: speed, then effect, then three
        // control-point frames. A leading 37 is 0x25, the same first byte the intensity frames
        // below use.
        assertEquals(Arrays.asList(
                StandInStrand.SPEED + " [0]",
                StandInStrand.EFFECT + " [13]",
                StandInStrand.CONTROL_POINT + " [32, 0, 0, 0, 0, 0]",
                StandInStrand.CONTROL_POINT + " [37, 2, 0, 2, 0, 0]",
                StandInStrand.CONTROL_POINT + " [37, 2, 4, 1, 0, 0]"), sent.subList(0, 5));
        // Samples at half scale are -6 dB: the level MeterTable gives for it, times 255, as a byte
        byte level = (byte) (new MeterTable().valueAt(20 * Math.log10(0.5)) * 255.0);
        String intensity = StandInStrand.CONTROL_POINT + " " + Arrays.toString(new byte[]{0x25, 2, 2, level, 0, 0});
        int intensities = 0;
        for (String frame : sent) {
            // Only frames beginning 37, 2, 2 are intensity frames, and every one must carry
            // exactly the half-scale level.
            if (frame.startsWith(StandInStrand.CONTROL_POINT + " [37, 2, 2,")) {
                assertEquals(intensity, frame);
                intensities++;
            }
        }
        // 200 ms at one frame per 50 ms allows up to four; requiring three leaves room for the
        // timing of the first tick.
        assertTrue("an intensity every 50 ms", intensities >= 3);

        // Silence (0x80, the centre) counts as the smallest sample, 1/128 of full scale
        ShadowHalfScaleVisualizer.sSample = (byte) 0x80;
        // The finally restores 0xC0 even if the clock run throws, since the static outlives this
        // test.
        try {
            advanceClock(100);
        } finally {
            ShadowHalfScaleVisualizer.sSample = (byte) 0xC0;
        }
        StandInStrand.Write last = mStrand.getWrites().get(mStrand.getWrites().size() - 1);
        // 20·log10(1/128) is about -42.1 dB. The newest write must carry the byte MeterTable gives
        // for that level.
        byte quiet = (byte) (new MeterTable().valueAt(20 * Math.log10(1 / 128.0)) * 255.0);
        assertArrayEquals(new byte[]{0x25, 2, 2, quiet, 0, 0}, last.value);
    }

    @Test
    public void theSceneShownDecidesTheSong() {
        pickSong(1);
        // Reopening the scene list finds the scene's song in MediaStore again
        mActivity.onBackPressed();
        StandInStrand.settle();
        // Reopening the scene list reloads scene 1 and looks its song up again, while the player
        // keeps playing.
        openScenes();
        TextView musicTitle = mActivity.findViewById(R.id.music_title);
        View play = mActivity.findViewById(R.id.music_playpause_button);
        assertEquals("Blue Morning - The Lanterns", musicTitle.getText().toString());
        assertTrue(play.isShown());
        assertTrue(player().isPlaying());

        // A scene without music
        page(1);
        // Paging to a scene without music brings back the placeholder, hides the button and stops
        // the player.
        assertEquals("Music Title", musicTitle.getText().toString());
        assertEquals(View.INVISIBLE, play.getVisibility());
        assertFalse(player().isPlaying());

        // Back on the first scene its song is ready to play; then a scene whose song is not in
        // MediaStore
        page(0);
        // The title returns with the page. The test then presses play itself before it checks that
        // the player is playing.
        assertEquals("Blue Morning - The Lanterns", musicTitle.getText().toString());
        play.performClick();
        StandInStrand.settle();
        assertTrue(player().isPlaying());
        ContentValues values = new ContentValues();
        values.put("music", 99);
        mActivity.getContentResolver().update(AppContentProvider.CONTENT_URI_SCENE, values, "_id = 2", null);
        settleLoaders();
        page(1);
        // On a scene whose song cannot be found, the player is stopped and the button is
        // unselected; the previous song does not keep playing.
        assertFalse(player().isPlaying());
        assertFalse(play.isSelected());
    }

    @Test
    public void fastScrollFindsEachLettersFirstTitle() {
        // Five titles under A, R, S, T and U, one per letter, at positions 0 to 4. The _id column
        // is filled with each row's position.
        MatrixCursor titles = new MatrixCursor(new String[]{"title", "_id"});
        for (String title : new String[]{"Amber Sky", "Rain", "Sunrise", "Twilight", "Umbra"}) {
            titles.addRow(new Object[]{title, titles.getCount()});
        }
        SongListAdapter adapter = new SongListAdapter(mActivity, titles);
        List<Object> sections = Arrays.asList(adapter.getSections());
        // scrolling back up from T asks for T, then S
        assertEquals(3, adapter.getPositionForSection(sections.indexOf("T")));
        assertEquals(2, adapter.getPositionForSection(sections.indexOf("S")));
        // getSectionForPosition inverts the mapping: position 2 maps back to S, and later
        // positions map to later sections.
        assertEquals(sections.indexOf("S"), adapter.getSectionForPosition(2));
        assertTrue(adapter.getSectionForPosition(2) < adapter.getSectionForPosition(3));
    }

    private void openScenes() {
        // Scenes come from a CursorLoader, so the click is followed by settleLoaders rather than a
        // plain settle.
        mActivity.findViewById(R.id.scenes_button).performClick();
        settleLoaders();
    }

    /** Opens the song list from the music title and taps the song at position. */
    private void pickSong(int position) {
        mActivity.findViewById(R.id.music_title).performClick();
        settleLoaders();
        // performItemClick goes through the list's item click listener as a tap would, with the
        // position counted in the adapter.
        shadowOf((ListView) mActivity.findViewById(R.id.lv_songs)).performItemClick(position);
        settleLoaders();
    }

    /**
     * Scrolls the pager to position as a swipe does. The host draws no frames, so the test runs
     * the pager's per-frame scroll step once the scroll time has passed; the pager then settles.
     */
    private void page(int position) {
        ViewPager pager = mActivity.findViewById(R.id.vp_content);
        pager.setCurrentItem(position, true);
        advanceClock(1500);
        // The first call moves the pager to the scroller's final position. The second finds the
        // scroller finished and completes the scroll, which settles the pager on the page.
        pager.computeScroll();
        pager.computeScroll();
        settleLoaders();
    }

    private Fragment current() {
        // The fragment in the main container, which tells whether the song list or the scene list
        // is showing.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    private MediaPlayer player() {
        // Reads MusicPlayer's private mMediaPlayer so tests can ask Robolectric's shadow for its
        // playing state and data source.
        return ReflectionHelpers.getField(MusicPlayer.getInstance(mActivity), "mMediaPlayer");
    }
}
