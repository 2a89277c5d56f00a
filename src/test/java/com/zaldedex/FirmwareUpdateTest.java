/*
 * Tests build StandInStrand objects with a hardware type letter and two version strings, turn on
 * the require_firmware_update preference where an offer should appear, and walk the question,
 * warning and hardware type dialogs by clicking them, settling after each click. The bytes a
 * strand received by DFU are compared with images read from res/raw, joined in order by concat.
 * The last two tests call AppUtilMethods.shouldFirmwareUpdate and MainActivity.startFirmwareUpdate
 * directly, taking the ZaldedexDevice by name from ZaldedexManager.
 */
package com.zaldedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanviro.libZaldedex.ZaldedexDevice;
import com.lanviro.libZaldedex.ZaldedexManager;
import com.zaldedex.host.StandInStrand;
import com.zaldedex.preferences.AppPreferences;
import com.zaldedex.util.AppUtilMethods;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A strand older than the bundled firmware is offered an update when it connects; the
 * update streams the radio image and the controller image for its hardware type to the strand.
 * Then the rules it rests on: when an update is due, and which controller image a hardware type
 * takes.
 */
public class FirmwareUpdateTest extends HostTestBase {

    @Test
    public void olderStrandIsAskedWarnedAndUpdatedOnTheNextRefresh() throws IOException {
        // Set before the strand connects, because the offer is made when it connects.
        AppPreferences.INSTANCE.setBoolean("require_firmware_update", true);
        // Type L, first version 1.1.4 against the bundled 1.1.5.
        StandInStrand strand = new StandInStrand("AA:BB:CC:DD:EE:01", "Porch", "L", "1.1.4", "1.1.5", "0000", 50);
        strand.install();
        MainActivity activity = startConnected(strand);

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        assertEquals(activity.getString(R.string.txt_zaldedex_fw_update_question), shadowOf(question).getMessage());
        click(question, AlertDialog.BUTTON_POSITIVE);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txt_zaldedex_fw_update_warning), shadowOf(warning).getMessage());
        // The warning's neutral button accepts; no byte is sent yet, the transfer waits for the
        // next refresh.
        click(warning, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, strand.getDfuByteCount());

        // One 5 s period brings the refresh that starts the transfer.
        advanceClock(5000);

        // The radio image first, then zaldedex_controller_lv_1_1_5 for type L, as one byte stream.
        assertArrayEquals(concat(image(activity, R.raw.zaldedex_radio_1_1_5), image(activity, R.raw.zaldedex_controller_lv_1_1_5)),
                strand.getDfuData());
        assertTrue(strand.isConnected());
        View row = row(activity, "Porch (50 lights)");
        // The status reads complete and the bar 100, but both are hidden and the row's normal
        // controls are back.
        assertEquals("Firmware update complete", ((TextView) row.findViewById(R.id.tv_status_text)).getText().toString());
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.pb_update)).getProgress());
        assertEquals(View.GONE, row.findViewById(R.id.pb_update).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tv_status_text).getVisibility());
        assertTrue(row.findViewById(R.id.iv_edit).isShown());
        assertTrue(row.findViewById(R.id.btn_device_connect_status).isShown());
        assertTrue(activity.findViewById(R.id.btn_done).isEnabled());

        // a second older strand is asked too
        StandInStrand deck = new StandInStrand("AA:BB:CC:DD:EE:02", "Deck", "H", "1.1.4", "1.1.5", "0000", 50);
        deck.install();
        connect(activity, deck);
        assertEquals(activity.getString(R.string.txt_zaldedex_fw_update_question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void noDisconnectsAndAnUnknownStrandTypeIsAskedItsHardwareTypeOnEveryUpdate() throws IOException {
        AppPreferences.INSTANCE.setBoolean("require_firmware_update", true);
        // Type ? is not one the app knows; here only the second version string, 1.1.4, is older.
        StandInStrand strand = new StandInStrand("AA:BB:CC:DD:EE:01", "Porch", "?", "1.1.5", "1.1.4", "0000", 50);
        strand.install();
        MainActivity activity = startConnected(strand);

        // Answering No to the question disconnects the strand.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(strand.isConnected());

        // Waits out the 2 s click block before connecting again.
        advanceClock(2000);
        connect(activity, strand);
        // The strand stays older after an update, so a later refresh asks again; the second
        // update runs with no row tracked by a click.
        for (int update = 1; update <= 2; update++) {
            click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
            AlertDialog hardwareType = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.txt_zaldedex_hw_update_question), shadowOf(hardwareType).getTitle());
            // Item 0 of the hardware type list leads to zaldedex_controller_hv_1_1_5, as the
            // expected bytes below show.
            shadowOf(hardwareType).clickOnItem(0);
            StandInStrand.settle();
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.txt_zaldedex_fw_update_warning), shadowOf(warning).getMessage());
            click(warning, AlertDialog.BUTTON_NEUTRAL);
            advanceClock(5000);
            // Ten seconds let the transfer finish and a later refresh make the next offer.
            advanceClock(5000);
        }
        byte[] images = concat(image(activity, R.raw.zaldedex_radio_1_1_5), image(activity, R.raw.zaldedex_controller_hv_1_1_5));
        // Both updates sent the same pair of images, back to back.
        assertArrayEquals(concat(images, images), strand.getDfuData());
        assertTrue(strand.isConnected());
    }

    @Test
    public void theUpdateGoesToTheOlderStrandNotToAnUpToDateOneConnectedBefore() {
        AppPreferences.INSTANCE.setBoolean("require_firmware_update", true);
        StandInStrand porch = strand("AA:BB:CC:DD:EE:01", "Porch");
        // Porch, made by strand(), is up to date and connected first; only Deck is offered the
        // update.
        MainActivity activity = startConnected(porch);
        advanceClock(2000);
        StandInStrand deck = new StandInStrand("AA:BB:CC:DD:EE:02", "Deck", "H", "1.1.4", "1.1.5", "0000", 50);
        deck.install();
        connect(activity, deck);

        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        advanceClock(5000);
        // Porch receives no byte; the transfer goes to Deck, the strand that was offered it.
        assertEquals(0, porch.getDfuByteCount());
        assertTrue(deck.getDfuByteCount() > 0);
    }

    @Test
    public void updateIsDueOnlyWithTheFlagOnAndAnOlderRadioOrController() {
        // Versions per strand: an older radio, an older controller, equal, 1.2.1 whose third part
        // 1 is below 5, and a third part that is not a number.
        StandInStrand olderRadio = new StandInStrand("AA:BB:CC:DD:EE:01", "S1", "H", "1.0.9", "1.1.5", "0000", 50);
        StandInStrand olderController = new StandInStrand("AA:BB:CC:DD:EE:02", "S2", "H", "1.1.5", "1.1.4", "0000", 50);
        StandInStrand equal = new StandInStrand("AA:BB:CC:DD:EE:03", "S3", "H", "1.1.5", "1.1.5", "0000", 50);
        StandInStrand newerLowerBuild = new StandInStrand("AA:BB:CC:DD:EE:04", "S4", "H", "1.2.1", "1.2.1", "0000", 50);
        StandInStrand buildNotANumber = new StandInStrand("AA:BB:CC:DD:EE:05", "S5", "H", "1.1.x", "1.1.4", "0000", 50);
        MainActivity activity = startApp(false);
        for (StandInStrand strand : new StandInStrand[]{olderRadio, olderController, equal, newerLowerBuild, buildNotANumber}) {
            strand.install();
            connect(activity, strand);
            // Waits out the 2 s click block between connects.
            advanceClock(2000);
        }
        // The versions of the bundled images, which each strand is compared against.
        ZaldedexApplication.FirmwareBinInfo bundled = ((ZaldedexApplication) activity.getApplication()).getFirmwareBinInfo();

        // With the preference off no update is due, even for S1.
        assertFalse(AppUtilMethods.shouldFirmwareUpdate(device("S1"), bundled));
        AppPreferences.INSTANCE.setBoolean("require_firmware_update", true);
        assertTrue(AppUtilMethods.shouldFirmwareUpdate(device("S1"), bundled));
        assertTrue(AppUtilMethods.shouldFirmwareUpdate(device("S2"), bundled));
        assertFalse(AppUtilMethods.shouldFirmwareUpdate(device("S3"), bundled));
        // 1.2.1 is not due: its second part 2 is above 1, whatever the third part.
        assertFalse(AppUtilMethods.shouldFirmwareUpdate(device("S4"), bundled));
        // An unreadable third part is not due, even with the older controller 1.1.4.
        assertFalse(AppUtilMethods.shouldFirmwareUpdate(device("S5"), bundled));
    }

    @Test
    public void hardwareTypeOneTakesControllerFileOneAnyOtherFileTwo() throws IOException {
        StandInStrand strand = strand("AA:BB:CC:DD:EE:01", "Porch");
        MainActivity activity = startConnected(strand);
        byte[] radio = image(activity, R.raw.zaldedex_radio_1_1_5);

        // Hardware type 1 takes zaldedex_controller_hv_1_1_5.
        activity.startFirmwareUpdate(device("Porch"), 1);
        StandInStrand.settle();
        assertArrayEquals(concat(radio, image(activity, R.raw.zaldedex_controller_hv_1_1_5)), strand.getDfuData());

        // Type 2 takes zaldedex_controller_lv_1_1_5; getDfuData still holds the first transfer, so
        // the expected bytes repeat the radio image.
        activity.startFirmwareUpdate(device("Porch"), 2);
        StandInStrand.settle();
        assertArrayEquals(concat(radio, image(activity, R.raw.zaldedex_controller_hv_1_1_5),
                radio, image(activity, R.raw.zaldedex_controller_lv_1_1_5)), strand.getDfuData());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        StandInStrand.settle();
    }

    private static ZaldedexDevice device(String name) {
        for (ZaldedexDevice device : ZaldedexManager.getInstance().getConnectedDevices()) {
            if (device.getName().equals(name)) {
                return device;
            }
        }
        // Fails the test when no connected device has that name.
        throw new AssertionError("not connected: " + name);
    }

    /** A firmware image from res/raw. */
    static byte[] image(MainActivity activity, int id) throws IOException {
        try (InputStream in = activity.getResources().openRawResource(id)) {
            // try-with-resources closes the stream even when the read throws.
            return in.readAllBytes();
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // write(byte[], int, int) on ByteArrayOutputStream declares no IOException, unlike
            // write(byte[]).
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
