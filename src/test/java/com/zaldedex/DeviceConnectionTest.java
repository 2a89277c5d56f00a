/*
 * Each test starts MainActivity through HostTestBase helpers, makes StandInStrand objects
 * advertise or install, and then calls StandInStrand.settle or advanceClock so pending callbacks
 * and delayed work run before it asserts on list rows, dialogs, toasts and the strand's own state.
 * The private helpers at the end find a row's connect button, the fragment in front, the PIN
 * screen's headline, and type a PIN digit by digit followed by Done.
 */
package com.zaldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedex.host.StandInStrand;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The device list, through MainActivity and the stand-in strand: scan, the
 * Bluetooth-off dialog, connect and disconnect, unlock with the PIN, set a new PIN.
 */
public class DeviceConnectionTest extends HostTestBase {
    /**
     * Indexed by the digit each view types: DIGITS[3] is the view for 3, which typePin relies on
     * through digit - '0'.
     */
    private static final int[] DIGITS = {R.id.tv_passcode_zero_number, R.id.tv_passcode_one_number,
            R.id.tv_passcode_two_number, R.id.tv_passcode_three_number, R.id.tv_passcode_four_number,
            R.id.tv_passcode_five_number, R.id.tv_passcode_six_number, R.id.tv_passcode_seven_number,
            R.id.tv_passcode_eight_number, R.id.tv_passcode_nine_number};

    @Test
    public void scanListsStrandsButNotBootloadersAndRestartsAfterEachTimeout() {
        MainActivity activity = startApp(false);
        strand("AA:BB:CC:DD:EE:01", "Porch").advertise();
        // This strand advertises too, from its bootloader, yet the list must hold only the one
        // named strand: a count of 1.
        StandInStrand.inBootloader("AA:BB:CC:DD:EE:0F").advertise();
        StandInStrand.settle();

        ListView list = activity.findViewById(R.id.lv_devices);
        assertEquals(1, list.getCount());
        // A listed strand that is not connected shows Connect.
        assertEquals("Connect", connectButton(row(activity, "Porch")).getText().toString());

        // Each 5 s search ends and starts anew with an empty list; a strand that stopped
        // advertising leaves the list, one that advertises to the new search is listed.
        advanceClock(5000);
        // Two full 5 s periods pass with no fresh advertising, so the list must end empty.
        advanceClock(5000);
        assertEquals(0, list.getCount());
        strand("AA:BB:CC:DD:EE:02", "Den").advertise();
        StandInStrand.settle();
        // The return value is unused; the call only checks that a row named Den is listed after
        // the new search.
        row(activity, "Den");
    }

    @Test
    public void bluetoothOffAsksToTurnItOnWithSettingsOrNo() {
        // Set before the activity is built, so MainActivity finds Bluetooth off during setup.
        StandInStrand.setBluetoothEnabled(false);
        // setup runs create, start and resume, so the dialog is already showing when it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.txt_turn_on_bluetooth),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted click work before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must open the system Bluetooth settings screen.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Back from the settings with Bluetooth still off: asked again; No leaves the app.
        controller.pause().resume();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog object, not the first one shown again.
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measure, on a 360 dp wide screen
    @Config(qualifiers = "w360dp")
    public void connectShowsTheStrandWithItsControlsAndDisconnectListsItAgain() {
        StandInStrand strand = strand("AA:BB:CC:DD:EE:01", "Porch");
        MainActivity activity = startConnected(strand);

        assertTrue(strand.isConnected());
        // A connected row adds the light count to the name.
        View connectedRow = row(activity, "Porch (50 lights)");
        assertEquals("Disconnect", connectButton(connectedRow).getText().toString());
        assertTrue(connectedRow.findViewById(R.id.iv_edit).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scenes_button).getVisibility());
        TextView finished = activity.findViewById(R.id.btn_done);
        assertEquals("Finished connecting: two lines, broken between words", 2, finished.getLineCount());
        // The Finished button keeps the options button's height even on two lines.
        assertEquals(activity.findViewById(R.id.options_button).getHeight(), finished.getHeight());
        // The clock sent to the strand on connect is compared as seconds since midnight against
        // the local wall time.
        Time now = new Time();
        now.set(System.currentTimeMillis());
        int[] time = strand.getTime();
        int sent = time[0] * 3600 + time[1] * 60 + time[2];
        int expected = now.hour * 3600 + now.minute * 60 + now.second;
        // floorMod wraps the difference into 0..86399, so the sent time must be 0 to 5 s behind
        // now; e.g. sent 23:59:58, checked 00:00:01: floorMod(1 - 86398, 86400) = 3.
        assertTrue("time " + sent + " near " + expected, Math.floorMod(expected - sent, 86400) <= 5);

        advanceClock(2000); // the list takes no clicks for 2 s after Connect
        connectButton(row(activity, "Porch (50 lights)")).performClick();
        StandInStrand.settle();
        assertFalse(strand.isConnected());
        // INVISIBLE, not GONE: the button keeps its space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scenes_button).getVisibility());

        // The disconnected strand is listed again only once it advertises to the running search.
        strand.advertise();
        StandInStrand.settle();
        View availableRow = row(activity, "Porch");
        assertEquals("Porch", ((TextView) availableRow.findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals("Connect", connectButton(availableRow).getText().toString());
    }

    @Test
    public void connectOnARowScrolledIntoViewConnectsTheStrandItShows() {
        MainActivity activity = startApp(false);
        List<StandInStrand> strands = new ArrayList<>();
        // Twenty strands, Strand 10 to Strand 29, so scrolling makes the list reuse row views.
        for (int i = 10; i < 30; i++) {
            strands.add(strand("AA:BB:CC:DD:EE:" + i, "Strand " + i));
            strands.get(strands.size() - 1).advertise();
        }
        StandInStrand.settle();
        ListView list = activity.findViewById(R.id.lv_devices);
        // Scrolling deep and then back up leaves visible rows that earlier showed other strands,
        // so the test checks a reused row connects the strand it now shows.
        for (int first : new int[]{19, 8}) {
            list.setSelection(first);
            advanceClock(100); // a frame: the list lays its rows out anew, reusing those scrolled away
        }
        // The last visible row and the name it shows give the expected target.
        View lastRow = list.getChildAt(list.getChildCount() - 1);
        String name = ((TextView) lastRow.findViewById(R.id.tv_device_name)).getText().toString();
        connectButton(lastRow).performClick();
        StandInStrand.settle();
        for (StandInStrand strand : strands) {
            // Exactly one strand, the one named on the row, is connected; the message names the
            // strand that failed.
            assertEquals(strand.getName(), strand.getName().equals(name), strand.isConnected());
        }
    }

    @Test
    public void lockedStrandAsksForThePinAWrongOneDisconnectsTheRightOneUnlocks() {
        // The sixth argument is the strand's PIN, 1234 here, where strand() gives 0000; this
        // strand asks for it on connect.
        StandInStrand strand = new StandInStrand("AA:BB:CC:DD:EE:02", "Den", "H", "1.1.5", "1.1.5", "1234", 50);
        strand.install();
        MainActivity activity = startConnected(strand);
        assertEquals("Enter PIN", headline(activity));

        // One wrong digit: a toast, a disconnect and a return to the device list.
        typePin(activity, "1235");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(strand.isConnected());
        assertTrue(topFragment(activity) instanceof DeviceListFragment);

        // Waits out the 2 s click block after the last Connect; the strand must advertise again
        // before its row exists.
        advanceClock(2000);
        strand.advertise();
        StandInStrand.settle();
        connectButton(row(activity, "Den")).performClick();
        StandInStrand.settle();
        typePin(activity, "1234");
        // The right PIN unlocks the strand and keeps the connection; the row then shows the light
        // count.
        assertFalse(strand.isLocked());
        assertTrue(strand.isConnected());
        assertTrue(topFragment(activity) instanceof DeviceListFragment);
        row(activity, "Den (50 lights)");
    }

    @Test
    public void newPinTypedTwiceIsStoredAndAMismatchClearsTheDigits() {
        StandInStrand strand = strand("AA:BB:CC:DD:EE:01", "Porch");
        MainActivity activity = startConnected(strand);
        advanceClock(2000);
        // The lock icon on a connected row opens the new PIN screen.
        row(activity, "Porch (50 lights)").findViewById(R.id.iv_lock).performClick();
        StandInStrand.settle();
        assertEquals("Enter new PIN", headline(activity));

        typePin(activity, "4321");
        assertEquals("Confirm new PIN", headline(activity));
        // A mismatched confirmation shows a toast, clears the digit circles, checked here by the
        // first and fourth, and leaves the strand's PIN at 0000.
        typePin(activity, "4320");
        assertEquals("The PINs do not match or are incomplete", ShadowToast.getTextOfLatestToast());
        View screen = topFragment(activity).getView();
        assertFalse(screen.findViewById(R.id.iv_small_circle_one).isSelected());
        assertFalse(screen.findViewById(R.id.iv_small_circle_four).isSelected());
        assertEquals("0000", strand.getPin());

        // One more matching entry stores 4321 and returns to the device list.
        typePin(activity, "4321");
        assertEquals("4321", strand.getPin());
        assertTrue(topFragment(activity) instanceof DeviceListFragment);
    }

    private static Button connectButton(View row) {
        return row.findViewById(R.id.btn_device_connect_status);
    }

    private static Fragment topFragment(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one in front.
        return fragments.get(fragments.size() - 1);
    }

    private static String headline(MainActivity activity) {
        return ((TextView) topFragment(activity).getView().findViewById(R.id.tv_enter_passcode_head)).getText().toString();
    }

    /** Taps the digits and Done on the PIN screen in front. */
    private static void typePin(MainActivity activity, String pin) {
        View screen = topFragment(activity).getView();
        for (char digit : pin.toCharArray()) {
            // pin must hold only the characters 0 to 9; e.g. '4' - '0' = 4 picks DIGITS[4].
            screen.findViewById(DIGITS[digit - '0']).performClick();
        }
        screen.findViewById(R.id.btn_done).performClick();
        // Lets the strand answer Done before the caller asserts.
        StandInStrand.settle();
    }
}
