/*
 * Exercises recovery mode from the device list. The recovery button shows only after the scan has
 * timed out and refreshed several times. Entering recovery mode keeps ordinary strands out of the
 * list. The first bootloader strand that advertises is connected and sent the radio and controller
 * images, joined in that order with the image and concat helpers shared from FirmwareUpdateTest.
 * The second test checks that leaving recovery mode lets ordinary strands appear again.
 */
package com.zaldedex;

import static com.zaldedex.FirmwareUpdateTest.concat;
import static com.zaldedex.FirmwareUpdateTest.image;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedex.host.StandInStrand;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

/**
 * Recovery mode, offered after four refreshes, lists only strands in their bootloader,
 * connects the first one found and updates it with the image for the chosen hardware type.
 */
public class RecoveryModeTest extends HostTestBase {

    @Test
    public void recoveryUpdatesTheFirstBootloaderStrandFound() throws IOException {
        StandInStrand bootloader = StandInStrand.inBootloader("AA:BB:CC:DD:EE:09");
        bootloader.install();
        StandInStrand porch = strand("AA:BB:CC:DD:EE:01", "Porch");
        MainActivity activity = startApp(false);
        View recoveryButton = activity.findViewById(R.id.recovery_button);
        assertFalse(recoveryButton.isShown());
        // Three 5 s advances let three scan timeouts run out. The button is hidden before them and
        // shown after them.
        for (int timeout = 1; timeout <= 3; timeout++) {
            advanceClock(5000);
        }
        assertTrue(recoveryButton.isShown());

        enterRecoveryMode(activity);
        assertEquals(activity.getString(R.string.txt_btn_zaldedex_recovery_mode_exit), ((TextView) recoveryButton).getText().toString());
        porch.advertise();
        StandInStrand.settle();
        // Porch is not in its bootloader, so in recovery mode its advertisement adds no row.
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_devices)).getCount());
        bootloader.advertise();
        StandInStrand.settle();

        // The DFU data must be the 1.1.5 radio image followed by the controller image for the
        // chosen hardware type. The order matters because the arrays are compared byte for byte.
        assertArrayEquals(concat(image(activity, R.raw.zaldedex_radio_1_1_5), image(activity, R.raw.zaldedex_controller_hv_1_1_5)),
                bootloader.getDfuData());
        View row = row(activity, "Zaldedex Updater");
        // Once the update finishes, the row reports completion and hides its progress bar.
        // Recovery mode also ends by itself: the button text reverts and the button is hidden
        // again.
        assertEquals("Firmware update complete", ((TextView) row.findViewById(R.id.tv_status_text)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.pb_update).getVisibility());
        assertEquals(activity.getString(R.string.txt_btn_zaldedex_recovery_mode), ((TextView) recoveryButton).getText().toString());
        assertFalse(recoveryButton.isShown());
    }

    @Test
    public void leavingRecoveryModeRestartsTheScanStoppedForABootloaderStrand() {
        // Unlike in the first test, this bootloader strand is never installed; it is only
        // advertised later.
        StandInStrand silentBootloader = StandInStrand.inBootloader("AA:BB:CC:DD:EE:09");
        StandInStrand porch = strand("AA:BB:CC:DD:EE:01", "Porch");
        MainActivity activity = startApp(false);
        for (int timeout = 1; timeout <= 3; timeout++) {
            advanceClock(5000);
        }
        // Options -> Done makes the list's view anew: the button shows again after four updates
        activity.findViewById(R.id.options_button).performClick();
        StandInStrand.settle();
        activity.findViewById(R.id.device_options_btn_done).performClick();
        StandInStrand.settle();
        // After Options then Done rebuild the list's view, four more 5 s timeouts are needed
        // before the button shows.
        for (int timeout = 1; timeout <= 4; timeout++) {
            advanceClock(5000);
        }
        assertTrue(activity.findViewById(R.id.recovery_button).isShown());
        enterRecoveryMode(activity);
        // The bootloader strand is seen and another 5 s pass. Porch's row appearing after the exit
        // then shows the scan is running again.
        silentBootloader.advertise();
        StandInStrand.settle();
        advanceClock(5000);

        // A second click on the recovery button, whose text by now is the exit label, leaves
        // recovery mode.
        activity.findViewById(R.id.recovery_button).performClick();
        StandInStrand.settle();
        porch.advertise();
        StandInStrand.settle();
        row(activity, "Porch");
    }

    /** Recovery button, Yes, "Santa's Own Foliage" (hardware type 1), OK. */
    private static void enterRecoveryMode(MainActivity activity) {
        activity.findViewById(R.id.recovery_button).performClick();
        StandInStrand.settle();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The first dialog must be the recovery question; Yes is its positive button.
        assertEquals(activity.getString(R.string.txt_zaldedex_recovery_mode_question), shadowOf(question).getMessage());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInStrand.settle();
        // Item index 3 is the choice the javadoc gives as hardware type 1, so list indexes and
        // type numbers differ, and reordering the list changes what this picks. The neutral button
        // confirms the choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        StandInStrand.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        StandInStrand.settle();
    }
}
