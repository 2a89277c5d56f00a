package com.zaldedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldedex.host.StandInStrand;
import com.zaldedex.preferences.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

/**
 * The controls on a connected strand's row: edit name and length, sleep timer, power
 * and device options; then the editor's digit rules and the sleep timer's 12-hour conversion.
 */
public class StrandControlsTest extends HostTestBase {

    /**
     * Captured when the class loads, before any test changes it, so restoreZone can put it back.
     */
    private static final TimeZone DEFAULT_ZONE = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(DEFAULT_ZONE);
    }

    @Test
    public void editSendsNameAndLengthAndTheRowShowsThem() {
        // Built directly rather than with strand() to get type "L". Its 50 lights show as the
        // label "Porch (50 lights)" and as 050 in the editor.
        StandInStrand strand = new StandInStrand("AA:BB:CC:DD:EE:01", "Porch", "L", "1.1.5", "1.1.5", "0000", 50);
        strand.install();
        MainActivity activity = connected(strand);
        click(row(activity, "Porch (50 lights)"), R.id.iv_edit);
        EditText name = activity.findViewById(R.id.ed_device_name);
        assertEquals("Porch", name.getText().toString());
        assertEquals("050", digits(activity));

        // Whitespace alone counts as no name: Done shows the toast and leaves the editor open.
        name.setText("  ");
        click(activity, R.id.btn_done);
        assertEquals(activity.getString(R.string.txt_name_your_strand), ShadowToast.getTextOfLatestToast());
        assertTrue(name.isShown());

        name.setText("Deck");
        // Hundreds up and ones up turn 050 into 151.
        click(activity, R.id.iv_sub_count_one_plus);
        click(activity, R.id.iv_sub_count_three_plus);
        click(activity, R.id.btn_done);
        // A null lookup shows the editor has closed. The name and length have already reached the
        // strand.
        assertNull(activity.findViewById(R.id.ed_device_name));
        assertEquals("Deck", strand.getName());
        assertEquals(151, strand.getLength());
        // an "L" strand reads back the length it was sent on the next connection
        click(row(activity, "Deck (151 lights)"), R.id.btn_device_connect_status);
        strand.advertise();
        // The strand is disconnected, advertises again, and 2 s pass so the list accepts clicks.
        // Reconnecting must then show the length read back from the strand.
        advanceClock(2000);
        click(row(activity, "Deck"), R.id.btn_device_connect_status);
        row(activity, "Deck (151 lights)");
    }

    @Test
    public void sleepTimerSendsWheelAndPresetTimesAndMidnightWhenSwitchedOff() {
        // Pins local time to 3 PM so the times the dialog derives from the current time do not
        // depend on when the test runs.
        pinLocalHour(15);
        StandInStrand strand = strand("AA:BB:CC:DD:EE:01", "Porch");
        MainActivity activity = connected(strand);
        click(row(activity, "Porch (50 lights)"), R.id.iv_clock);
        assertTrue(((CompoundButton) activity.findViewById(R.id.sw_on_off)).isChecked());
        assertEquals("06:00 PM", text(activity, R.id.tv_on_time));
        assertEquals("11:00 PM", text(activity, R.id.tv_of_time));

        // One item up on hours and two on minutes turn 06:00 PM into 07:02 PM.
        drag(activity, R.id.hour, 1);
        drag(activity, R.id.minutes, 2);
        assertEquals("07:02 PM", text(activity, R.id.tv_on_time));
        // ll_off switches the wheels to the off time. One step on the preset wheel then gives
        // 10:00 AM.
        click(activity, R.id.ll_off);
        drag(activity, R.id.current, 1);
        assertEquals("10:00 AM", text(activity, R.id.tv_of_time));
        click(activity, R.id.btn_done);
        // lastFrame is used because the strand may get several such frames. The 0x41 frame carries
        // the on time in 24-hour form, 19 and 2 for 07:02 PM; the 0x42 frame carries the off time,
        // 10 and 0.
        assertArrayEquals(new byte[]{0x41, 19, 2, 0, 0, 0}, lastFrame(strand, 0x41));
        assertArrayEquals(new byte[]{0x42, 10, 0, 0, 0, 0}, lastFrame(strand, 0x42));

        click(row(activity, "Porch (50 lights)"), R.id.iv_clock);
        // Switching the timer off and pressing Done sends midnight, 0:00:00, as both the on and
        // the off time.
        click(activity, R.id.sw_on_off);
        click(activity, R.id.btn_done);
        assertArrayEquals(new int[]{0, 0, 0}, strand.getOnTime());
        assertArrayEquals(new int[]{0, 0, 0}, strand.getOffTime());
    }

    @Test
    public void powerTurnsTheStrandOffThenOnAndTheIconFollows() {
        StandInStrand strand = strand("AA:BB:CC:DD:EE:01", "Porch");
        MainActivity activity = connected(strand);
        click(row(activity, "Porch (50 lights)"), R.id.iv_shutdown);
        assertFalse(strand.isStrandOn());
        // Power off sends a control frame starting 0xFE and selects the icon; power on sends 0xFD
        // and clears it.
        assertEquals((byte) 0xFE, last(strand.getControlFrames())[0]);
        assertTrue(row(activity, "Porch (50 lights)").findViewById(R.id.iv_shutdown).isSelected());

        click(row(activity, "Porch (50 lights)"), R.id.iv_shutdown);
        assertTrue(strand.isStrandOn());
        assertEquals((byte) 0xFD, last(strand.getControlFrames())[0]);
        assertFalse(row(activity, "Porch (50 lights)").findViewById(R.id.iv_shutdown).isSelected());

        // the off state stays with its strand when its row moves up
        StandInStrand deck = strand("AA:BB:CC:DD:EE:02", "Deck");
        connect(activity, deck);
        // Deck connects second, and 2 s pass so the list accepts clicks again. Disconnecting Porch
        // then moves Deck's row, and Deck's icon must still be selected, so the next tap on it
        // powers Deck back on.
        advanceClock(2000);
        click(row(activity, "Deck (50 lights)"), R.id.iv_shutdown);
        click(row(activity, "Porch (50 lights)"), R.id.btn_device_connect_status);
        advanceClock(2000);
        assertTrue(row(activity, "Deck (50 lights)").findViewById(R.id.iv_shutdown).isSelected());
        click(row(activity, "Deck (50 lights)"), R.id.iv_shutdown);
        assertTrue(deck.isStrandOn());
    }

    @Test
    public void deviceOptionsAreSavedReadBackAndAutoConnectOffStopsConnecting() {
        // Started with auto-connect on, so its switch opens checked, while require_firmware_update
        // starts unchecked.
        MainActivity activity = startApp(true);
        click(activity, R.id.options_button);
        CompoundButton autoConnect = activity.findViewById(R.id.device_options_auto_connect_switch);
        CompoundButton requireUpdate = activity.findViewById(R.id.device_options_require_update_switch);
        assertTrue(autoConnect.isChecked());
        assertFalse(requireUpdate.isChecked());
        click(activity, R.id.device_options_auto_connect_switch);
        click(activity, R.id.device_options_require_update_switch);
        click(activity, R.id.device_options_btn_done);
        // Done writes both switches to AppPreferences.
        assertFalse(AppPreferences.INSTANCE.getBoolean("auto_connect"));
        assertTrue(AppPreferences.INSTANCE.getBoolean("require_firmware_update"));

        StandInStrand strand = strand("AA:BB:CC:DD:EE:01", "Porch");
        strand.advertise();
        // With auto-connect off, an advertising strand is listed but not connected, even after 3
        // s.
        advanceClock(3000);
        assertFalse(strand.isConnected());
        row(activity, "Porch");

        click(activity, R.id.options_button);
        // Reopening the options reads the stored values back into the switches.
        assertFalse(((CompoundButton) activity.findViewById(R.id.device_options_auto_connect_switch)).isChecked());
        assertTrue(((CompoundButton) activity.findViewById(R.id.device_options_require_update_switch)).isChecked());
    }

    @Test
    public void editorDigitsStayWithin001And500AndWrap() {
        MainActivity activity = connected(strand("AA:BB:CC:DD:EE:01", "Porch"));
        click(row(activity, "Porch (50 lights)"), R.id.iv_edit);
        int hundredsUp = R.id.iv_sub_count_one_plus, hundredsDown = R.id.iv_sub_count_one_minus;
        int tensUp = R.id.iv_sub_count_two_plus, tensDown = R.id.iv_sub_count_two_minus;
        int onesUp = R.id.iv_sub_count_three_plus, onesDown = R.id.iv_sub_count_three_minus;

        // floor: 000 becomes 001, and 001 does not go down
        assertEquals("001", press(activity, tensDown, 5));
        assertEquals("001", press(activity, onesDown, 1));
        // ones wrap, 009 going up to 001 rather than 000
        assertEquals("009", press(activity, onesUp, 8));
        assertEquals("001", press(activity, onesUp, 1));
        assertEquals("011", press(activity, tensUp, 1));
        // Ones wrap without borrowing from or carrying into the tens: 011 down is 010, 010 down is
        // 019, and 019 up is 010. Only a value of exactly 000 is raised to 001.
        assertEquals("010", press(activity, onesDown, 1));
        assertEquals("019", press(activity, onesDown, 1));
        assertEquals("010", press(activity, onesUp, 1));
        // tens wrap both ways
        assertEquals("001", press(activity, tensDown, 1));
        // From 001, tens down wraps the tens digit to 9, giving 091, and tens up wraps it back to
        // 0, giving 001.
        assertEquals("091", press(activity, tensDown, 1));
        assertEquals("001", press(activity, tensUp, 1));
        // hundreds wrap below 0 to the 500 cap, where tens and ones are locked
        assertEquals("500", press(activity, hundredsDown, 1));
        // At the cap, every press except hundreds down leaves 500.
        assertEquals("500", press(activity, hundredsUp, 1));
        assertEquals("500", press(activity, tensUp, 1));
        assertEquals("500", press(activity, onesUp, 1));
        assertEquals("500", press(activity, tensDown, 1));
        assertEquals("500", press(activity, onesDown, 1));
        // reaching 5 hundreds clears tens and ones
        assertEquals("400", press(activity, hundredsDown, 1));
        // Below the cap, tens and ones move freely again; then hundreds up from 411 gives 500, not
        // 511.
        assertEquals("410", press(activity, tensUp, 1));
        assertEquals("411", press(activity, onesUp, 1));
        assertEquals("500", press(activity, hundredsUp, 1));
        // 100 down to 000 becomes 001
        assertEquals("001", press(activity, hundredsDown, 5));
    }

    @Test
    public void sleepTimerTwelveOClockIsTheHourWheelsLastItem() {
        StandInStrand strand = strand("AA:BB:CC:DD:EE:01", "Porch");
        MainActivity activity = connected(strand);
        click(row(activity, "Porch (50 lights)"), R.id.iv_clock);
        // Night preset for on: 12:00 AM is midnight
        drag(activity, R.id.current, 6);
        assertEquals("12:00 AM", text(activity, R.id.tv_on_time));
        // off 11 PM one hour on: 12:00 PM is noon
        click(activity, R.id.ll_off);
        drag(activity, R.id.hour, 1);
        assertEquals("12:00 PM", text(activity, R.id.tv_of_time));
        click(activity, R.id.btn_done);
        // The sent times are hour, minute and second in 24-hour form. Midnight sends 0 and noon
        // sends 12, even though both show 12 on the dial.
        assertArrayEquals(new int[]{0, 0, 0}, strand.getOnTime());
        assertArrayEquals(new int[]{12, 0, 0}, strand.getOffTime());

        // read back: the labels and the wheel show 12
        click(row(activity, "Porch (50 lights)"), R.id.iv_clock);
        assertEquals("12:00 AM", text(activity, R.id.tv_on_time));
        assertEquals("12:00 PM", text(activity, R.id.tv_of_time));
        WheelView hour = activity.findViewById(R.id.hour);
        // Item 11 is 12 o'clock: the hour wheel runs from 1 to 12, so 12 is its last item and not
        // item 0.
        assertEquals(11, hour.getCurrentItem());
        // Morning, then "Now" at 12:xx PM: the last item again
        drag(activity, R.id.current, 1);
        pinLocalHour(12);
        drag(activity, R.id.current, -1);
        assertEquals(11, hour.getCurrentItem());
        // The minutes come from the real clock, so only the hour and PM are matched.
        assertTrue(text(activity, R.id.tv_on_time), text(activity, R.id.tv_on_time).matches("12:\\d\\d PM"));
    }

    /** Connects the strand and waits out the 2 s in which the list ignores clicks after Connect. */
    private MainActivity connected(StandInStrand strand) {
        MainActivity activity = startConnected(strand);
        advanceClock(2000);
        return activity;
    }

    /** Sets the default time zone to a whole-hour zone in which it is now hour (0-23) o'clock. */
    private static void pinLocalHour(int hour) {
        // The UTC offset at which the local hour equals hour. For example, UTC hour 20 and hour 15
        // give -5.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Folded into -12..+14, the span real zone offsets cover. UTC 2 and hour 23 give 21, which
        // folds to -3; UTC 23 and hour 0 give -23, which folds to +1.
        offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
        // Etc/GMT zone names carry the reversed sign, so an offset of -5 becomes Etc/GMT+5. An
        // offset of 0 uses plain Etc/GMT.
        TimeZone.setDefault(TimeZone.getTimeZone(offset == 0 ? "Etc/GMT" : String.format("Etc/GMT%+d", -offset)));
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        StandInStrand.settle();
    }

    private static void click(MainActivity activity, int id) {
        // Uses the activity's content view as the root, so the same click helper serves whole
        // screens and single rows.
        click(activity.findViewById(android.R.id.content), id);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String digits(MainActivity activity) {
        // Joins the three digit labels, hundreds first, so a length of 50 reads "050".
        return text(activity, R.id.tv_sub_count_one_number) + text(activity, R.id.tv_sub_count_two_number)
                + text(activity, R.id.tv_sub_count_three_number);
    }

    private static String press(MainActivity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            click(activity, id);
        }
        return digits(activity);
    }

    /** Drags the wheel by touch: positive items drag it up to later items, one item height each. */
    private static void drag(MainActivity activity, int id, int items) {
        View wheel = activity.findViewById(id);
        // A zero height would make every drag distance 0, so a wheel that has not been laid out
        // fails here instead of silently not moving.
        assertTrue("wheel laid out", wheel.getHeight() > 0);
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        // One item is taken as a fifth of the wheel's height, and dragging up to a smaller y moves
        // to later items. For example, height 500 and items 2 move the finger from y 250 to y 50.
        float to = y - items * wheel.getHeight() / 5f;
        long now = SystemClock.uptimeMillis();
        // Down, move and up are sent in order, with up at the target so the wheel is released
        // where the move ended.
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}}) {
            MotionEvent event = MotionEvent.obtain(now, now, (int) step[0], x, step[1], 0);
            wheel.dispatchTouchEvent(event);
            event.recycle();
        }
        StandInStrand.settle();
    }

    private static byte[] lastFrame(StandInStrand strand, int command) {
        byte[] found = null;
        for (byte[] frame : strand.getControlFrames()) {
            // The first byte is masked to unsigned so commands at 0x80 and above compare
            // correctly. The loop keeps going, so the last matching frame wins.
            if ((frame[0] & 0xFF) == command) {
                found = frame;
            }
        }
        assertNotNull("frame " + command, found);
        return found;
    }

    private static byte[] last(List<byte[]> frames) {
        return frames.get(frames.size() - 1);
    }
}
