package com.zaldedex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zaldedex.MainActivity;
import com.zaldedex.R;
import com.zaldedex.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 3: Connect on the stand-in strand's row connects it, the row shows it connected with the
 * Scenes button, and the strand receives the time.
 */
@RunWith(RobolectricTestRunner.class)
public class StrandConnectTest {

    @Test
    public void connectShowsTheStrandConnectedAndSendsTheTime() {
        AppPreferences.INSTANCE.setBoolean("auto_connect", false);
        StandInStrand.setBluetoothEnabled(true);
        StandInStrand strand = new StandInStrand("AA:BB:CC:DD:EE:01", "Porch", "H", "1.1.5", "1.1.5", "0000", 50);
        strand.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInStrand.settle();
        strand.advertise();
        StandInStrand.settle();

        ListView list = activity.findViewById(R.id.lv_devices);
        View row = shadowOf(list).findItemContainingText("Porch");
        assertNotNull("strand listed", row);
        row.findViewById(R.id.btn_device_connect_status).performClick();
        StandInStrand.settle();

        assertTrue(strand.isConnected());
        View connectedRow = shadowOf(list).findItemContainingText("Porch (50 lights)");
        assertNotNull("strand shown connected", connectedRow);
        assertEquals("Disconnect", ((Button) connectedRow.findViewById(R.id.btn_device_connect_status)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scenes_button).getVisibility());

        byte[] timeFrame = null;
        List<byte[]> frames = strand.getControlFrames();
        for (byte[] frame : frames) {
            if (frame[0] == 0x40) {
                timeFrame = frame;
            }
        }
        assertNotNull("time sent", timeFrame);
        Time now = new Time();
        now.set(System.currentTimeMillis());
        int sent = timeFrame[1] * 3600 + timeFrame[2] * 60 + timeFrame[3];
        int expected = now.hour * 3600 + now.minute * 60 + now.second;
        assertTrue("time " + sent + " near " + expected, Math.floorMod(expected - sent, 86400) <= 5);
        assertEquals(0, timeFrame[4]);
        assertEquals(0, timeFrame[5]);
    }
}
