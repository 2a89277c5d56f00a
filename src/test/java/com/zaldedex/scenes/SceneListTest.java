/*
 * Drives the scene list end to end in Robolectric. Each test starts MainActivity connected to one
 * StandInStrand and opens the list with the Scenes button. It then acts through clicks, swipes,
 * dialogs or keyboard changes, and checks the results in four places: the scene table read back
 * through the content provider, the pager's page and name field, the selection stored in
 * AppPreferences, and what the strand received. Every action ends in runOn, which drains the
 * loaders and draws the window in 16 ms steps, so pager scrolls have finished before any
 * assertion. mStrand is set only by startWithStrand, so strand checks need a test started through
 * it or openScenes.
 */
package com.zaldedex.scenes;

import static com.zaldedex.contentprovider.AppContentProvider.CONTENT_URI_SCENE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zaldedex.HostTestBase;
import com.zaldedex.MainActivity;
import com.zaldedex.R;
import com.zaldedex.SceneColorMainFragment;
import com.zaldedex.host.StandInStrand;
import com.zaldedex.preferences.AppPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The scene list, opened with the device list's Scenes button while a
 * stand-in strand is connected. The six default scenes are rows 1-6 (Rainbow, Christmas, ...).
 */
public class SceneListTest extends HostTestBase {

    /**
     * Strand of the current test, read by lastCommand and the strand assertions; it stays null
     * unless startWithStrand ran.
     */
    private StandInStrand mStrand;

    /** Connects a stand-in strand and starts the app with it; the scene list is not open yet. */
    private MainActivity startWithStrand() {
        mStrand = strand("AA:BB:CC:DD:EE:01", "Porch");
        return startConnected(mStrand);
    }

    /**
     * In a fresh test the pager opens on page 0 (Rainbow, _id 1), which the rename and lock tests
     * rely on.
     */
    private MainActivity openScenes() {
        MainActivity activity = startWithStrand();
        tap(activity, R.id.scenes_button);
        return activity;
    }

    /** Clicks a view, then lets the app run on until its reloads and page changes have settled. */
    private void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Without runOn, a reload started by the click could still be pending on a loader thread,
        // and the caller would assert on old state.
        runOn(activity);
    }

    /**
     * Lets the app run on until the scene list's reloads and page changes have settled: reloads
     * run on the support library's loader threads, and the pager moves only when it is drawn, so
     * the screen is drawn every 16 ms as the display does.
     */
    private void runOn(MainActivity activity) {
        // Drains pending loads first, so the pager is drawn with the reloaded data.
        settleLoaders();
        View decor = activity.getWindow().getDecorView();
        // Drawing into an off-screen bitmap the size of the decor runs the draw-time scroll steps
        // without a real display.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 1200 ms in 16 ms frames is 75 draws (t = 0, 16, ..., 1184), each preceded by a clock
        // step so animations advance.
        for (int t = 0; t < 1200; t += 16) {
            advanceClock(16);
            decor.draw(canvas);
        }
        // Drains again, so work started during the draws has finished before the caller asserts.
        settleLoaders();
    }

    /** Drags the pager by dx (negative: to the next scene) and lets it settle. */
    private void swipe(MainActivity activity, int dx) {
        View pager = pager(activity);
        long down = SystemClock.uptimeMillis();
        // Starting at 250 for a left drag and 50 for a right one keeps a 200 px drag inside the
        // pager both ways: -200 ends at 50 and +200 ends at 250.
        float x = dx < 0 ? 250 : 50;
        float y = pager.getHeight() / 2f;
        // All events carry the same down time, so the pager treats them as one gesture.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart give the pager a speed as well as a distance; with dx -200 the
        // finger passes 230, 210, ... 50.
        for (int i = 1; i <= 10; i++) {
            advanceClock(10);
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        // Lifting at the final point lets the pager pick the page, and runOn then plays the settle
        // scroll.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        runOn(activity);
    }

    /**
     * Shows (height > 0) or hides a soft keyboard: Robolectric reports the display as the window's
     * visible frame, so the keyboard takes its height off the display.
     */
    private void keyboard(MainActivity activity, int height) {
        View decor = activity.getWindow().getDecorView();
        // Height 0 restores the full decor height, so keyboard(activity, 0) hides the keyboard
        // again.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getHeight() - height);
        // The relayout makes the window take up the new visible height before runOn draws it.
        decor.requestLayout();
        runOn(activity);
    }

    private ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.findViewById(R.id.vp_content);
    }

    /**
     * The name field shows the name of the scene on the current page.
     */
    private String shownName(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.et_scene_name)).getText().toString();
    }

    /** Clicks a button of the app's latest dialog. */
    private void clickDialogButton(MainActivity activity, int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs on, so the reload after the answer has landed before the caller checks.
        runOn(activity);
    }

    /**
     * The scene rows in _id order, every column: 0 _id, 1 scene_name, 2-9 color1-8, 10 function,
     * 11 music, 12 brightness, 13 speed, 14 direction, 15 locked.
     */
    private String[][] scenes(MainActivity activity) {
        // A null projection returns every column, and ordering by _id makes rows[i] the i-th
        // remaining scene by insertion.
        Cursor cursor = activity.getContentResolver().query(CONTENT_URI_SCENE, null, null, null, "_id");
        String[][] rows = new String[cursor.getCount()][16];
        while (cursor.moveToNext()) {
            for (int i = 0; i < 16; i++) {
                // Rows are placed by cursor position; getString gives null for null columns, as
                // the add test expects for function, music and direction.
                rows[cursor.getPosition()][i] = cursor.getString(i);
            }
        }
        cursor.close();
        return rows;
    }

    /**
     * Writes the row directly before the list opens, so the next send of that scene carries these
     * values; id is the _id as text for the "_id = ?" argument.
     */
    private void updateScene(MainActivity activity, String id, int function, int speed, int direction) {
        ContentValues values = new ContentValues();
        values.put("function", function);
        values.put("speed", speed);
        values.put("direction", direction);
        activity.getContentResolver().update(CONTENT_URI_SCENE, values, "_id = ?", new String[]{id});
    }

    /**
     * The _id the list stored as selected, or -1 if none is stored; it is a row id, not a page
     * index.
     */
    private long storedScene() {
        return AppPreferences.INSTANCE.getLong("last_selected_color_index", -1);
    }

    /**
     * First byte of the newest control frame; this throws if the strand has received no frames.
     */
    private int lastCommand() {
        List<byte[]> frames = mStrand.getControlFrames();
        return frames.get(frames.size() - 1)[0];
    }

    @Test
    public void settlingOnASceneSendsItAndReopeningReturnsToIt() {
        MainActivity activity = startWithStrand();
        // Christmas (_id 2) gets function 4, speed 80 and direction 1, so the send after the swipe
        // can be checked against them.
        updateScene(activity, "2", 4, 80, 1);
        tap(activity, R.id.scenes_button);
        // The six default scenes, one page each.
        assertEquals(6, pager(activity).getAdapter().getCount());
        // Counts the frames now, so only those sent for the swipe are checked.
        int framesBefore = mStrand.getControlFrames().size();

        // A drag of -200 moves left, to page 1.
        swipe(activity, -200);

        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("Christmas", shownName(activity));
        // The stored value is the row _id 2, not the page index 1.
        assertEquals(2, storedScene());
        assertEquals(6, mStrand.getEffect());  // FadeSingle, function 4
        // The stored speed of 80 reaches the strand as 20.
        assertEquals(20, mStrand.getSpeed());
        assertEquals(1, mStrand.getDirection());
        // red, green and white through the skew curves; the other slots 0
        assertArrayEquals(new int[]{0xFF0000, 0x00A000, 0xFFA08C, 0, 0, 0, 0, 0}, mStrand.getColors());
        List<byte[]> frames = mStrand.getControlFrames();
        // Selecting a scene sends exactly two frames.
        assertEquals(framesBefore + 2, frames.size());
        assertEquals(0x26, frames.get(framesBefore)[0]);  // reset colours first, save last
        assertEquals(0x2B, lastCommand());

        // Leaving and reopening must bring back page 1 from the stored _id.
        activity.onBackPressed();
        tap(activity, R.id.scenes_button);
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("Christmas", shownName(activity));
    }

    @Test
    public void addInsertsAnEmptyWhiteSceneUpTo24() {
        MainActivity activity = openScenes();

        tap(activity, R.id.iv_add);

        String[][] rows = scenes(activity);
        // The new row has color1 -1 (0xFFFFFFFF, white) and the other seven slots 0, brightness
        // 100, speed 50, locked 0, and null function, music and direction.
        assertEquals(7, rows.length);
        assertArrayEquals(new String[]{"7", "(empty)", "-1", "0", "0", "0", "0", "0", "0", "0", null, null, "100",
                "50", null, "0"}, rows[6]);
        // The pager jumps to the new seventh page, index 6.
        assertEquals(6, pager(activity).getCurrentItem());
        assertEquals("(empty)", shownName(activity));
        // White is sent as 0xFFA08C after the curves, as in the first test.
        assertEquals(0xFFA08C, mStrand.getColors()[0]);

        ContentValues more = new ContentValues();
        more.put("scene_name", "More");
        // 17 more inserts, i = 7 to 23, bring the table from 7 to 24 rows.
        for (int i = 7; i < 24; i++) {
            activity.getContentResolver().insert(CONTENT_URI_SCENE, more);
        }
        // The direct inserts notify the table URI, and runOn lets the list reload and see all 24.
        runOn(activity);
        // At 24 rows the add is refused: no row is inserted and a toast is shown.
        tap(activity, R.id.iv_add);
        assertEquals(24, scenes(activity).length);
        assertEquals(activity.getString(R.string.val_scene_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAsksAndKeepsTheDefaultsAndTheLastScene() {
        MainActivity activity = openScenes();
        View remove = activity.findViewById(R.id.iv_remove);
        // With only the six defaults the remove button is hidden.
        assertEquals(View.INVISIBLE, remove.getVisibility());
        // Three adds create _id 7, 8 and 9 on pages 6 to 8 and leave the pager on page 8.
        for (int i = 0; i < 3; i++) {
            tap(activity, R.id.iv_add);
        }
        assertEquals(View.VISIBLE, remove.getVisibility());

        tap(activity, R.id.iv_remove);
        // Answering No keeps all nine rows.
        clickDialogButton(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(9, scenes(activity).length);
        tap(activity, R.id.iv_remove);
        ShadowDialog.getLatestDialog().cancel(); // Back answers "No" too

        // a page before the last: deleted at once, the next scene takes its page and is selected
        swipe(activity, 200);
        // After the right swipe from page 8 the pager is on page 7, _id 8, which is not the last
        // page.
        tap(activity, R.id.iv_remove);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(8, scenes(activity).length);
        // _id 8 is gone, so index 7 now holds _id 9.
        assertEquals("9", scenes(activity)[7][0]);
        assertEquals(7, pager(activity).getCurrentItem());
        // The selection follows to _id 9, which now sits on page 7.
        assertEquals(9, storedScene());

        // the last page: the pager moves back first, then the row goes
        tap(activity, R.id.iv_remove);
        // Page 7 is now the last page, so removing it lands on page 6, _id 7, and stores 7.
        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);
        String[][] rows = scenes(activity);
        assertEquals(7, rows.length);
        assertEquals("7", rows[6][0]);
        assertEquals(6, pager(activity).getCurrentItem());
        assertEquals(7, storedScene());

        // Deleting every row except _id 1 by hand leaves one scene, and tapping remove then only
        // shows a toast.
        activity.getContentResolver().delete(CONTENT_URI_SCENE, "_id > ?", new String[]{"1"});
        runOn(activity);
        tap(activity, R.id.iv_remove);
        assertEquals(1, scenes(activity).length);
        assertEquals(activity.getString(R.string.val_cannot_delete_last_scene), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameSavesNamesLongerThanThreeCharacters() {
        MainActivity activity = openScenes();
        EditText name = (EditText) activity.findViewById(R.id.et_scene_name);

        // A 250 px keyboard hides the pager and leaves the name field showing.
        keyboard(activity, 250);
        assertEquals(View.INVISIBLE, pager(activity).getVisibility());
        name.setText("Porch glow");
        // Hiding the keyboard saves the typed name to row 0, _id 1.
        keyboard(activity, 0);
        assertEquals("Porch glow", scenes(activity)[0][1]);

        name.setText("Porch lights");
        // The Done action saves as well.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        runOn(activity);
        assertEquals("Porch lights", scenes(activity)[0][1]);

        // " ab " has four characters with its spaces but is rejected, so the length is counted
        // after trimming; the field then shows the saved name again.
        name.setText(" ab ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        runOn(activity);
        assertEquals("Porch lights", scenes(activity)[0][1]);
        assertEquals("Porch lights", shownName(activity));
    }

    @Test
    public void lockTogglesTheRowAndItsIcon() {
        MainActivity activity = openScenes();
        ImageButton lock = (ImageButton) activity.findViewById(R.id.scene_lock_button);
        // Default scenes start locked.
        assertEquals(R.drawable.locked, shadowOf(lock.getDrawable()).getCreatedFromResId());

        tap(activity, R.id.scene_lock_button);
        // Column 15 is locked: one tap writes 0 and swaps the icon; a second tap restores both.
        assertEquals("0", scenes(activity)[0][15]);
        assertEquals(R.drawable.unlocked, shadowOf(lock.getDrawable()).getCreatedFromResId());

        tap(activity, R.id.scene_lock_button);
        assertEquals("1", scenes(activity)[0][15]);
        assertEquals(R.drawable.locked, shadowOf(lock.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void editCopiesADefaultSceneAndOpensTheEditorOnAnUnlockedOne() {
        MainActivity activity = startWithStrand();
        // Rainbow gets a non-default function, speed and direction, so the copy can be compared
        // column by column.
        updateScene(activity, "1", 7, 30, 1);
        tap(activity, R.id.scenes_button);

        // Edit on a locked default asks first, and Yes makes a copy.
        tap(activity, R.id.tv_edit);
        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);

        String[][] rows = scenes(activity);
        assertEquals(7, rows.length);
        // The copy equals Rainbow in every column except _id 7, the name with " (duplicate)"
        // added, and locked 0.
        String[] copy = rows[0].clone();
        copy[0] = "7";
        copy[1] = "Rainbow (duplicate)";
        copy[15] = "0";
        assertArrayEquals(copy, rows[6]);
        assertEquals(6, pager(activity).getCurrentItem());

        // The copy is unlocked, so edit now opens SceneColorMainFragment without a dialog.
        tap(activity, R.id.tv_edit);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof SceneColorMainFragment);
    }

    @Test
    public void randomizeSendsComboAndPressingAgainSendsTheSceneBack() {
        MainActivity activity = openScenes();
        // Moves to Christmas, so the scene sent back afterwards is Christmas and not the first
        // page.
        swipe(activity, -200);
        View randomize = activity.findViewById(R.id.randomize_button);

        tap(activity, R.id.randomize_button);
        assertEquals(14, mStrand.getEffect());  // LpyDeviceEffect_Combo
        // The selected state marks randomize as on; the next press turns it off and sends the
        // scene again.
        assertTrue(randomize.isSelected());

        int framesBefore = mStrand.getControlFrames().size();
        // the scene goes back on the UI thread, which owns the pager and its cursor
        randomize.performClick();
        StandInStrand.settle();
        assertFalse(randomize.isSelected());
        assertEquals(3, mStrand.getEffect());  // Christmas: MultiBall
        // Sending the scene back costs the same two frames as selecting it, ending with the same
        // command.
        assertEquals(framesBefore + 2, mStrand.getControlFrames().size());
        assertEquals(0x2B, lastCommand());
    }

    @Test
    public void rateDialogShowsOnTheThirdVisitAndOpensTheStorePage() {
        MainActivity activity = openScenes();
        // The first open was visit 1; no dialog shows after visits 1 and 2, and the third open
        // shows it.
        for (int visit = 2; visit <= 3; visit++) {
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            activity.onBackPressed();
            tap(activity, R.id.scenes_button);
        }
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals(activity.getString(R.string.rate_dialog_title), shadowOf(rate).getTitle());

        // Positive starts an ACTION_VIEW for the app's store page, which the next lines read back.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInStrand.settle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zaldedex", store.getDataString());
    }
}
