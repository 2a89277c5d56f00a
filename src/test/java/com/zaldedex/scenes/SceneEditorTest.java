/*
 * Walks the scene editor end to end from a fresh scene: the colour list with its add tile, taps
 * and drags; the picker with live sends, Done, outside presses and saved quick colours; the
 * effect, speed and brightness pages; saving the scene row on the way out; the scene main menu;
 * and page swipes. Each test starts from openEditorOnNewScene (or startApp) and acts through the
 * base class's clicks, taps and dial drags. It then checks three places: the SceneBean held by the
 * editor, what StandInStrand recorded, and rows read back from AppContentProvider. Strand colours
 * differ from the scene's colours, as WHITE_ON_STRAND shows, so strand checks compare against
 * values read from the strand itself.
 */
package com.zaldedex.scenes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanviro.libZaldedex.ZaldedexTypes;
import com.zaldedex.ColorPickerMainFragment;
import com.zaldedex.R;
import com.zaldedex.SceneColorMainFragment;
import com.zaldedex.SceneMainMenuFragment;
import com.zaldedex.contentprovider.AppContentProvider;
import com.zaldedex.host.StandInStrand;
import com.zaldedex.preferences.AppPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.UUID;

/**
 * The scene editor opened with Edit on a scene added on the scene list, with a
 * stand-in strand connected.
 */
public class SceneEditorTest extends SceneEditorBase {

    /** Add tile, tap, drag on the colours page; each change reaches the strand. */
    @Test
    public void colourListAddsTapsAndDragsAndSendsToTheStrand() {
        openEditorOnNewScene();
        ListView list = mActivity.findViewById(R.id.dlv_list);
        // A new scene holds white only, plus the add tile, which makes two rows.
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is the add tile; it opens the picker starting from white.
        tapRow(1);
        assertTrue(top() instanceof ColorPickerMainFragment);
        assertEquals(Color.WHITE, doneColour());
        tap(mActivity.findViewById(R.id.cp_color_selector), 100, 60);
        int picked = doneColour();
        click(R.id.btn_done);
        assertTrue(top() instanceof SceneColorMainFragment);
        // The pick is appended after white, and the list grows to three rows with the add tile.
        assertEquals(Arrays.asList(Color.WHITE, picked), scene().getColorArrayList());
        assertEquals(3, ((ListView) mActivity.findViewById(R.id.dlv_list)).getAdapter().getCount());
        // The pick as the strand received it, kept for the check after the drag.
        int pickedOnStrand = mStrand.getColors()[1];
        assertEquals(WHITE_ON_STRAND, mStrand.getColors()[0]);
        assertNotEquals(WHITE_ON_STRAND, pickedOnStrand);

        // Tapping the new row reopens the picker on that colour; Back then returns without
        // changing the scene.
        tapRow(1);
        assertEquals(picked, doneColour());
        mActivity.onBackPressed();
        frames(1000);

        // Dragging row 0 onto row 1 swaps the two colours in the scene and resends them in the new
        // order; the six unused strand slots read 0.
        dragRow(0, 1);
        assertEquals(Arrays.asList(picked, Color.WHITE), scene().getColorArrayList()); // not the list's full-value copies
        assertArrayEquals(new int[]{pickedOnStrand, WHITE_ON_STRAND, 0, 0, 0, 0, 0, 0}, mStrand.getColors());
    }

    /**
     * Picks on the colour field go live to slot 0 after the solid effect at speed 0, one
     * write per 100 ms; Done, or a press outside the field, hands the colour back and sends the
     * scene.
     */
    @Test
    public void colourPickerSendsPicksLiveAndHandsTheColourBack() {
        openEditorOnNewScene();
        tapRow(0);
        View field = mActivity.findViewById(R.id.cp_color_selector);
        int skip = mStrand.getWrites().size();
        touch(field, MotionEvent.ACTION_DOWN, 100, 60);
        // The Done button follows the pick while the finger is still down.
        int first = doneColour();
        StandInStrand.settle();
        int firstOnStrand = mStrand.getColors()[0];
        // The move and the release come with no clock advance, and frames(50) stays inside the 100
        // ms window.
        touch(field, MotionEvent.ACTION_MOVE, 100, 200);
        touch(field, MotionEvent.ACTION_UP, 100, 200);
        frames(50);
        int last = doneColour();
        assertNotEquals(first, last);
        // Picking switches the strand to the solid effect once, at speed 0.
        assertEquals(1, writesTo(StandInStrand.EFFECT, skip));
        assertEquals(0, mStrand.getSpeed());
        // slot 0: white as the solid effect starts, white again, the first pick, then the release
        // inside the window with the last pick
        assertEquals(4, writesTo(StandInStrand.COLOR[0], skip));
        assertNotEquals(WHITE_ON_STRAND, firstOnStrand);
        assertNotEquals(firstOnStrand, mStrand.getColors()[0]);

        // Done hands the last pick back as the scene's only colour and sends the scene, which
        // brings the speed back to 50.
        click(R.id.btn_done);
        assertEquals(Arrays.asList(last), scene().getColorArrayList());
        assertEquals(50, mStrand.getSpeed());
        assertNotEquals(firstOnStrand, mStrand.getColors()[0]);

        tapRow(0);
        field = mActivity.findViewById(R.id.cp_color_selector);
        tap(field, field.getWidth() - 34, 250); // the right edge of the drawn field
        int outside = doneColour();
        assertNotEquals(last, outside);
        tap(field, 33, 17); // the field's rounded corner is transparent: the colour stays
        assertEquals(outside, doneColour());
        touch(field, MotionEvent.ACTION_DOWN, 24, 100); // the transparent strip beside it
        // A down on that strip, with no up, is enough to close the picker and hand back the
        // outside pick.
        frames(1000);
        assertTrue(top() instanceof SceneColorMainFragment);
        assertEquals(Arrays.asList(outside), scene().getColorArrayList());
    }

    /** Saved colours: add the current colour, a duplicate is refused, tap uses, delete removes. */
    @Test
    public void quickColoursAddUseAndDelete() {
        openEditorOnNewScene();
        tapRow(0);
        tap(mActivity.findViewById(R.id.cp_color_selector), 100, 60);
        int picked = doneColour();
        click(R.id.saved_colors_button);
        // The saved-colours grid is on screen.
        assertTrue(mActivity.findViewById(R.id.gv_recent_color).isShown());
        click(R.id.iv_add_current_color);
        assertEquals(Arrays.asList(picked), quickColours());
        GridView grid = mActivity.findViewById(R.id.gv_recent_color);
        // The grid tile's background is a GradientDrawable filled with the saved colour.
        assertEquals(picked, ((GradientDrawable) grid.getChildAt(0).findViewById(R.id.iv_recent).getBackground()).getColor().getDefaultColor());
        click(R.id.iv_add_current_color);
        assertEquals("Color already present in grid", ShadowToast.getTextOfLatestToast());
        // Back leaves the picker without handing the pick back, so the scene keeps white.
        mActivity.onBackPressed();
        frames(1000);
        assertEquals(Arrays.asList(Color.WHITE), scene().getColorArrayList());

        tapRow(0);
        click(R.id.saved_colors_button);
        grid = mActivity.findViewById(R.id.gv_recent_color);
        // Tapping a saved tile uses it: the picker closes at once, and both the scene and the
        // strand take the colour.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        frames(1000);
        assertTrue(top() instanceof SceneColorMainFragment);
        assertEquals(Arrays.asList(picked), scene().getColorArrayList());
        assertNotEquals(WHITE_ON_STRAND, mStrand.getColors()[0]);

        tapRow(0);
        click(R.id.saved_colors_button);
        // The delete checkbox turns tile taps into deletions, so this tap removes the only saved
        // colour.
        click(R.id.cb_delete_quick_color);
        grid = mActivity.findViewById(R.id.gv_recent_color);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        frames(500);
        assertEquals(0, quickColours().size());
        click(R.id.back_to_main_color_picker);
        tap(mActivity.findViewById(R.id.cp_color_selector), 100, 200);
        int other = doneColour();
        click(R.id.saved_colors_button);
        // The custom-colour Done both hands the pick back and saves it as a quick colour, as the
        // last two assertions show.
        click(R.id.btn_custom_color_done);
        frames(1000);
        assertTrue(top() instanceof SceneColorMainFragment);
        assertEquals(Arrays.asList(other), scene().getColorArrayList());
        assertEquals(Arrays.asList(other), quickColours());
    }

    /** Next and previous step through the effects with wrap-around and send them. */
    @Test
    public void effectsPageStepsThroughEffectsAndSendsThem() {
        openEditorOnNewScene();
        click(R.id.iv_effect);
        TextView name = mActivity.findViewById(R.id.tv_effect_name);
        assertEquals("Solid Colors", name.getText().toString());
        // The preview circle shows the scene's white.
        ImageView circle = mActivity.findViewById(R.id.iv_circle7);
        assertEquals(Color.WHITE, ((GradientDrawable) circle.getDrawable()).getColor().getDefaultColor());

        click(R.id.iv_next);
        assertEquals("Stack", name.getText().toString());
        assertEquals(2, mStrand.getEffect());
        // Two steps back from Stack wrap past the start to Random, code 10, and one step forward
        // from Random wraps to Solid Colors.
        click(R.id.iv_previous);
        click(R.id.iv_previous);
        assertEquals("Random", name.getText().toString());
        assertEquals(10, mStrand.getEffect());
        click(R.id.iv_next);
        assertEquals("Solid Colors", name.getText().toString());
    }

    /** The speed dial sends 100 - speed and the direction. */
    @Test
    public void speedDialSendsSpeedAndDirection() {
        openEditorOnNewScene();
        click(R.id.iv_speed);
        View dial = mActivity.findViewById(R.id.sv_speed_changer);
        drag(dial, MotionEvent.ACTION_DOWN, 65);
        drag(dial, MotionEvent.ACTION_MOVE, 30);
        // The move to 30 degrees sends the dial value 24 as 100 - 24 = 76.
        assertEquals(100 - 24, mStrand.getSpeed());
        advanceClock(150);
        // Each advance reopens the window. The move to 300 degrees crosses to the reverse side,
        // and the release there sends 100 - 47 = 53 with direction 1. The scene keeps the dial
        // value 47 and Reverse.
        drag(dial, MotionEvent.ACTION_MOVE, 300);
        advanceClock(150);
        drag(dial, MotionEvent.ACTION_UP, 300);
        assertEquals(100 - 47, mStrand.getSpeed());
        assertEquals(1, mStrand.getDirection());
        assertEquals(47, scene().getSpeed());
        assertEquals(ZaldedexTypes.LpyDirectionEnum.LpyDirection_Reverse, scene().getLpyDirectionEnum());

        // measured again, the handle is still grabbed where it was let go; a release over the
        // bottom gap ends the drag and is sent
        assertEquals(2, regrabAndReleaseOverTheGap(dial, 300, 240, StandInStrand.SPEED));
        // A later move at 300 degrees, with no new down, leaves the scene's speed at 93.
        drag(dial, MotionEvent.ACTION_MOVE, 300);
        assertEquals(93, scene().getSpeed());
    }

    /** The brightness dial sends the colours again at the new brightness. */
    @Test
    public void brightnessDialResendsColoursAtTheNewBrightness() {
        openEditorOnNewScene();
        click(R.id.iv_brightness);
        View dial = mActivity.findViewById(R.id.bv_brightness_changer);
        drag(dial, MotionEvent.ACTION_DOWN, 120);
        advanceClock(150);
        // After the grab at 120 degrees and a clock advance, the move and release at the top set
        // the scene's brightness to 50.
        drag(dial, MotionEvent.ACTION_MOVE, 0);
        drag(dial, MotionEvent.ACTION_UP, 0);
        assertEquals(50, scene().getBrightness());
        // White at brightness 50 is dimmed on the strand: each channel falls below
        // WHITE_ON_STRAND's 0xFF, 0xA0 and 0x8C while red stays above 0. The hex value is shown if
        // the check fails.
        int grey = mStrand.getColors()[0];
        assertTrue(Integer.toHexString(grey), Color.red(grey) > 0 && Color.red(grey) < 0xFF
                && Color.green(grey) < 0xA0 && Color.blue(grey) < 0x8C);

        // as on the speed page: grabbed again after a new measure, released over the gap
        assertEquals(2, regrabAndReleaseOverTheGap(dial, 0, 90, StandInStrand.COLOR[0]));
        // As with speed, a later move at 300 degrees leaves the scene's brightness at 85.
        drag(dial, MotionEvent.ACTION_MOVE, 300);
        assertEquals(85, scene().getBrightness());
    }

    /** Leaving the editor writes the scene row, and the scene list shows and sends it. */
    @Test
    public void leavingTheEditorSavesTheSceneRow() {
        openEditorOnNewScene();
        // Done on the add tile without a pick adds a second white.
        tapRow(1);
        click(R.id.btn_done);
        click(R.id.iv_effect);
        // One step from Solid Colors selects Stack.
        click(R.id.iv_next);
        click(R.id.iv_speed);
        View dial = mActivity.findViewById(R.id.sv_speed_changer);
        drag(dial, MotionEvent.ACTION_DOWN, 65);
        // Releasing at 30 degrees leaves a dial value of 24; the brightness drag below leaves 50.
        drag(dial, MotionEvent.ACTION_MOVE, 30);
        advanceClock(150);
        drag(dial, MotionEvent.ACTION_UP, 30);
        click(R.id.iv_brightness);
        dial = mActivity.findViewById(R.id.bv_brightness_changer);
        drag(dial, MotionEvent.ACTION_DOWN, 120);
        advanceClock(150);
        drag(dial, MotionEvent.ACTION_MOVE, 0);
        drag(dial, MotionEvent.ACTION_UP, 0);

        mActivity.onBackPressed();
        // Back leaves the editor and writes the row. 1500 ms lets the scene list load before the
        // row is read.
        frames(1500);
        Cursor row = mActivity.getContentResolver().query(AppContentProvider.CONTENT_URI_SCENE, null, "_id = ?", new String[]{"7"}, null);
        row.moveToFirst();
        int[] values = new int[13];
        for (int i = 0; i < 13; i++) {
            // Indexes 0 to 7 read color1 to color8; the rest read function, brightness, speed,
            // direction and locked.
            values[i] = row.getInt(row.getColumnIndexOrThrow(i < 8 ? "color" + (i + 1)
                    : new String[]{"function", "brightness", "speed", "direction", "locked"}[i - 8]));
        }
        row.close();
        // The row stores the dial value 24 itself, while the strand gets 100 - 24 = 76. Function
        // holds 1 for the effect the strand knows as 2, and unused colour columns hold 0.
        assertArrayEquals(new int[]{Color.WHITE, Color.WHITE, 0, 0, 0, 0, 0, 0, 1, 50, 24, 0, 0}, values);

        ViewPager pager = mActivity.findViewById(R.id.vp_content);
        View ring = null;
        // The shown page is the pager child whose left edge equals the pager's scroll offset; the
        // ring is taken from that page.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                ring = pager.getChildAt(i).findViewById(R.id.cr_ring);
            }
        }
        // A point three quarters across and halfway down falls on the ring, drawn in white.
        assertEquals(Color.WHITE, pixel(ring, ring.getWidth() * 3 / 4f, ring.getHeight() / 2f));
        // The scene list sends the saved scene to the strand.
        assertEquals(2, mStrand.getEffect());
        assertEquals(100 - 24, mStrand.getSpeed());
    }

    /** Put on screen, the scene main menu shows the selected scene's name and ring. */
    @Test
    public void sceneMainMenuShowsTheSelectedScene() {
        mActivity = startApp(false);
        // The index is stored before the fragment is created.
        AppPreferences.INSTANCE.setLong("last_selected_color_index", 3);
        mActivity.switchFragment(R.id.fl_container, SceneMainMenuFragment.newInstance(), null, 0, 0, 0, 0, 0);
        frames(1000);
        assertEquals("Halloween", ((TextView) mActivity.findViewById(R.id.tv_name)).getText().toString());
        View ring = mActivity.findViewById(R.id.scr_ring);
        assertTrue(ring.isShown());
        // A point 4 px from the top and 5 px right of centre lies on the ring, drawn in the
        // selected scene's colour.
        assertEquals(0xFFFF6600, pixel(ring, ring.getWidth() / 2f + 5, 4));
    }

    /** After a swipe away from the colours page, the colour icon brings it back. */
    @Test
    public void colourIconBringsTheColoursPageBackAfterASwipe() {
        openEditorOnNewScene();
        ViewPager pager = mActivity.findViewById(R.id.vp_content);
        float y = pager.getHeight() - 10;
        for (int i = 9; i > 0; i--) {
            touch(pager, i == 9 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, pager.getWidth() * i / 10f, y);
        }
        touch(pager, MotionEvent.ACTION_UP, pager.getWidth() / 10f, y);
        frames(1500);
        // The leftward swipe brings the pager to its second page.
        assertEquals(1, pager.getCurrentItem());
        click(R.id.iv_color);
        assertEquals(0, pager.getCurrentItem());
    }

    /**
     * Lays the dial out again, drags its handle from where it was let go (degrees from twelve
     * o'clock) and lets go over the bottom gap; returns the writes to uuid since the drag began.
     */
    private int regrabAndReleaseOverTheGap(View dial, float from, float to, UUID uuid) {
        // The dial is measured again, and 500 ms passes, beyond any throttle window, before the
        // mark is taken.
        dial.requestLayout();
        frames(500);
        int skip = mStrand.getWrites().size();
        // Down where the handle was left, a move to the new angle, 150 ms past the window, then
        // the release at 180 degrees, straight down over the gap.
        drag(dial, MotionEvent.ACTION_DOWN, from);
        drag(dial, MotionEvent.ACTION_MOVE, to);
        advanceClock(150);
        drag(dial, MotionEvent.ACTION_UP, 180);
        return writesTo(uuid, skip);
    }
}
