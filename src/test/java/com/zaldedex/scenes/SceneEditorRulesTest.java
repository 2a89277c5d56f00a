/*
 * Pins single rules of the scene editor: the colour adapter's add tile, the order and wire codes
 * of the effects, the 100 ms throttles on the speed dial, the brightness dial and the colour
 * field, the quick-colour limit, and a SceneBean's Parcel round trip. Most tests open the editor
 * through openEditorOnNewScene, mark the strand's write count, act through touches and clicks, and
 * then count writes per characteristic with writesTo. A throttle window is crossed by
 * advanceClock(150), which lands 50 ms past the 100 ms window. The adapter and Parcel tests build
 * their objects directly, without the editor.
 */
package com.zaldedex.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanviro.libZaldedex.ZaldedexTypes;
import com.zaldedex.R;
import com.zaldedex.adapters.ColorListAdapter;
import com.zaldedex.bean.SceneBean;
import com.zaldedex.bean.SongsBean;
import com.zaldedex.contentprovider.AppContentProvider;
import com.zaldedex.host.StandInStrand;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the scene editor's jobs rest on. */
public class SceneEditorRulesTest extends SceneEditorBase {

    /** The add tile follows the colours until there are 8 of them. */
    @Test
    public void colourListHasAnAddTileUpToEightColours() {
        // Seven colours leave room for the add tile.
        List<Integer> colours = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        ColorListAdapter adapter = new ColorListAdapter(colours, RuntimeEnvironment.getApplication());
        assertEquals(8, adapter.getCount());
        // The add tile has no item and shows the add drawable.
        assertNull(adapter.getItem(7));
        ImageView tile = adapter.getView(7, null, null).findViewById(R.id.iv_circle);
        assertEquals(R.drawable.add, shadowOf(tile.getDrawable()).getCreatedFromResId());

        // The adapter reads the same list it was given, so an eighth colour shows at once. The
        // count stays 8, position 7 is now that colour, and the add tile is gone.
        colours.add(8);
        assertEquals(8, adapter.getCount());
        assertEquals(8, adapter.getItem(7));
    }

    /** Next walks the ten effects in their order, with their wire codes, and wraps to the first. */
    @Test
    public void effectsComeInOrderAndWrap() {
        openEditorOnNewScene();
        click(R.id.iv_effect);
        TextView name = mActivity.findViewById(R.id.tv_effect_name);
        List<String> names = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        // Ten steps from the starting Solid Colors visit every effect once, the tenth wrapping
        // back to Solid Colors with code 0.
        for (int i = 0; i < 10; i++) {
            click(R.id.iv_next);
            names.add(name.getText().toString());
            // After each click, the strand's current effect is recorded as that effect's wire
            // code.
            codes.add(mStrand.getEffect());
        }
        assertEquals(Arrays.asList("Stack", "Multi-Ball", "Tri-Color", "Single Fade", "Rainbow Fade",
                "Multi Fade", "Twinkle", "Crosswave", "Random", "Solid Colors"), names);
        assertEquals(Arrays.asList(2, 3, 4, 6, 5, 11, 7, 8, 10, 0), codes);
    }

    /**
     * Speed goes out at most once per 100 ms while dragging, the release sends its own value, and
     * direction follows the side of the dial both ways.
     */
    @Test
    public void speedIsThrottledReleaseSentLastAndDirectionFollows() {
        openEditorOnNewScene();
        click(R.id.iv_speed);
        View dial = mActivity.findViewById(R.id.sv_speed_changer);
        // The mark: only writes made by the drags below are counted.
        int skip = mStrand.getWrites().size();
        drag(dial, MotionEvent.ACTION_DOWN, 65);
        // After the grab and two moves only one speed write has gone out, carrying 100 - 24. The
        // move to 100 degrees falls inside the window and is not sent.
        drag(dial, MotionEvent.ACTION_MOVE, 30);
        drag(dial, MotionEvent.ACTION_MOVE, 100);
        assertEquals(1, writesTo(StandInStrand.SPEED, skip));
        assertEquals(100 - 24, mStrand.getSpeed());
        // Once the clock is past the window the release is sent: a dial value of 77 goes out as
        // 100 - 77 = 23.
        advanceClock(150);
        drag(dial, MotionEvent.ACTION_UP, 100);
        assertEquals(2, writesTo(StandInStrand.SPEED, skip));
        assertEquals(100 - 77, mStrand.getSpeed());

        // In the second drag, crossing to 300 degrees sets direction 1 and coming back to 30
        // degrees sets 0. Each flip is a DIRECTION write even though no time passes, while speed
        // stays throttled at two writes.
        drag(dial, MotionEvent.ACTION_DOWN, 100);
        drag(dial, MotionEvent.ACTION_MOVE, 300);
        assertEquals(1, mStrand.getDirection());
        drag(dial, MotionEvent.ACTION_MOVE, 30);
        assertEquals(2, writesTo(StandInStrand.DIRECTION, skip));
        assertEquals(0, mStrand.getDirection());
        assertEquals(2, writesTo(StandInStrand.SPEED, skip));
        // Past the window, the release at 30 degrees sends 100 - 24 again and leaves the scene set
        // to Forward.
        advanceClock(150);
        drag(dial, MotionEvent.ACTION_UP, 30);
        assertEquals(3, writesTo(StandInStrand.SPEED, skip));
        assertEquals(100 - 24, mStrand.getSpeed());
        assertEquals(ZaldedexTypes.LpyDirectionEnum.LpyDirection_Forward, scene().getLpyDirectionEnum());
    }

    /** Brightness re-sends the colours at most once per 100 ms. */
    @Test
    public void brightnessIsThrottled() {
        openEditorOnNewScene();
        click(R.id.iv_brightness);
        View dial = mActivity.findViewById(R.id.bv_brightness_changer);
        int skip = mStrand.getWrites().size();
        // The grab writes slot 0 at once. The move to the top, still inside the window, sets the
        // scene's brightness to 50 but sends nothing.
        drag(dial, MotionEvent.ACTION_DOWN, 120);
        assertEquals(1, writesTo(StandInStrand.COLOR[0], skip));
        drag(dial, MotionEvent.ACTION_MOVE, 0);
        assertEquals(1, writesTo(StandInStrand.COLOR[0], skip));
        assertEquals(50, scene().getBrightness());
        // Past the window, the move to 300 degrees is sent, and the scene's brightness becomes 27.
        advanceClock(150);
        drag(dial, MotionEvent.ACTION_MOVE, 300);
        assertEquals(2, writesTo(StandInStrand.COLOR[0], skip));
        assertEquals(27, scene().getBrightness());
        // the release inside the window is sent all the same
        drag(dial, MotionEvent.ACTION_MOVE, 0);
        drag(dial, MotionEvent.ACTION_UP, 0);
        assertEquals(3, writesTo(StandInStrand.COLOR[0], skip));
    }

    /** Quick colours refuse a sixteenth colour, with a toast. */
    @Test
    public void quickColoursRefuseASixteenth() {
        openEditorOnNewScene();
        // Fourteen distinct greys (1 to 14 in each channel) go straight into the provider, so one
        // added colour makes fifteen.
        for (int i = 1; i <= 14; i++) {
            ContentValues values = new ContentValues();
            values.put("color", Color.rgb(i, i, i));
            mActivity.getContentResolver().insert(AppContentProvider.CONTENT_URI_QUICK_COLOR, values);
        }
        tapRow(0);
        tap(mActivity.findViewById(R.id.cp_color_selector), 100, 60);
        click(R.id.saved_colors_button);
        click(R.id.iv_add_current_color);
        assertEquals(15, quickColours().size());
        click(R.id.back_to_main_color_picker);
        // The second pick is a different colour, so the refusal comes from the limit and not from
        // the duplicate rule, which shows a different toast.
        tap(mActivity.findViewById(R.id.cp_color_selector), 100, 200);
        click(R.id.saved_colors_button);
        click(R.id.iv_add_current_color);
        assertEquals("Quick color limit reached", ShadowToast.getTextOfLatestToast());
        assertEquals(15, quickColours().size());
    }

    /** A scene, with its song, survives a Parcel. */
    @Test
    public void sceneBeanSurvivesAParcel() {
        SceneBean scene = new SceneBean();
        // Every field gets a distinct value, so a field that the Parcel drops or swaps would show
        // in the checks below.
        scene.setId(9);
        scene.setSceneName("Porch");
        scene.setSpeed(30);
        scene.setBrightness(40);
        scene.getColorArrayList().addAll(Arrays.asList(Color.RED, Color.BLUE));
        scene.getEffect().setLpyEffectEnum(ZaldedexTypes.LpyEffectEnum.LpyEffect_Twinkle);
        scene.setLpyDirectionEnum(ZaldedexTypes.LpyDirectionEnum.LpyDirection_Reverse);
        scene.setMusicId("5");
        scene.setLocked(1);
        scene.setSongsBean(new SongsBean("Intro", "/sdcard/Music/intro.mp3", "intro.mp3", "Nora Vale", 5));

        Parcel parcel = Parcel.obtain();
        // writeParcelable writes the class name ahead of the object, so readParcelable can rebuild
        // it with SceneBean's class loader. setDataPosition(0) rewinds the parcel before the read.
        parcel.writeParcelable(scene, 0);
        parcel.setDataPosition(0);
        SceneBean copy = parcel.readParcelable(SceneBean.class.getClassLoader());
        parcel.recycle();

        assertEquals(9, copy.getId());
        assertEquals("Porch", copy.getSceneName());
        assertEquals(30, copy.getSpeed());
        assertEquals(40, copy.getBrightness());
        assertEquals(Arrays.asList(Color.RED, Color.BLUE), copy.getColorArrayList());
        assertEquals(ZaldedexTypes.LpyEffectEnum.LpyEffect_Twinkle, copy.getEffect().getLpyEffectEnum());
        assertEquals(ZaldedexTypes.LpyDirectionEnum.LpyDirection_Reverse, copy.getLpyDirectionEnum());
        assertEquals("5", copy.getMusicId());
        assertEquals(1, copy.getLocked());
        // The song keeps its title and artist, joined with " - ".
        assertEquals("Intro - Nora Vale", copy.getSongsBean().getTitleAndArtistString());
        assertEquals("/sdcard/Music/intro.mp3", copy.getSongsBean().getSongPath());
        assertEquals(5, copy.getSongsBean().getSongId());
    }

    /** A pick after the colour picker's 100 ms window is sent while the finger is still down. */
    @Test
    public void colourPickAfterTheWindowIsSent() {
        openEditorOnNewScene();
        tapRow(0);
        View field = mActivity.findViewById(R.id.cp_color_selector);
        // The first pick is sent on the down. The finger stays down through the move, and no
        // ACTION_UP follows.
        touch(field, MotionEvent.ACTION_DOWN, 100, 60);
        StandInStrand.settle();
        int firstOnStrand = mStrand.getColors()[0];
        // 150 ms takes the clock past the window, so the move is sent while the finger is still
        // down.
        advanceClock(150);
        touch(field, MotionEvent.ACTION_MOVE, 100, 200);
        StandInStrand.settle();
        assertNotEquals(firstOnStrand, mStrand.getColors()[0]);
    }
}
