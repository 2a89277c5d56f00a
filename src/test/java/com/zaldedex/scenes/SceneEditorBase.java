/*
 * Base for the scene editor tests. openEditorOnNewScene connects a strand with startConnected,
 * clicks through to a fresh scene's editor and stores the strand and activity in mStrand and
 * mActivity, which every other helper reads, so it (or an assignment of mActivity) has to come
 * first. The helpers drive the UI with raw touch, drag and click events. They let the host clock
 * run with frames, which steps it in 250 ms slices while finishing loader work and drawing the
 * window. writesTo counts strand writes after a mark taken earlier, which is how the tests check
 * the 100 ms throttles, and resumeFrames undoes the choreographer pause after every test.
 */
package com.zaldedex.scenes;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zaldedex.HostTestBase;
import com.zaldedex.MainActivity;
import com.zaldedex.R;
import com.zaldedex.SceneColorMainFragment;
import com.zaldedex.bean.SceneBean;
import com.zaldedex.contentprovider.AppContentProvider;
import com.zaldedex.host.StandInStrand;

import org.junit.After;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The scene editor in its host: a connected stand-in strand, a scene added with + on the scene
 * list and opened with Edit. The app's classes are instrumented so that their
 * System.currentTimeMillis() is the host's clock (the 100 ms throttles follow advanceClock), and
 * graphics are native so that the colour field has real pixels.
 */
@Config(instrumentedPackages = "com.zaldedex")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class SceneEditorBase extends HostTestBase {
    /** White through the skew curve (AppUtilMethods): 255, 160, 140. */
    static final int WHITE_ON_STRAND = 0xFFA08C;

    /**
     * Set by openEditorOnNewScene and null until then, so writesTo and every strand check need
     * that call first.
     */
    protected StandInStrand mStrand;
    /**
     * Set by openEditorOnNewScene or directly by a test; every view lookup goes through it.
     */
    protected MainActivity mActivity;

    /** Connects a strand, opens the scene list, adds a scene with + and opens it with Edit. */
    protected void openEditorOnNewScene() {
        mStrand = strand("AA:BB:CC:DD:EE:07", "Porch");
        mActivity = startConnected(mStrand);
        // Each click is followed by 1500 ms of frames, so the scene list and its new row have
        // loaded before the next click.
        click(R.id.scenes_button);
        click(R.id.iv_add);
        click(R.id.tv_edit);
        assertTrue(top() instanceof SceneColorMainFragment);
        // From here frames (animations) run only as the clock is let on, so a handle's animation
        // does not move the clock past a throttle window.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void resumeFrames() {
        // ShadowChoreographer's pause is static, so it is undone after every test, whether it
        // passed or failed, to keep it out of the next test.
        ShadowChoreographer.setPaused(false);
    }

    protected void click(int id) {
        // The click is handled synchronously; the frames that follow let the fragment change and
        // its loaders finish.
        mActivity.findViewById(id).performClick();
        frames(1500);
    }

    /**
     * Lets the clock run on, waiting for the CursorLoaders' background work and drawing the
     * window, which is what carries a ViewPager's page scroll to its end.
     */
    protected void frames(int millis) {
        View decor = mActivity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
        // laid out. One canvas is reused for every slice.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Slices are at most 250 ms: frames(600) advances 250, 250 and then 100. A millis of zero
        // or less does nothing.
        for (int t = 0; t < millis; t += 250) {
            advanceClock(Math.min(250, millis - t));
            // Loaders are settled both before and after the draw, so work queued by either step is
            // finished before the clock moves again.
            settleLoaders();
            decor.draw(canvas);
            settleLoaders();
        }
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and the meta state is 0. Each event is a separate
        // dispatch, so a gesture is built from several calls.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    protected void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // A full second passes so that whatever the tap opens has loaded and drawn before the
        // caller checks it.
        frames(1000);
    }

    /** Taps the colour list's row. */
    protected void tapRow(int position) {
        ListView list = mActivity.findViewById(R.id.dlv_list);
        // getChildAt counts the visible children, so position matches the adapter position only
        // while the list is scrolled to its top.
        View row = list.getChildAt(position);
        tap(list, list.getWidth() / 2f, (row.getTop() + row.getBottom()) / 2f);
    }

    /** Drags the colour list's row from onto row to, as the list and the drag system see it. */
    protected void dragRow(int from, int to) {
        ListView list = mActivity.findViewById(R.id.dlv_list);
        float x = list.getWidth() / 2f;
        float fromY = (list.getChildAt(from).getTop() + list.getChildAt(from).getBottom()) / 2f;
        float toY = (list.getChildAt(to).getTop() + list.getChildAt(to).getBottom()) / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, fromY);
        // A move 30 px down from the pressed row comes before the drag events, so the list sees
        // the finger travel on that row first.
        touch(list, MotionEvent.ACTION_MOVE, x, fromY + 30);
        // All four drag events report the target row's centre and are sent in the order a real
        // drag delivers them.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(toY).build());
        }
        touch(list, MotionEvent.ACTION_UP, x, toY);
        frames(500);
    }

    /** A touch on a dial's ring at degrees (0 at the top, clockwise), then the strand settles. */
    protected static void drag(View dial, int action, float degrees) {
        // The ring radius is read from the dial's private field, so the touch lands on the ring
        // itself.
        float radius = ReflectionHelpers.getField(dial, "mCircleRing");
        // At 90 degrees x is centre plus radius and y is the centre; at 180 the point is straight
        // below the centre.
        touch(dial, action, dial.getWidth() / 2f + radius * (float) Math.sin(Math.toRadians(degrees)),
                dial.getHeight() / 2f - radius * (float) Math.cos(Math.toRadians(degrees)));
        StandInStrand.settle();
    }

    /** The picker's Done button shows the colour being picked. */
    protected int doneColour() {
        // The Done button's text colour is the colour being picked.
        return ((Button) mActivity.findViewById(R.id.btn_done)).getCurrentTextColor();
    }

    protected Fragment top() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    /** The scene being edited. */
    protected SceneBean scene() {
        // Throws ClassCastException if the top fragment is not the scene editor, for example while
        // the picker is open.
        return ((SceneColorMainFragment) top()).getSceneBean();
    }

    /** How many writes the strand took on the characteristic, after the first skip writes. */
    protected int writesTo(UUID uuid, int skip) {
        int count = 0;
        // skip is normally a getWrites().size() taken before the action. subList throws
        // IndexOutOfBoundsException if skip is larger than the current count.
        for (StandInStrand.Write write : mStrand.getWrites().subList(skip, mStrand.getWrites().size())) {
            count += write.uuid.equals(uuid) ? 1 : 0;
        }
        return count;
    }

    protected List<Integer> quickColours() {
        List<Integer> colours = new ArrayList<>();
        // Every quick-colour row is read, in the order the provider returns them.
        Cursor cursor = mActivity.getContentResolver().query(AppContentProvider.CONTENT_URI_QUICK_COLOR, null, null, null, null);
        while (cursor.moveToNext()) {
            colours.add(cursor.getInt(cursor.getColumnIndexOrThrow("color")));
        }
        cursor.close();
        return colours;
    }

    /** The colour of the view, as drawn, at x, y. */
    protected static int pixel(View view, float x, float y) {
        // The whole view is drawn into a fresh bitmap each call. x and y are truncated, and
        // getPixel throws if they fall outside the view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) x, (int) y);
    }
}
