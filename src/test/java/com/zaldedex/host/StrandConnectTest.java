package com.zaldedex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;
import android.view.View;
import android.widget.Button;

import com.zaldedex.HostTestBase;
import com.zaldedex.MainActivity;
import com.zaldedex.R;

import org.junit.Test;

import java.util.List;

/**
 * Job 3: Connect on the stand-in strand's row connects it, the row shows it connected with the
 * Scenes button, and the strand receives the time.
 */
public class StrandConnectTest extends HostTestBase {

    @Test
    public void connectShowsTheStrandConnectedAndSendsTheTime() {
        StandInStrand strand = strand("AA:BB:CC:DD:EE:01", "Porch");
        MainActivity activity = startConnected(strand);

        assertTrue(strand.isConnected());
        View connectedRow = row(activity, "Porch (50 lights)");
        assertEquals("Disconnect", ((Button) connectedRow.findViewById(R.id.btn_device_connect_status)).getText().toString());
        assertTrue(connectedRow.findViewById(R.id.iv_edit).isShown());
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
